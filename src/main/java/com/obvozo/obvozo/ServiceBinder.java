package com.obvozo.obvozo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands an in-process client the service itself. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

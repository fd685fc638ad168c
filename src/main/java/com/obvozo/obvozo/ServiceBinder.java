package com.obvozo.obvozo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind: their bound clients reach the running instance
 * through serviceRef. The reference is weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}

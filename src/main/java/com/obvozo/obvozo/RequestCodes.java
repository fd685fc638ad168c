package com.obvozo.obvozo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes, unique within the process, so no two PendingIntents replace each other.
 */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	static int next() {
		return lastCode.incrementAndGet();
	}
}

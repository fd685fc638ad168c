package com.obvozo.obvozo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped, so a view can blink.
 */
public class BlinkHelper {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, 500);
		}
	};

	public BlinkHelper(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts the ticks, 500 ms from now. A running blink starts over, so ticks never double up.
	 */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, 500);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}

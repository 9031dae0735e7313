/*
 * Repeats a runnable on the main looper every PERIOD_MILLIS between start() and stop(). start
 * posts tick once, and each tick runs the runnable and posts itself again while running stays
 * true. stop clears the flag and removes the pending post, so no further run follows.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, from start() until stop().
 */
class BlinkTimer {
	/** Time between two runs. */
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable runnable;

	private boolean running;

	/** Runs the given runnable, then posts itself again while the timer is running. */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// A tick that still runs after stop() finds running false, so it neither calls the
			// runnable nor posts itself again.
			if (running) {
				runnable.run();
				handler.postDelayed(tick, PERIOD_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * Starts the periodic runs; the first one comes after one period. Starting a running timer
	 * changes nothing.
	 */
	public void start() {
		if (!running) {
			running = true;
			// With a 500 ms period the runs come at 500, 1000, 1500 ms and so on after start().
			handler.postDelayed(tick, PERIOD_MILLIS);
		}
	}

	/** Stops the periodic runs. */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}

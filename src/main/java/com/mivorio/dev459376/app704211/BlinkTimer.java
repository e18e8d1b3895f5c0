/*
 * Repeats a callback on the main thread at a fixed interval until the owner clears active or
 * removes the posted task.
 */
package com.mivorio.dev459376.app704211;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tick every interval ms on the main thread while active. The owner starts it by posting
 * task on handler and setting active, and stops it with handler.removeCallbacks(task).
 */
class BlinkTimer {
	public boolean active;
	public Handler handler = new Handler(Looper.getMainLooper());
	public long interval = 500;
	public Runnable task;

	BlinkTimer(final Runnable tick) {
		task = new Runnable() {
			@Override
			public void run() {
				// A run that was already posted when active became false does nothing and does not
				// post itself again.
				if (active) {
					tick.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}

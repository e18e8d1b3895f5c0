/*
 * Wraps an activity and an intent as a Runnable that starts the intent when run.
 */
package com.mivorio.dev459376.app704211;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity later, e.g. after an interstitial.
 */
class IntentLauncher implements Runnable {
	/**
	 * Held strongly, so a launcher that has not run yet keeps the activity reachable.
	 */
	private final Activity activity;
	private final Intent intent;

	IntentLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}

/*
 * Gives the app fixed static entry points for ad work, called with the current activity. Every
 * hook except showInterstitial has an empty body; that one creates a fresh NoAdInterstitial on
 * each call and hands it the activity and the callback.
 */
package com.mivorio.dev459376.app704211;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's hooks into the ad network. The network is a stand-in (NoAdInterstitial) that has no
 * ads: banners stay empty and interstitials go straight to their callback.
 */
final class Startup {

	/**
	 * Private and empty, so Startup is only used through its static methods.
	 */
	private Startup() {
	}

	/**
	 * Called once from MivorioApplication.onCreate; the stand-in ad network needs no set-up.
	 */
	static void initialize() {
	}

	/**
	 * Has an empty body, so calling it from any point in an activity's lifecycle changes nothing.
	 */
	static void onActivityStopped(Activity activity) {
	}

	/**
	 * Leaves the ad layout empty: the stand-in network has no banner.
	 */
	static void showAds(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Shows an interstitial, then runs the callback; with no ad the callback runs at once.
	 */
	static void showInterstitial(Activity activity, Runnable callback) {
		// No interstitial object is kept between calls, so two calls are unrelated.
		new NoAdInterstitial().show(activity, callback);
	}

	static void refreshAds() {
	}
}

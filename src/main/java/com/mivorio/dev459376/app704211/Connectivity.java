/*
 * Answers whether a network connection exists, using the system ConnectivityManager.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks through the application context that MivorioApplication keeps.
 */
final class Connectivity {

	private Connectivity() {
	}

	/**
	 * True when the active network is connected.
	 */
	static boolean isAvailable() {
		// Uses the application context, so it can be called without an activity.
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Downloads need nothing more than a connection: there is no Wi-Fi-only setting.
	 */
	static boolean isDownloadAllowed() {
		return isAvailable();
	}
}

/*
 * Offers a single no-op hook that interstitial code calls on each callback or close.
 */
package com.mivorio.dev459376.app704211;

/**
 * Told each time an interstitial runs its callback or closes. It kept the ad network's showing
 * pace; the stand-in ad network never shows an ad, so there is nothing to keep.
 */
final class InterstitialTracker {

	private InterstitialTracker() {
	}

	static void update() {
	}
}

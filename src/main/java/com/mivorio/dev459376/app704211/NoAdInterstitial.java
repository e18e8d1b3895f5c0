// Stand-in for the ad network's interstitial: it never has an ad, so show() runs the callback at
// once.
package com.mivorio.dev459376.app704211;

import android.app.Activity;

/**
 * Answers every check with no: it cannot show, has nothing loaded and fails to display.
 */
class NoAdInterstitial extends InterstitialHelperBase {

	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected int getCallbackTiming() {
		// Names AFTER_DISPLAY from CallbackTiming as the moment its callback runs.
		return CallbackTiming.AFTER_DISPLAY;
	}

	@Override
	protected boolean display(Activity activity) {
		return false;
	}
}

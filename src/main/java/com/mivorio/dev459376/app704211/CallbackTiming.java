/*
 * Lists, as int constants, the moments at which an interstitial's callback can run.
 */
package com.mivorio.dev459376.app704211;

/**
 * When an interstitial runs its callback (see InterstitialHelperBase.show, finish, dismiss).
 */
final class CallbackTiming {
	static final int BEFORE_DISPLAY = 0;
	static final int AFTER_DISPLAY = 1;
	static final int ON_FINISH = 2;
	static final int ON_FINISH_OR_DISMISS = 3;

	/**
	 * No instances; only the constants are used.
	 */
	private CallbackTiming() {
	}
}

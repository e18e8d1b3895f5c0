// Stand-in for the analytics tracker; analytics is not rebuilt, so the singleton records nothing.
package com.mivorio.dev459376.app704211;

public class Tracker {

	/**
	 * Holder is only initialized on its first use, so INSTANCE is created lazily without locking.
	 */
	static class Holder {
		static final Tracker INSTANCE = new Tracker();
	}

	/**
	 * Private, so no code outside Tracker and its nested Holder can create an instance.
	 */
	private Tracker() {
	}
}

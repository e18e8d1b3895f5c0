/*
 * A singleton that the JVM creates once, when Holder is first accessed.
 */
package com.mivorio.dev459376.app704211;

/**
 * The app's lazy singleton; MivorioApplication reads Holder.INSTANCE to create it early.
 */
public class Registry {

	static class Holder {
		static final Registry INSTANCE = new Registry();
	}

	private Registry() {
	}
}

/*
 * Collects the generated R.styleable arrays for four custom views under one nested class.
 */
package com.mivorio.dev459376.app704211;

/**
 * The attribute arrays the custom views read (declared in res/values/attrs.xml). The views read
 * them by index, in the order attrs.xml declares the attributes.
 */
final class ViewAttrs {
	/**
	 * Each field refers to the same array object as R.styleable, so index order follows the
	 * generated arrays.
	 */
	static final class Styleables {
		static final int[] TintableImageView = R.styleable.TintableImageView;
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

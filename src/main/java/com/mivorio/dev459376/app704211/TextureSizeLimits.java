/*
 * Holds two static maximum bitmap sizes that stay 0 until something writes them.
 */
package com.mivorio.dev459376.app704211;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout (0 until then).
 */
final class TextureSizeLimits {
	static int maxBitmapWidth;
	static int maxBitmapHeight;

	private TextureSizeLimits() {
	}
}

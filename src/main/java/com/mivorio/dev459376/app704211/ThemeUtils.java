/*
 * Reads values from Android themes and styles: whether an attribute is defined, which style an
 * attribute points to, and a style's primary text color.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The attribute id when the context's theme defines it, else 0.
	 */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Returns attr itself, not the resolved value, so callers learn only whether the theme
		// defines it.
		return context.getTheme().resolveAttribute(attr, value, true) ? attr : 0;
	}

	/**
	 * The style resource the theme's attribute holds.
	 */
	static int resolveThemeStyle(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A fresh TypedValue has resourceId 0, so an attribute the theme does not define gives 0
		// here.
		return value.resourceId;
	}

	/**
	 * The style's android:textColorPrimary (black when the style sets none).
	 */
	static int resolveColor(int styleResId) {
		// Always reads through the application context, never through a caller's context. The
		// TypedArray is recycled before returning so it goes back to the framework's pool.
		TypedArray a = MivorioApplication.appContext.obtainStyledAttributes(styleResId,
				new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}
}

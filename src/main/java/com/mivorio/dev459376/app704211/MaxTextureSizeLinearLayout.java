/*
 * Records the largest bitmap size the canvas allows: on the first hardware-accelerated draw it
 * copies the canvas limits into the static TextureSizeLimits fields, then stops drawing itself.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; this turns it on so the limits can be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureSizeLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureSizeLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		// Turned off after the first draw, accelerated or not, so the limits are read at most
		// once.
		setWillNotDraw(true);
	}

}

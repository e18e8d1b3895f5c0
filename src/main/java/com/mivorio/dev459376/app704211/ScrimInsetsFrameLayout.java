/*
 * Paints a scrim drawable over the bands of the layout that system window insets cover, drawn on
 * top of the children. The drawable is read from styled attributes at construction,
 * fitSystemWindows stores the insets and enables drawing, and draw paints four strips from them.
 * Nothing appears until both the drawable and the insets exist.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	private OnInsetsCallback mInsetsCallback;
	private Drawable mScrimDrawable;
	/**
	 * Null until fitSystemWindows runs; it is stored as a copy, so later changes to the
	 * framework's rect do not move the strips.
	 */
	private Rect mInsets;
	private Rect mTempRect = new Rect();

	public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs,
			final int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Read required attributes from the layout definition
	 */
	private void readAttributes(final Context context, final AttributeSet attrs,
			final int defStyle)
	{
		final TypedArray a =
			context.obtainStyledAttributes(attrs, ViewAttrs.Styleables.ScrimInsetsFrameLayout,
				defStyle, 0);
		if (a != null)
		{
			mScrimDrawable = a.getDrawable(0);
			a.recycle();
			// Drawing stays off until fitSystemWindows turns it on, so draw is skipped before the
			// insets are known.
			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(final Canvas canvas)
	{
		super.draw(canvas);

		final int width = getWidth();
		final int height = getHeight();

		if ((mInsets != null) && (mScrimDrawable != null))
		{
			final int sc = canvas.save();
			// Offsetting by the scroll position keeps the strips on the visible edges while
			// content scrolls; restoreToCount below undoes the offset.
			canvas.translate(getScrollX(), getScrollY());

			mTempRect.set(0, 0, width, mInsets.top);
			mScrimDrawable.setBounds(mTempRect);
			mScrimDrawable.draw(canvas);

			mTempRect.set(0, height - mInsets.bottom, width, height);
			mScrimDrawable.setBounds(mTempRect);
			mScrimDrawable.draw(canvas);

			// With a 1080x1920 view and insets top 75 and bottom 126, the side strips span y 75 to
			// 1794, between the top and bottom strips, so the corners are painted once.
			mTempRect.set(0, mInsets.top, mInsets.left, height - mInsets.bottom);
			mScrimDrawable.setBounds(mTempRect);
			mScrimDrawable.draw(canvas);

			mTempRect.set(width - mInsets.right, mInsets.top, width, height
					- mInsets.bottom);
			mScrimDrawable.setBounds(mTempRect);
			mScrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(final Rect insets)
	{
		mInsets = new Rect(insets);
		setWillNotDraw(mScrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed by this view.
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (mScrimDrawable != null)
		{
			mScrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (mScrimDrawable != null)
		{
			mScrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(final OnInsetsCallback callback)
	{
		mInsetsCallback = callback;
	}

	public interface OnInsetsCallback
	{

	}
}

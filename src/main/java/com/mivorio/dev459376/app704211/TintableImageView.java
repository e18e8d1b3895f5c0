/*
 * An ImageView that tints its image with a color chosen from a ColorStateList for the current
 * drawable state. The list is read from attributes at construction and applied as a color filter.
 * It is re-applied whenever the view's state changes, as long as the list depends on state.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;

	public TintableImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs,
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
		// A missing resource is swallowed and leaves the view untinted.
		try
		{
			if (context != null)
			{
				final TintTypedArray a =
					TintTypedArray.obtainStyledAttributes(context, attrs,
						ViewAttrs.Styleables.TintableImageView, defStyle, 0);
				final int tintId = a.getResourceId(0, 0);
				// A resource reference is resolved through AppCompatResources; otherwise the
				// attribute is read as an inline color.
				if (tintId != 0)
				{
					tintList = AppCompatResources.getColorStateList(context, tintId);
				}
				else
				{
					tintList = a.getColorStateList(0);
				}
				a.recycle();
				applyTint();
			}
		}
		catch (final Resources.NotFoundException e)
		{
		}
	}

	private void applyTint()
	{
		if (tintList != null)
		{
			// States with no match fall back to 0, which is fully transparent; SRC_IN keeps the
			// image's shape and replaces its colors.
			final int color = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		if ((tintList != null) && tintList.isStateful())
		{
			applyTint();
		}
	}
}

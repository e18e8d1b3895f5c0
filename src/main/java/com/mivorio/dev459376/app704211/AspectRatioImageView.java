/*
 * An ImageView that sizes itself to its drawable's aspect ratio. Attributes choose whether width,
 * height or both drive the size, and they can name an ancestor whose size, multiplied by ratios,
 * caps the space available. onMeasure first trims the spec sizes by padding, then applies that
 * cap, then passes exact specs derived from the drawable's intrinsic size to ImageView's own
 * measuring.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewAttrs.Styleables.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set: bit 1 lets width drive height and bit 2 lets height drive
        // width; the value 3 sets both, which fits the drawable inside the box.
        useWidthRatio = ((typedArray.getInt(0, 0) & 1) == 1);
        useHeightRatio = ((typedArray.getInt(0, 0) & 2) == 2);
        // Without an id there is no ancestor cap.
        ratioParentId = typedArray.getResourceId(1, View.NO_ID);
        // Both ratios default to 1, and a 1:1 pair skips the ancestor search in onMeasure.
        widthRatio = typedArray.getFloat(2, 1f);
        heightRatio = typedArray.getFloat(3, 1f);
        // The TypedArray must be recycled after reading, so every value is copied into a final
        // field first.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // The content space excludes padding, and the padding is added back onto the specs passed
        // to super.
        double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Stop at the view root, whose parent is not a View
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        double parentWidth;
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured width is used instead.
                        // Example: a fixed width of 400 with ratio 0.5 and padding 20 gives a cap
                        // of 180.
                        if (params.width > 0) {
                            parentWidth = params.width * widthRatio - hPadding;
                        } else {
                            parentWidth = parentView.getMeasuredWidth() * widthRatio - hPadding;
                        }
                        double parentHeight;
                        if (params.height > 0) {
                            parentHeight = params.height * heightRatio - vPadding;
                        } else {
                            parentHeight = parentView.getMeasuredHeight() * heightRatio - vPadding;
                        }
                        // Caps only ever shrink the space, and they are ignored when not positive,
                        // for example when the ancestor has not been measured yet.
                        if (parentHeight > 0 && height > parentHeight) {
                            height = parentHeight;
                        }
                        if (parentWidth > 0 && width > parentWidth) {
                            width = parentWidth;
                        }
                    }
                    // Only the nearest ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        // Scale to max by aspect ratio
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double dIntrinsicWidth = drawable.getIntrinsicWidth();
                double dIntrinsicHeight = drawable.getIntrinsicHeight();
                if (dIntrinsicWidth > 0 && dIntrinsicHeight > 0) {
                    // The smaller scale fits the drawable within both limits: a space of 200x300
                    // with intrinsic size 100x50 gives scales 2 and 6, so 200x100 plus padding.
                    // Math.abs keeps the scale non-negative if the padding exceeds the spec size.
                    double scale = Math.min(Math.abs(width / dIntrinsicWidth), Math.abs(height / dIntrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dIntrinsicWidth * scale + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (dIntrinsicHeight * scale + 0.5) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    // Forward the original specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double dIntrinsicWidth = drawable.getIntrinsicWidth();
                if (dIntrinsicWidth > 0) {
                    // Height follows width: a width of 300 with intrinsic size 100x50 gives 150,
                    // and the width spec is passed on unchanged.
                    double scaledHeight = width * drawable.getIntrinsicHeight() / dIntrinsicWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (scaledHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    // Forward the original specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double dIntrinsicHeight = drawable.getIntrinsicHeight();
                if (dIntrinsicHeight > 0) {
                    // Width follows height in the same way, and the incoming height spec is kept.
                    double scaledWidth = height * drawable.getIntrinsicWidth() / dIntrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scaledWidth + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // Forward the original specs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, the view measures as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Forward the original specs
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int ratioParentId;
    private final double widthRatio, heightRatio;
}

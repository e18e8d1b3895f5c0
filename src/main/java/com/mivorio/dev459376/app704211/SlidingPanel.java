package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

// по сути это LinearLayout с кастомизированными элементами:
// duration - длительность анимации,
// и обработкой анимации, применяемой к ней
public class SlidingPanel extends LinearLayout {
    /**
     * Animation length in milliseconds. The styleable value overrides it.
     */
    private int duration = 300;
    private boolean isHidden = false;
    private Animation fadeAnim = null;

    /***
     * @param c      The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs  The attributes of the XML tag that is inflating the view.
     */
    public SlidingPanel(Context c, AttributeSet attrs) {
        super(c, attrs);
        TypedArray ta = c.obtainStyledAttributes(attrs, ViewAttrs.Styleables.SlidingPanel,
            0, 0);

        // 300 is used when the attribute is absent.
        duration = ta.getInt(0, 300);

        ta.recycle();

        // The fade animation is loaded once, per panel.
        fadeAnim = AnimationUtils.loadAnimation(c, R.anim.fade);
    }

    /**
     * Saved state that holds a single int after the base view state.
     */
    static class SavedState extends View.BaseSavedState {

        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: base state first, then savedValue.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
            = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // The panel is removed from layout only once the animation ends, so the fade remains
            // visible while it runs.
            SlidingPanel.this.setVisibility(View.GONE);
        }

    };
}

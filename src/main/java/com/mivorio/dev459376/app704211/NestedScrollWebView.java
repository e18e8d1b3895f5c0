/*
 * A WebView that acts as a nested-scrolling child, so a parent such as a collapsing layout can
 * take part of each vertical drag before and after the page scrolls. All NestedScrollingChild
 * calls go to one NestedScrollingChildHelper, made in init() by each constructor. onTouchEvent
 * drives the protocol: it starts a vertical nested scroll on down, offers each move to the parent
 * first, then reports what the page took and what is left over, and stops on up, cancel or a
 * second pointer. The fields carry touch position and parent shifts from one move to the next.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView
        implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper nestedScrollingHelper;

    /**
     * Output buffers the helper fills on each dispatch and that are reused between moves; index 1
     * is the vertical value.
     */
    private final int[] scrollOffsetInWindow = new int[2];
    private final int[] scrollConsumed = new int[2];
    // Total distance the nested parents have shifted this view during the current gesture.
    private int nestedScrollOffset;
    private int lastTouchY;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Must run before setNestedScrollingEnabled and every other override, because they all
        // call through this helper.
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is the touch type, the same one that startNestedScroll and stopNestedScroll use.
        return nestedScrollingHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.nestedScrollingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;

        // The copy is taken before the shift below, so the copy handed to super on a move is
        // shifted only by the window offsets from that move.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The offset is reset before it is applied, so a new gesture starts unshifted.
            nestedScrollOffset = 0;
        }
        int y = (int) ev.getY();
        // Shifts the raw event by how far the parents have moved this view so far, keeping its
        // coordinates in the frame where the gesture started; y is read before the shift.
        ev.offsetLocation(0, nestedScrollOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastTouchY - y;
                // The parent goes first. For example, with lastTouchY 500 and y 480, deltaY is 20;
                // if the parent consumes 5, then 15 is left for the page.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffsetInWindow)) {
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, scrollOffsetInWindow[1]);
                    nestedScrollOffset += scrollOffsetInWindow[1];
                }
                int oldY = getScrollY();
                // Takes off how far the parent moved the view, so the next delta counts only
                // finger movement.
                lastTouchY = y - scrollOffsetInWindow[1];
                // Clamps at the top. With oldY 10 and deltaY -30, newScrollY is 0, the page takes
                // -10 and the remaining -20 goes to the parent as unconsumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                deltaY -= newScrollY - oldY;
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, deltaY, scrollOffsetInWindow)) {
                    lastTouchY -= scrollOffsetInWindow[1];
                    event.offsetLocation(0, scrollOffsetInWindow[1]);
                    nestedScrollOffset += scrollOffsetInWindow[1];
                }

                returnValue = super.onTouchEvent(event);
                event.recycle();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
        }

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll(0);
    }
}

// Stand-in for the Android support library v4 (NestedScrollingChildHelper): dispatches a view's
// nested scrolls to the nearest ancestor that accepts them, through the framework's ViewParent
// nested-scrolling methods (API 21+).
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

	private final View view;
	// The accepting ancestor for each input type (0 touch, 1 fling), null when none.
	private final ViewParent[] parents = new ViewParent[2];
	private final int[] location = new int[2];

	/**
	 * Callers read this field directly, since this helper has no isNestedScrollingEnabled method
	 * as the library's helper does.
	 */
	public boolean nestedScrollingEnabled;

	public NestedScrollingChildHelper(View view) {
		this.view = view;
	}

	public void setNestedScrollingEnabled(boolean enabled) {
		if (nestedScrollingEnabled)
			stopNestedScroll(0);
		nestedScrollingEnabled = enabled;
	}

	/** True when a nested scroll of this input type has an accepting ancestor. */
	public boolean hasNestedScrollingParent(int type) {
		return parents[type] != null;
	}

	/**
	 * Walks up the ancestors and starts the scroll with the first one that accepts the axes.
	 */
	public boolean startNestedScroll(int axes, int type) {
		if (hasNestedScrollingParent(type))
			return true;
		if (nestedScrollingEnabled) {
			View child = view;
			// The input type is not passed to the ancestors, so a type 1 start is offered through
			// the framework call just like a touch scroll. The library offers non-touch scrolls
			// only to parents that implement its typed parent interface.
			for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
				if (p.onStartNestedScroll(child, view, axes)) {
					parents[type] = p;
					p.onNestedScrollAccepted(child, view, axes);
					return true;
				}
				if (p instanceof View)
					child = (View) p;
			}
		}
		return false;
	}

	public void stopNestedScroll(int type) {
		ViewParent parent = parents[type];
		if (parent != null) {
			parent.onStopNestedScroll(view);
			parents[type] = null;
		}
	}

	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
			int dyUnconsumed, int[] offsetInWindow) {
		ViewParent parent = parents[0];
		if (nestedScrollingEnabled && parent != null) {
			if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
				int startX = 0, startY = 0;
				if (offsetInWindow != null) {
					view.getLocationInWindow(location);
					startX = location[0];
					startY = location[1];
				}
				parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
				if (offsetInWindow != null) {
					view.getLocationInWindow(location);
					offsetInWindow[0] = location[0] - startX;
					offsetInWindow[1] = location[1] - startY;
				}
				return true;
			} else if (offsetInWindow != null) {
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return false;
	}

	/** Offers (dx, dy) to the parent first; true when it consumed part of it. */
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		ViewParent parent = parents[0];
		if (nestedScrollingEnabled && parent != null) {
			if (dx != 0 || dy != 0) {
				int startX = 0, startY = 0;
				if (offsetInWindow != null) {
					view.getLocationInWindow(location);
					startX = location[0];
					startY = location[1];
				}
				if (consumed == null)
					consumed = new int[2];
				consumed[0] = 0;
				consumed[1] = 0;
				parent.onNestedPreScroll(view, dx, dy, consumed);
				if (offsetInWindow != null) {
					view.getLocationInWindow(location);
					offsetInWindow[0] = location[0] - startX;
					offsetInWindow[1] = location[1] - startY;
				}
				return consumed[0] != 0 || consumed[1] != 0;
			} else if (offsetInWindow != null) {
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return false;
	}

	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		ViewParent parent = parents[0];
		if (nestedScrollingEnabled && parent != null)
			return parent.onNestedFling(view, velocityX, velocityY, consumed);
		return false;
	}

	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		ViewParent parent = parents[0];
		if (nestedScrollingEnabled && parent != null)
			return parent.onNestedPreFling(view, velocityX, velocityY);
		return false;
	}
}

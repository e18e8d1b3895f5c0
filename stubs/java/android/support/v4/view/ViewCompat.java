// Stand-in for the Android support library v4 (ViewCompat): the one call used, handed on to the
// framework View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

	/** Redraws the view on the next animation frame. */
	public static void postInvalidateOnAnimation(View view) {
		view.postInvalidateOnAnimation();
	}
}

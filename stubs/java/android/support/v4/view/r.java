// Stand-in for the Android support library v4 (android.support.v4.view.r, the shortened name of
// ViewCompat): the one call used, handed on to the framework View.
package android.support.v4.view;

import android.view.View;

public class r {

	/** Redraws the view on the next animation frame. */
	public static void c(View view) {
		view.postInvalidateOnAnimation();
	}
}

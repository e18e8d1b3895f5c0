// Stand-in for the Android support library v7 recyclerview (LinearLayoutManager): the
// RecyclerView stand-in always lays its rows out vertically; this scrolls it and reads it.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
	public static final int VERTICAL = LinearLayout.VERTICAL;

	public LinearLayoutManager(Context context) {
	}

	/** Shows the row at the top of the list after the next layout. */
	public void scrollToPosition(int position) {
		recyclerView.scrollToRow(position);
	}

	/** -1 when no row is wholly visible. */
	public int findFirstCompletelyVisibleItemPosition() {
		// This needs setLayoutManager first, or recyclerView is null and the call throws. The
		// library returns -1 when it is not attached.
		return recyclerView.firstCompletelyVisibleRow();
	}
}

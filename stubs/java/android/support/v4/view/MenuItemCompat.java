// Stand-in for the Android support library v4 (MenuItemCompat): expanding and collapsing a menu
// item's action view, handed on to the framework MenuItem (the item needs an action view and
// showAsAction collapseActionView).
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

	/** Expands the item's action view (the refresh item's progress spinner). */
	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	/** Collapses the item's action view back to the plain item. */
	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}

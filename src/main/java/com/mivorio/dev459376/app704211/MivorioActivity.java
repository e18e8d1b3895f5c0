/*
 * Builds every screen's common setup in onCreate. The subclass sets its layout, then the view with
 * id toolbar becomes the action bar, Up is shown when the parent is reachable, and the toolbar's
 * plain background colour goes to onToolbarSwatchReady. Subclasses answer the abstract questions
 * that drive these steps and end their menu creation through the three-argument
 * onCreateOptionsMenu, which can tint icons to the toolbar text colour. ParentChecker decides
 * reachability by looking the parent names up in the package manager.
 */
package com.mivorio.dev459376.app704211;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, makes the
 * layout's toolbar the action bar (with Up when the parent screen is reachable) and reports the
 * toolbar colours to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Names of the possible parent activities, relative to the package.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Sets the screen's layout; called from onCreate, so the subclass finds its views right after
	 * super.onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * Color.WHITE in either argument means "no colour": the screen keeps or takes the theme's.
	 */
	protected void onToolbarSwatchReady(int panelColor, int bodyTextColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate and before findViewById below, which needs the layout in
		// place.
		setContentView();

		int panelColor = Color.WHITE;
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				Drawable background = toolbar.getBackground();
				// Only a plain colour background yields a colour; any other drawable leaves WHITE,
				// meaning no colour.
				if (background instanceof ColorDrawable)
					panelColor = ((ColorDrawable) background).getColor();
			}
			ActionBar ab = getSupportActionBar();
			// getSupportActionBar is null when no toolbar was set and the theme has no action bar.
			if (ab != null && isParentReachable()) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);
			}
		}
		// The body text colour is always reported as WHITE here.
		onToolbarSwatchReady(panelColor, Color.WHITE);
	}

	protected void setToolbarTitle(int stringResId) {
		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.setTitle(stringResId);
		else
			setTitle(stringResId);
	}

	/**
	 * Ends the subclass's onCreateOptionsMenu; with tintIcons the menu icons take the toolbar
	 * text colour (the toolbar theme's android:textColorPrimary).
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				int color = ThemeUtils.resolveColor(ThemeUtils.resolveThemeStyle(this, attr));
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					Drawable icon = item.getIcon();
					if (icon != null) {
						// mutate gives this icon its own state, so the tint does not spread to
						// other uses of the same resource drawable.
						icon = icon.mutate();
						icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
						item.setIcon(icon);
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes back to the parent screen, which started this one.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	static class ParentChecker {

		public ParentChecker() {
		}

		/**
		 * True when the activity's parent list names an activity of this package other than the
		 * activity itself. The style is not used.
		 */
		boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof MivorioActivity))
				return false;
			PackageManager pm = activity.getPackageManager();
			String packageName = activity.getPackageName();
			for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
				// A name "Home" in package "com.mivorio.dev459376.app704211" becomes
				// "com.mivorio.dev459376.app704211.Home".
				String className = packageName + "." + name;
				// A screen that names itself as its parent does not count as reachable.
				if (className.equals(activity.getClass().getName()))
					continue;
				try {
					// getActivityInfo throws NameNotFoundException when no such activity is
					// declared, so the first declared name returns true.
					pm.getActivityInfo(new ComponentName(packageName, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this package
				}
			}
			return false;
		}
	}
}

// Stand-in for the Android support library v7 appcompat (AppCompatActivity): the toolbar becomes
// the framework action bar (Activity.setActionBar); the app theme has no window action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The framework action bar, or null when the window has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		// This makes a new wrapper on each call, where the library returns the same action bar
		// object.
		return bar != null ? new ActionBar(bar) : null;
	}
}

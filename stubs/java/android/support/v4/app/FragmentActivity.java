// Stand-in for the Android support library v4 (FragmentActivity): the framework Activity with the
// support names for its fragment manager, menu invalidation and retained state.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	private FragmentManager supportFragmentManager;

	public FragmentManager getSupportFragmentManager() {
		if (supportFragmentManager == null)
			supportFragmentManager = new FragmentManager(getFragmentManager());
		return supportFragmentManager;
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	/**
	 * The framework's retain hook hands on to the support one, as the library does.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		// This returns the custom object itself, where the library's final method wraps it
		// together with its fragment state.
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}

// Stand-in for the Android support library v7 preference (PreferenceScreen): the list of
// preferences one XML inflates to.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {

	final List<Preference> preferences = new ArrayList<Preference>();

	PreferenceScreen() {
	}

	/** Detaches the screen: its preferences let go of their row views. */
	public void onDetached() {
		for (Preference preference : preferences)
			preference.row = null;
	}

	/** The preference with this key, or null. */
	public Preference findPreference(String key) {
		for (Preference preference : preferences) {
			if (key.equals(preference.key))
				return preference;
		}
		return null;
	}
}

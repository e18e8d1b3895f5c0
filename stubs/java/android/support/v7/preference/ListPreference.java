// Stand-in for the Android support library v7 preference (ListPreference): a tap offers the entries
// in a framework AlertDialog; the chosen entry value is stored under the key in the default shared
// preferences (whose listeners then hear of it).
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class ListPreference extends Preference {

	private final CharSequence[] entries;
	private final CharSequence[] entryValues;

	ListPreference(Context context, CharSequence[] entries, CharSequence[] entryValues) {
		super(context);
		this.entries = entries;
		this.entryValues = entryValues;
	}

	/** The entry of the stored value (the default value when none is stored), or null. */
	public CharSequence getEntry() {
		int index = valueIndex();
		return index >= 0 ? entries[index] : null;
	}

	private int valueIndex() {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
		for (int i = 0; i < entryValues.length; i++) {
			if (TextUtils.equals(entryValues[i], value))
				return i;
		}
		return -1;
	}

	@Override
	void onClick() {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The value is written straight to the shared preferences. The library
						// first asks the preference's change listener and then redraws the row,
						// and neither happens here.
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putString(key, entryValues[which].toString()).apply();
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}

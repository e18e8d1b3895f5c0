// Stand-in for the Android support library v7 preference (PreferenceManager): inflates a preference
// XML into a screen; the values live in the framework's default shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

	// The attributes read from each preference element, in ascending id order as
	// obtainStyledAttributes needs them.
	private static final int[] ATTRS = {
			android.R.attr.entries, android.R.attr.title, android.R.attr.key,
			android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.entryValues};

	/** The screen shown. */
	public PreferenceScreen preferenceScreen;

	private final Context context;

	PreferenceManager(Context context) {
		this.context = context;
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Inflates the preference XML: each element inside the root becomes a row (a ListPreference
	 * for that tag, else a plain Preference), added to root, or to a new screen when root is null.
	 */
	public PreferenceScreen inflateFromResource(int xmlResId, PreferenceScreen root) {
		PreferenceScreen screen = root != null ? root : new PreferenceScreen();
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		try {
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				// Every start tag below the root becomes one flat row, including nested elements
				// and category elements. Any tag other than ListPreference gives a plain row,
				// whereas the library builds the nested hierarchy and a class per tag.
				if (event != XmlPullParser.START_TAG || parser.getDepth() == 1)
					continue;
				TypedArray a = context.obtainStyledAttributes(parser, ATTRS);
				Preference preference = "ListPreference".equals(parser.getName())
						? new ListPreference(context, a.getTextArray(0), a.getTextArray(5))
						: new Preference(context);
				preference.title = a.getText(1);
				preference.key = a.getString(2);
				preference.summary = a.getText(3);
				preference.defaultValue = a.getString(4);
				a.recycle();
				screen.preferences.add(preference);
			}
		} catch (XmlPullParserException | IOException e) {
			throw new RuntimeException("Cannot read preference XML " + xmlResId, e);
		} finally {
			parser.close();
		}
		return screen;
	}
}

// Stand-in for the Android multidex support library (MultiDex): nothing to do, since the
// framework loads every dex file of the APK natively from API 21 (ART).
package android.support.multidex;

import android.content.Context;

public class MultiDex {

	public static void install(Context context) {
	}
}

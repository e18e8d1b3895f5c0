// Stand-in for the Android support library v4 (ContextCompat): the permission check handed on to
// the framework Context (API 23+).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}

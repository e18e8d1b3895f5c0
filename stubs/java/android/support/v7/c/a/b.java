// Stand-in for the Android support library v7 appcompat (android.support.v7.c.a.b, the shortened
// name of AppCompatResources): the colour state list read by the framework Context (API 23+).
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;

public class b {

	public static ColorStateList a(Context context, int resId) {
		return context.getColorStateList(resId);
	}
}

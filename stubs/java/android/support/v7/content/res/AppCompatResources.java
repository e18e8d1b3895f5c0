// Stand-in for the Android support library v7 appcompat (AppCompatResources): the colour state
// list read by the framework Context (API 23+).
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public class AppCompatResources {

	public static ColorStateList getColorStateList(Context context, int resId) {
		return context.getColorStateList(resId);
	}
}

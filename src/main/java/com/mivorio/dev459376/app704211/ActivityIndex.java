/*
 * Maps between the running activity and its position in the activity_000_classes string array, and
 * turns a position back into a manifest label or the raw entry. find matches the context's simple
 * class name, getTitle rebuilds a full class name by joining the package name and the entry, and
 * getId reads the entry directly. All three reload the array from resources on every call.
 */
package com.mivorio.dev459376.app704211;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks activities up in R.array.activity_000_classes (class names relative to the package).
 */
final class ActivityIndex {

	private ActivityIndex() {
	}

	/**
	 * The index of the context's activity in the array, or -1.
	 */
	static int find(Context context) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		// Only the simple class name is compared, so an entry with a subpackage prefix such as
		// "ui.Main" never matches; when entries repeat, the first equal one wins.
		String name = context.getClass().getSimpleName();
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i]))
				return i;
		}
		return -1;
	}

	/**
	 * The label of the activity at index, or the app's label when the index names none.
	 */
	static String getTitle(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < names.length) {
			// For package "a.b" and entry "Main" the class name is "a.b.Main", so entries must be
			// written relative to the package name.
			ComponentName component = new ComponentName(context.getPackageName(),
					context.getPackageName() + "." + names[index]);
			try {
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}

	/**
	 * The array entry at index.
	 */
	static String getId(Context context, int index) {
		// There is no bounds check here: an index outside the array throws
		// ArrayIndexOutOfBoundsException, unlike getTitle, which falls back.
		return context.getResources().getStringArray(R.array.activity_000_classes)[index];
	}
}

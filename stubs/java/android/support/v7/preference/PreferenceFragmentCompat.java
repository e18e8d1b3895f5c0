// Stand-in for the Android support library v7 preference (PreferenceFragmentCompat): shows the
// preference manager's screen as a scrolling list of rows.
package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {

	public PreferenceManager preferenceManager;
	/** The preference XML resource id. */
	public int preferencesResId;
	/** A screen has been set and waits to be shown. */
	public boolean havePreferences;
	/** The view exists. */
	public boolean viewCreated;
	/** Message 1 (re)binds the preference screen to the view. */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1)
				bindPreferences();
		}
	};

	private LinearLayout list;

	/** Creates the preferences; called from onCreate with preferenceManager set. */
	public abstract void onCreatePreferences();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager(getActivity());
		// This is called with no arguments, where the library passes the saved state and a root
		// key.
		onCreatePreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		viewCreated = true;
		if (havePreferences)
			bindPreferences();
		return scroll;
	}

	@Override
	public void onDestroyView() {
		handler.removeMessages(1);
		viewCreated = false;
		list = null;
		super.onDestroyView();
	}

	/** Finds the preference with this key on the current screen, or null. */
	public Preference findPreference(String key) {
		return preferenceManager.preferenceScreen != null ? preferenceManager.preferenceScreen.findPreference(key) : null;
	}

	private void bindPreferences() {
		list.removeAllViews();
		if (preferenceManager.preferenceScreen != null) {
			for (Preference preference : preferenceManager.preferenceScreen.preferences)
				list.addView(preference.getView(list));
		}
	}
}

// Stand-in for the Android support library v7 preference (PreferenceFragmentCompat, with its
// shortened member names): shows the preference manager's screen as a scrolling list of rows.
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

	public PreferenceManager a_4;
	/** The preference XML resource id. */
	public int d_3;
	/** A screen has been set and waits to be shown. */
	public boolean b;
	/** The view exists. */
	public boolean c_3;
	/** Message 1 (re)binds the screen a_4.c to the view. */
	public Handler e = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1)
				bindPreferences();
		}
	};

	private LinearLayout list;

	/** Creates the preferences; called from onCreate with a_4 set. */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a_4 = new PreferenceManager(getActivity());
		a();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		c_3 = true;
		if (b)
			bindPreferences();
		return scroll;
	}

	@Override
	public void onDestroyView() {
		e.removeMessages(1);
		c_3 = false;
		list = null;
		super.onDestroyView();
	}

	/** Finds the preference with this key on the current screen, or null. */
	public Preference a(String key) {
		return a_4.c != null ? a_4.c.b(key) : null;
	}

	private void bindPreferences() {
		list.removeAllViews();
		if (a_4.c != null) {
			for (Preference preference : a_4.c.preferences)
				list.addView(preference.getView(list));
		}
	}
}

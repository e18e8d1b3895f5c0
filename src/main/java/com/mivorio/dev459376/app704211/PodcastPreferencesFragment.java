/*
 * A preference fragment that inflates the podcast preference XML into its preference manager's
 * screen, and keeps each list preference's summary set to its chosen entry. It listens for
 * shared-preference changes only between onResume and onPause, so updates arrive only while the
 * screen is in front.
 */
package com.mivorio.dev459376.app704211;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    // The preference XML that onCreatePreferences() inflates.
    { preferencesResId = R.xml.podcast_preferences; }

    // Inflates the preference screen, attaches it to the preference manager and schedules binding.
    @Override
    public final void onCreatePreferences() {
        // The preference manager is set up in super.onCreate, so calling earlier throws.
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.preferenceManager.inflateFromResource(preferencesResId,
                this.preferenceManager.preferenceScreen);
        boolean changed;
        // The screen is replaced only when inflation gives a new one, and the old screen is
        // detached first.
        if (screen != preferenceManager.preferenceScreen) {
            if (preferenceManager.preferenceScreen != null) {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            havePreferences = true;
            // Binding is posted at most once, and only after the view exists.
            if (viewCreated && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

        // The XML must hold a ListPreference with this key, or onResume fails.
        playModePreference =
                (ListPreference) this.preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry() must not be null here, so a value must already be selected when the screen
        // resumes.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference preference = findPreference(key);
        // Keys with no preference, or with a preference that is not a list, are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}

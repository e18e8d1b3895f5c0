package com.mivorio.dev459376.app704211;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Left empty, so calling onCreatePreferences() on this fragment does nothing.
     */
    @Override
    public final void onCreatePreferences() {
    }
}

/*
 * Loads preferences from the XML resource and keeps each list preference's summary showing its
 * chosen entry. The change listener is registered in onResume and removed in onPause, so summaries
 * update only while the screen is shown.
 */
package com.syratix.raadalkurdy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    // Adds the preference screen and looks up the play mode entry.
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference =
                (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is set here because the listener fires only on later changes; toString needs
        // the preference to have an entry selected.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {
        // A changed key that is not on this screen gives null and is ignored; only ListPreference
        // summaries are updated.
        Preference preference = findPreference(key);
        if(preference != null) {
            if(preference instanceof ListPreference) {
                ListPreference listPreference =
                        (ListPreference) preference;
                listPreference.setSummary(listPreference.getEntry());
            }
        }
    }
}

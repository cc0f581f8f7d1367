package com.syratix.raadalkurdy;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Refreshes list preferences when their stored values change while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    // Inflates the preference screen, binds it if it changed, and looks up the play mode entry.
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // This key must match the one PodcastPreferences.getDefaultPlayMode reads.
        playModePreference =
                (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        // Registered here and removed in onPause, so the listener fires only while the screen is
        // visible and is never left registered.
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
        // Keys with no preference on this screen are ignored, as are preferences that are not
        // lists.
        Preference preference = a(key);
        if(preference != null) {
            if(preference instanceof ListPreference) {
                ListPreference listPreference =
                        (ListPreference) preference;
                listPreference.a(listPreference.f());
            }
        }
    }
}

/*
 * Shows the app's preference screen under a toolbar and gives other code the saved default play
 * mode. On creation the preference fragment is put into the layout container and the action bar
 * gets an Up button, and Up finishes the activity. getDefaultPlayMode reads the default
 * SharedPreferences under the same DEFAULT_PLAY_MODE key that the fragment's list preference uses.
 */
package com.syratix.raadalkurdy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Gives STREAM when nothing is stored. valueOf throws for a stored string that is not a
     * PlayMode name, so the list's values must match the enum names.
     */
    public static PlayMode getDefaultPlayMode(Context ctx) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(prefs != null) {
            String lastName = prefs.getString(
                    "DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(lastName);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content.
        setContentView(R.layout.podcast_preferences_layout);
        // replace puts the preferences fragment into the podcast_pref_content container of the
        // layout set just above.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Up closes this screen; the event still goes on to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdHelper.onActivityStop(this);
    }

}

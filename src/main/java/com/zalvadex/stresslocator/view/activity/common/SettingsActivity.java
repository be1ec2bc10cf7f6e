/*
 * Shows the app preferences from R.xml.preferences with some entries hidden. It clears an
 * email-sent flag whenever the Email preference changes, and enables two entries only while
 * time_window_enabled is set.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;

import com.zalvadex.stresslocator.R;

public class SettingsActivity extends PreferenceActivity {

    protected SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

            PreferenceScreen psc = (PreferenceScreen) findPreference("screen");
            // Removing these from the screen only hides them; values already stored under their
            // keys remain in the shared preferences.
            psc.removePreference(findPreference("invisible_category"));
            psc.removePreference(findPreference("invisible_paid_services"));
            psc.removePreference(findPreference("program_values"));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Preference myPref = findPreference("Email");
        myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Log.d("STLOC-email", (String) o + "," + preference.toString());
                // Any change to Email clears email_was_send. commit writes synchronously, and
                // returning true lets the new address be stored.
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("email_was_send", false);
                e.commit();
                return true;
            }
        });
        Log.d("STLOC-settings", "size = " + prefs.getInt("list_size", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // This is checked on every resume, so a change to time_window_enabled made elsewhere takes
        // effect on return. If the key is missing, both entries stay disabled.
        Preference myPref = getPreferenceScreen().findPreference("multiusers");
        myPref.setEnabled(prefs.getBoolean("time_window_enabled", false));

        myPref = getPreferenceScreen().findPreference("sl9");
        myPref.setEnabled(prefs.getBoolean("time_window_enabled", false));
    }
}

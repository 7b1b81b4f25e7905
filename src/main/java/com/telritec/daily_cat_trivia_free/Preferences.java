/*
 * Shows the app's settings screen, built from the preferences XML resource, whose checkboxes store
 * their values in the default shared preferences.
 */
package com.telritec.daily_cat_trivia_free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, and the suppression covers
     * that call.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

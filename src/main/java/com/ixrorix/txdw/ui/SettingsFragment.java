/*
 * Shows the app's preference screen from an XML resource and keeps each list preference's summary
 * set to the label of its current value. When attached, the host context is kept as a
 * SettingsListener if it implements one, and every change the handler sees notifies it. Changes
 * are heard only between onResume and onPause. onCreatePreferences calls the handler once for each
 * of eight keys to fill the summaries at start, which also notifies the listener each time.
 */
package com.ixrorix.txdw.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bycrystalizeid.txdindonesia.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences preferences;

    private SettingsListener listener;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        try {
            // If the cast fails, listener stays null and changes simply go unreported.
            listener = (SettingsListener) context;
        } catch (ClassCastException e) {
            // The activity does not implement the listener.
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.app_preferences);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A key with no matching preference on the screen finds null here and only triggers the
        // listener notification.
        onSharedPreferenceChanged(preferences, "language");

        onSharedPreferenceChanged(preferences, "theme");

        onSharedPreferenceChanged(preferences, "intmipmaps");

        onSharedPreferenceChanged(preferences, "importformat");

        onSharedPreferenceChanged(preferences, "dxt");

        onSharedPreferenceChanged(preferences, "etc");

        onSharedPreferenceChanged(preferences, "color");

        onSharedPreferenceChanged(preferences, "format");

        preferences.getString("theme", "2");

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listen for preference changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Runs for every key, before and regardless of any summary update.
        if (listener != null)
            listener.onSettingsChanged();

        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {

            ListPreference listPref = (ListPreference) preference;
            // Set the summary to reflect the new value.
            int prefIndex = listPref.findIndexOfValue(sharedPreferences.getString(key, ""));
            // A stored value that isn't among the entry values gives a negative index, and the
            // summary is then left unchanged.
            if (prefIndex >= 0) {
                preference.setSummary(listPref.getEntries()[prefIndex]);
            }
        }

    }

    /**
     * The callback carries no key, so the implementer learns only that some setting changed.
     */
    public interface SettingsListener {

        public void onSettingsChanged();

    }



}

/*
 * Keeps the summaries on the main preference screen showing the stored values. onCreatePreferences
 * loads the XML, gets the default shared preferences, fills the summaries and registers the
 * fragment as a change listener, so any later change refreshes them all. onDestroy unregisters the
 * listener.
 */
package com.lorlenor.trackwork.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.Utils;

/**
 * Settings fragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences, assigned in onCreatePreferences and null until then.
     */
    private SharedPreferences mSharedPrefs;

    /**
     * Updates EditText summary
     */
    private void setTextSummary(int preferenceKeyId) {

        String prefKey = getResources().getString(preferenceKeyId);
        // A preference absent from the loaded XML is skipped instead of failing.
        Preference textPref = findPreference(prefKey);

        if (textPref == null) {
            return;
        }

        // Get preference value
        String value = mSharedPrefs.getString(prefKey, "");

        // Set dynamic summary
        textPref.setSummary(value);
    }

    /**
     * Updates ListPreference summary
     */
    private void setListSummary(int preferenceKeyId, int entriesId, int valuesId) {

        // entriesId and valuesId name parallel arrays: values[i] is what is stored and entries[i]
        // is what is displayed, so entries needs at least as many items as values.
        String prefKey = getResources().getString(preferenceKeyId);
        Preference listPref = findPreference(prefKey);

        if (listPref == null) {
            return;
        }

        // Get list description
        String[] entries = getResources().getStringArray(entriesId);

        // Get list values
        String[] values = getResources().getStringArray(valuesId);

        // Get preference value
        String value = mSharedPrefs.getString(prefKey, null);

        // Set dynamic summary to the entry matching the preference value
        for (int i = 0; i < values.length; i++) {
            // Example: values {"a","b"}, entries {"A","B"} and a stored "b" set the summary to
            // "B". A stored value not found in values, or no stored value, leaves the previous
            // summary unchanged.
            if (values[i].equals(value)) {
                listPref.setSummary(entries[i]);
                break;
            }
        }
    }

    /**
     * Updates summary of all preferences.
     */
    private void updateSummaries() {

        String prefKey;

        // Map type
        prefKey = getResources().getString(R.string.prefer_maptype);
        Preference pref = findPreference(prefKey);
        if (pref != null) {
            // The map type has no entries/values pair, so its summary is the tile source name
            // looked up from the stored key.
            pref.setSummary(Utils.getTileSourceName(getActivity(), mSharedPrefs.getString(prefKey, null)));
        }

        setListSummary(R.string.prefer_maporientation,
                R.array.prefer_maporientation_entries, R.array.prefer_maporientation_values);
        setListSummary(R.string.prefer_magnification,
                R.array.prefer_magnification_entries, R.array.prefer_magnification_values);
        setListSummary(R.string.prefer_mapformat,
                R.array.prefer_mapformat_entries, R.array.prefer_mapformat_values);
        setListSummary(R.string.prefer_volume,
                R.array.prefer_volume_entries, R.array.prefer_volume_values);
        setListSummary(R.string.prefer_routing_service,
                R.array.prefer_routing_service_entries, R.array.prefer_routing_service_values);
        setTextSummary(R.string.prefer_tracking_interval);
        setTextSummary(R.string.prefer_tracking_dist);
        setListSummary(R.string.prefer_navigation_voice,
                R.array.prefer_navigation_voice_entries, R.array.prefer_navigation_voice_values);
        setTextSummary(R.string.prefer_elevation_correction);
        setListSummary(R.string.prefer_units,
                R.array.prefer_units_entries, R.array.prefer_units_values);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Note: Called before onCreateView()

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_main);

        // Must come before updateSummaries, which reads every value through this field.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        updateSummaries();

        // Refresh summaries whenever a preference changes
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every summary is recomputed, whichever key changed.
        updateSummaries();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreatePreferences, so the listener is not called after
        // the fragment is destroyed.
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}

/*
 * Robolectric test of the settings screen. The units summary follows the stored value, and the
 * help menu item shows the settings help text. The summaries also update when preferences are
 * written directly to shared preferences. The map type preference shows the stored type and opens
 * SelectOnlineActivity for a result.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void summariesFollowChangesAndMapTypeOpensOnlineChoice() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        Preference units = fragment.findPreference(activity.getString(R.string.prefer_units));
        assertEquals("Metric (km, m)", units.getSummary().toString());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        TextView help = activity.findViewById(R.id.helpTextView);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(activity.getString(R.string.help_settings), help.getText().toString());

        // Values are written straight to shared preferences, not through the preference widgets;
        // commit is synchronous, so the change listeners have run before the summaries are read.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.prefer_units), "UNITS_IMPER")
                .putString(activity.getString(R.string.prefer_maptype), "OPEN_TOPO").commit();
        assertEquals("Imperial (mi, ft)", units.getSummary().toString());

        Preference mapType = fragment.findPreference(activity.getString(R.string.prefer_maptype));
        // The summary is the list label for the stored OPEN_TOPO value, not the raw value.
        assertEquals("2. OpenTopoMap", mapType.getSummary().toString());
        // The map type preference starts the online map list for a result instead of showing a
        // choice dialog.
        mapType.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectOnlineActivity.class.getName(), started.intent.getComponent().getClassName());
    }
}

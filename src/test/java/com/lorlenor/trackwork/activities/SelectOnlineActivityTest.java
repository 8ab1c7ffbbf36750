/*
 * Robolectric test for choosing an online map from the map screen. choose long-presses the
 * settings button, which starts SelectOnlineActivity, and taps one row of its list. It then brings
 * the map back through restart, start and resume, so the map reads the stored choice again. The
 * test checks that the map type and overlay preferences are written per row and that the map
 * view's tile source follows.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectOnlineActivityTest {

    /** Long press on the map's settings button, then the online map list's row at position. */
    private static SelectOnlineActivity choose(ActivityController<MapActivity> map, int position) {
        map.get().findViewById(R.id.settingsButton).performLongClick();
        Intent intent = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(SelectOnlineActivity.class.getName(), intent.getComponent().getClassName());
        // The map goes to the background as it would when another screen opens, so the later
        // restart replays the lifecycle.
        map.pause().stop();
        SelectOnlineActivity select = Robolectric.buildActivity(SelectOnlineActivity.class, intent).setup().get();
        ListView list = select.findViewById(R.id.listView);
        list.performItemClick(null, position, position);
        // One tap on a row both stores the choice and finishes with RESULT_OK.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Resuming the map is what applies the new preferences to its map view.
        map.restart().start().resume();
        return select;
    }

    @Test
    public void chosenOnlineMapIsStoredAndShown() {
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map.get());
        choose(map, 6);
        // Row 6 sets an overlay together with a base map type.
        assertEquals("HIKING_layer", prefs.getString(map.get().getString(R.string.prefer_maptype_overlay), null));
        assertEquals("OSM_MAPNIK", prefs.getString(map.get().getString(R.string.prefer_maptype), null));

        choose(map, 2);
        assertEquals("OPEN_TOPO", prefs.getString(map.get().getString(R.string.prefer_maptype), null));
        // Choosing a plain map removes the overlay key, so getString falls back to the null
        // default.
        assertNull(prefs.getString(map.get().getString(R.string.prefer_maptype_overlay), null));
        MapView mapView = map.get().findViewById(R.id.mapView);
        // After resume the tile provider uses the source named by the stored map type.
        assertEquals("OPEN_TOPO", mapView.getTileProvider().getTileSource().name());
    }
}

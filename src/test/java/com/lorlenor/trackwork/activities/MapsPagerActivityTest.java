package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tilesources.BaseTileSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsPagerActivityTest {

    @Before
    public void notificationSoundPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Waits for a new dialog, after the background work posts its result to the main looper. */
    static AlertDialog awaitDialog(Runnable start) throws InterruptedException {
        Object before = ShadowDialog.getLatestDialog();
        start.run();
        for (int i = 0; i < 600; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog)
                return (AlertDialog) ShadowDialog.getLatestDialog();
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void rasterDownloadLandsAndOpensAsTheMap() throws Exception {
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        map.get().findViewById(R.id.downloadButton).performClick();
        Intent intent = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(MapsPagerActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra("EXTRA_CENTER"));
        map.pause().stop();

        MapsPagerActivity pager = Robolectric.buildActivity(MapsPagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = pager.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Raster", "Vector", "Web", "Online"), titles);

        AlertDialog done = awaitDialog(() -> pager.getSupportFragmentManager().findFragmentByTag("f0").getView()
                .findViewById(R.id.downloadDeviceButton).performClick());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pager);
        assertEquals("OFFLINE_MAP", prefs.getString(pager.getString(R.string.prefer_maptype), null));
        String mapFile = prefs.getString(pager.getString(R.string.prefer_mapfile), null);
        assertTrue(mapFile, mapFile.endsWith("/maps/#terchova_osm"));
        assertTrue(pager.isFinishing());

        map.restart().start().resume();
        BaseTileSource tiles = (BaseTileSource) ((MapView) map.get().findViewById(R.id.mapView)).getTileProvider().getTileSource();
        assertEquals("#terchova_osm", tiles.name());
        assertEquals(10, tiles.getMinimumZoomLevel());
        assertEquals(13, tiles.getMaximumZoomLevel());
        assertNotNull(tiles.getInputStream(MapTileIndex.getTileIndex(13, 4529, 2806), null));
    }
}

/*
 * Drives MapsPagerActivity, the maps hub that MapActivity's download button opens. It covers the
 * hub's tabs, downloading a raster tile folder and a zipped vector map, and picking the base file,
 * overlay and theme from the offline tab. It also checks the web tab's hand-off to
 * WebViewActivity. Choices are verified through the default shared preferences they write and
 * through the pager finishing, and some tests then build a MapActivity to confirm it opens the
 * chosen source. Downloads end in an AlertDialog, which awaitDialog waits for.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tilesources.BaseTileSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsPagerActivityTest {

    @Before
    public void notificationSoundPlays() {
        // ShadowMediaPlayer needs MediaInfo registered for a data source before it can prepare it.
        // Answering every source with an empty MediaInfo lets any sound played by the activities
        // go ahead.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Waits for a new dialog, after the background work posts its result to the main looper. */
    static AlertDialog awaitDialog(Runnable start) throws InterruptedException {
        // The dialog shown before the action. A new one is recognised by identity, not by content.
        Object before = ShadowDialog.getLatestDialog();
        start.run();
        // Polls for up to 600 rounds of 50 ms, about 30 seconds, pumping the main looper each time
        // so posted results run.
        for (int i = 0; i < 600; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog)
                return (AlertDialog) ShadowDialog.getLatestDialog();
        }
        // Only reached when no new AlertDialog appeared in time.
        throw new AssertionError("no dialog");
    }

    @Test
    public void rasterDownloadLandsAndOpensAsTheMap() throws Exception {
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        map.get().findViewById(R.id.downloadButton).performClick();
        Intent intent = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(MapsPagerActivity.class.getName(), intent.getComponent().getClassName());
        // The download button must pass the map's centre along.
        assertNotNull(intent.getParcelableExtra("EXTRA_CENTER"));
        // The map is stopped, not destroyed, so it can later be resumed as if the user came back.
        map.pause().stop();

        // The pager is built from the intent the map sent.
        MapsPagerActivity pager = Robolectric.buildActivity(MapsPagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = pager.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // Tab order sets the fragment tags: ViewPager2's FragmentStateAdapter tags page i as "f" +
        // i, so "f0" is the Raster page.
        assertEquals(List.of("Raster", "Vector", "Web", "Online"), titles);

        // Starts the download on the first tab and waits for the completion dialog.
        AlertDialog done = awaitDialog(() -> pager.getSupportFragmentManager().findFragmentByTag("f0").getView()
                .findViewById(R.id.downloadDeviceButton).performClick());
        // Confirming the dialog stores the download as the map and finishes the pager.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pager);
        assertEquals("OFFLINE_MAP", prefs.getString(pager.getString(R.string.prefer_maptype), null));
        String mapFile = prefs.getString(pager.getString(R.string.prefer_mapfile), null);
        // The raster download is a folder named with a leading "#" under maps.
        assertTrue(mapFile, mapFile.endsWith("/maps/#terchova_osm"));
        assertTrue(pager.isFinishing());

        // Resumes the stopped map. Its tile source must now be the downloaded folder.
        map.restart().start().resume();
        BaseTileSource tiles = (BaseTileSource) ((MapView) map.get().findViewById(R.id.mapView)).getTileProvider().getTileSource();
        assertEquals("#terchova_osm", tiles.name());
        // The folder's zoom range is 10 to 13.
        assertEquals(10, tiles.getMinimumZoomLevel());
        assertEquals(13, tiles.getMaximumZoomLevel());
        // This zoom-13 tile must be readable from the downloaded folder.
        assertNotNull(tiles.getInputStream(MapTileIndex.getTileIndex(13, 4529, 2806), null));
    }

    /** The maps hub opened as the map's download button opens it. */
    static MapsPagerActivity openPager(double zoom) {
        // The cast selects the Parcelable overload of putExtra for the GeoPoint.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsPagerActivity.class)
                .putExtra("EXTRA_CENTER", (Parcelable) new GeoPoint(49.21, 19.04)).putExtra("EXTRA_ZOOM", zoom);
        MapsPagerActivity pager = Robolectric.buildActivity(MapsPagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /** Clicks the offline tab's file row showing name. */
    private static MapsPagerActivity pickOffline(String name) {
        MapsPagerActivity pager = openPager(13);
        // Page "f0" holds the file list of offline maps.
        ListView files = pager.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.fileListView);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter so its text can be read.
            TextView text = files.getAdapter().getView(i, null, files).findViewById(R.id.textView);
            if (text.getText().toString().equals(name)) {
                // No row view is passed; position and id are both i.
                files.performItemClick(null, i, i);
                // Choosing any row closes the pager.
                assertTrue(pager.isFinishing());
                return pager;
            }
        }
        // The name was not in the list.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void offlineTabChoosesMapFileOverlayAndTheme() throws Exception {
        MapsPagerActivity pager = openPager(13);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pager);
        prefs.edit().putBoolean(pager.getString(R.string.prefer_download_is_read), true).commit();
        File maps = new File(pager.getExternalFilesDir(null), "maps");
        // mkdirs and createNewFile return true only when they create something, so the files must
        // not exist yet. The "#area" folder gets a zoom-13 subfolder, and the empty files count
        // only by name.
        assertTrue(new File(maps, "#area/13").mkdirs());
        assertTrue(new File(maps, "hiking_layer.mbtiles").createNewFile());
        assertTrue(new File(maps, "slovakia.map").createNewFile());

        // Each pickOffline opens a fresh pager, while prefs keeps reading the same default
        // preferences.
        pager = pickOffline("#area");
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        assertEquals("OFFLINE_MAP", prefs.getString(pager.getString(R.string.prefer_maptype), null));
        assertEquals(maps + "/#area", prefs.getString(pager.getString(R.string.prefer_mapfile), null));
        // The mbtiles file becomes the overlay and the base file stays unchanged.
        pickOffline("hiking_layer.mbtiles");
        assertEquals(maps + "/#area", prefs.getString(pager.getString(R.string.prefer_mapfile), null));
        assertEquals(maps + "/hiking_layer.mbtiles", prefs.getString(pager.getString(R.string.prefer_mapfile_overlay), null));
        assertEquals("OFFLINE_MAP", prefs.getString(pager.getString(R.string.prefer_maptype_overlay), null));
        // Picking the same overlay again clears it.
        pickOffline("hiking_layer.mbtiles");
        assertNull(prefs.getString(pager.getString(R.string.prefer_mapfile_overlay), null));

        // With a .map base file an mbtiles overlay is refused with a toast and nothing is stored.
        pickOffline("slovakia.map");
        assertEquals(maps + "/slovakia.map", prefs.getString(pager.getString(R.string.prefer_mapfile), null));
        pickOffline("hiking_layer.mbtiles");
        assertEquals(pager.getString(R.string.message_layer_not_applicable), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString(pager.getString(R.string.prefer_mapfile_overlay), null));

        // turned once: the offline tab keeps one file list
        pager = Robolectric.buildActivity(MapsPagerActivity.class, openPager(13).getIntent()).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the offline page holds a single child fragment.
        assertEquals(1, pager.getSupportFragmentManager().findFragmentByTag("f0").getChildFragmentManager().getFragments().size());
        TabLayout tabs = pager.findViewById(R.id.tabLayout);
        assertEquals("Offline", tabs.getTabAt(0).getText().toString());
        // The second theme entry reads "Cycling"; clicking it stores that theme's path and closes
        // the pager.
        TextView cycling = pager.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.themeTextView2);
        assertEquals("Cycling", cycling.getText().toString());
        cycling.performClick();
        assertEquals("themes/Cycling.xml", prefs.getString(pager.getString(R.string.prefer_maptheme), null));
        assertTrue(pager.isFinishing());
    }

    @Test
    public void mapWebTabOpensThePageWithTheDownloadAction() {
        MapsPagerActivity pager = openPager(13);
        ((ViewPager2) pager.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.getSupportFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.downloadDeviceButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A help dialog appears first; its positive button continues to the web page.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The web screen gets the download action and storage index 0, and the same index is saved
        // in preferences.
        Intent web = shadowOf(pager).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.openandromaps.org/en/downloads/europe", web.getStringExtra("EXTRA_URL"));
        assertEquals("ACTION_DOWNLOAD_MAP", web.getStringExtra("EXTRA_DOWNLOAD_ACTION"));
        assertEquals(0, web.getIntExtra("EXTRA_DOWNLOAD_I_STORAGE", -1));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(pager).getInt(pager.getString(R.string.prefer_download_i_storage), -1));
        assertTrue(pager.isFinishing());
    }

    @Test
    public void vectorDownloadUnzipsTheMapfileAndOpensItWithItsTheme() throws Exception {
        MapsPagerActivity pager = openPager(13);
        ((ViewPager2) pager.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Starts the vector download, waits for the dialog and confirms it.
        awaitDialog(() -> pager.getSupportFragmentManager().findFragmentByTag("f1").getView()
                .findViewById(R.id.downloadDeviceButton).performClick()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String mapFile = PreferenceManager.getDefaultSharedPreferences(pager).getString(pager.getString(R.string.prefer_mapfile), null);
        // The map file is unpacked into maps and the zip is deleted.
        assertEquals(new File(pager.getExternalFilesDir(null), "maps/terchova_vector.map").getPath(), mapFile);
        assertFalse(new File(pager.getExternalFilesDir(null), "maps/terchova_vector.zip").exists());

        // A new MapActivity reads the stored preferences. It must open the map file as a mapsforge
        // source named "Default", whose bounds contain the pager's centre.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapsForgeTileSource tiles = (MapsForgeTileSource) ((MapView) map.findViewById(R.id.mapView)).getTileProvider().getTileSource();
        assertEquals("Default", tiles.name());
        assertTrue(tiles.getBoundsOsmdroid().contains(49.21, 19.04));
    }
}

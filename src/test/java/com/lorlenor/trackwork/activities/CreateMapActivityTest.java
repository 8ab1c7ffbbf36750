/*
 * Tests map creation end to end. openFromMapsHub reaches CreateMapActivity through the maps hub's
 * last tab, and createMap confirms the area and names a new file through FileSelectActivity,
 * returning the dialog the creation ends with. The written output (SQLite rows, a z/x/y folder
 * tree or one JPG) is compared with areaTiles, which covers the map view's corners using Web
 * Mercator tile formulas. mPrefs is set only by openFromMapsHub, so it must run before mPrefs is
 * read. Each result is finally opened through the app's tile sources to check its zoom range and a
 * tile.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tilesources.BaseTileSource;
import com.lorlenor.trackwork.tilesources.SQLiteTileSource;
import com.lorlenor.trackwork.tilesources.TileSourceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CreateMapActivityTest {
    /**
     * The hub's default preferences; null until openFromMapsHub runs.
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        // Robolectric's player needs media info for every source it prepares, so this supplies a
        // default for all of them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private static void idle() {
        // Runs all tasks due on the main looper; UI work the activities post happens only at such
        // points.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The maps hub's online tab opens CreateMapActivity for the chosen source at the map's place and zoom. */
    private CreateMapActivity openFromMapsHub(double zoom) {
        MapsPagerActivity pager = MapsPagerActivityTest.openPager(zoom);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(pager);
        ViewPager2 tabs = pager.findViewById(R.id.viewPager);
        // The online tab is the adapter's last page. ViewPager2's fragment adapter tags each
        // page's fragment "f" plus its item id, which is the position here.
        int online = tabs.getAdapter().getItemCount() - 1;
        tabs.setCurrentItem(online, false);
        idle();
        ListView list = pager.getSupportFragmentManager().findFragmentByTag("f" + online).getView().findViewById(R.id.listView);
        // Position 1 is the source the asserts below expect to be OSM_MAPNIK.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(pager).getNextStartedActivity();
        assertEquals(CreateMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("OSM_MAPNIK", intent.getStringExtra("EXTRA_MAP_TYPE"));
        // Robolectric records started activities without launching them, so the activity is built
        // from the recorded intent.
        CreateMapActivity activity = Robolectric.buildActivity(CreateMapActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** OK, then a new file named name in FileSelectActivity; returns the dialog the creation ends with. */
    private AlertDialog createMap(CreateMapActivity activity, String name) throws InterruptedException {
        // clickMenuItem returns false unless OK is present and enabled, so a hidden OK fails here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_ok));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class, pick.intent).setup().get();
        assertTrue(shadowOf(select).clickMenuItem(R.id.action_new_file));
        idle();
        // The latest dialog is the new-file dialog that action_new_file just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fileEditText)).setText(name);
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(select.isFinishing());
        // The result is delivered inside the supplier, and the dialog the creation ends with is
        // what comes back.
        return MapsPagerActivityTest.awaitDialog(() ->
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent()));
    }

    /**
     * Turns each row's first three integer columns into "a/b/c", the same form areaTiles produces,
     * so the two sets compare directly; the set also drops duplicates.
     */
    private static Set<String> rows(String file, String sql) {
        Set<String> rows = new HashSet<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2));
        }
        return rows;
    }

    private static boolean okShown(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_ok).isVisible();
    }

    private static int tileX(double lon, int zoom) {
        // For example, lon 0 at zoom 1 gives floor(180/360*2) = 1, the eastern half.
        return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
    }

    private static int tileY(double lat, int zoom) {
        double r = Math.toRadians(lat);
        // For example, lat 0 at zoom 1 gives (1 - log(1)/π)/2*2 = 1, the southern half, since y
        // counts down from the north.
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom));
    }

    /** z/x/y of the tiles covering the map view from zoom to maxZoom, each zoom the children of the first one's tiles. */
    private static Set<String> areaTiles(MapView mapView, int zoom, int maxZoom) {
        // The projection turns the view's top-left and bottom-right pixels into the area's corner
        // coordinates.
        IGeoPoint nw = mapView.getProjection().fromPixels(0, 0);
        IGeoPoint se = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
        Set<String> tiles = new HashSet<>();
        for (int z = zoom; z <= maxZoom; z++) {
            // Each tile at the start zoom splits into f×f tiles at zoom z. For example, x 10..11
            // at zoom 13 becomes 20..23 at zoom 14, because the upper bound (11+1)*2 is exclusive.
            int f = 1 << (z - zoom);
            // Bounds always come from the start zoom, so deeper zooms hold exactly the children of
            // those tiles rather than a fresh cover of the view.
            for (int x = tileX(nw.getLongitude(), zoom) * f; x < (tileX(se.getLongitude(), zoom) + 1) * f; x++)
                for (int y = tileY(nw.getLatitude(), zoom) * f; y < (tileY(se.getLatitude(), zoom) + 1) * f; y++)
                    tiles.add(z + "/" + x + "/" + y);
        }
        return tiles;
    }

    @Test
    public void createdMbtilesHoldsTheAreaAndOpensAsTheMap() throws Exception {
        CreateMapActivity activity = openFromMapsHub(13);
        // Choosing zoom 14 sets the upper zoom, and the label shows the range starting at the
        // hub's 13.
        activity.findViewById(R.id.zoom14RadioButton).performClick();
        assertEquals("zoom 13-14", ((TextView) activity.findViewById(R.id.zoomTextView)).getText().toString());

        AlertDialog done = createMap(activity, "malá fatra");
        assertEquals(activity.getString(R.string.message_download_map_success),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        String file = mPrefs.getString(activity.getString(R.string.prefer_mapfile), null);
        assertTrue(file, file.endsWith("/maps/malá_fatra.mbtiles"));
        assertEquals("OFFLINE_MAP", mPrefs.getString(activity.getString(R.string.prefer_maptype), null));

        // MBTiles numbers rows from the bottom, so (1 << z) - 1 - row flips each one to the
        // top-counted y areaTiles uses. For example, at zoom 1, row 0 becomes y 1.
        Set<String> stored = rows(file, "SELECT zoom_level, tile_column, (1 << zoom_level) - 1 - tile_row FROM tiles");
        MapView mapView = activity.findViewById(R.id.mapView);
        assertEquals(areaTiles(mapView, 13, 14), stored);

        SQLiteTileSource source = new SQLiteTileSource(file);
        assertEquals(13, source.getMinimumZoomLevel());
        assertEquals(14, source.getMaximumZoomLevel());
        // Takes whichever stored tile the HashSet happens to iterate first; any tile of the area
        // should decode.
        String[] first = stored.iterator().next().split("/");
        Bitmap tile = BitmapFactory.decodeStream(source.getInputStream(MapTileIndex.getTileIndex(
                Integer.parseInt(first[0]), Integer.parseInt(first[1]), Integer.parseInt(first[2])), null));
        assertEquals(256, tile.getWidth());
        source.close();
    }

    @Test
    public void createdSqlitedbAndTileFolderHoldTheAreaAndOpen() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The format is set before the hub opens so CreateMapActivity writes the MAPFORMAT_RMAPS
        // format.
        prefs.edit().putString("prefer_mapformat", "MAPFORMAT_RMAPS").commit();
        CreateMapActivity activity = openFromMapsHub(13);
        activity.findViewById(R.id.zoom14RadioButton).performClick();
        createMap(activity, "fatra").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String file = prefs.getString("prefer_mapfile", null);
        assertTrue(file, file.endsWith("/maps/fatra.sqlitedb"));
        // The query turns the stored z column into a zoom with 17 - z and takes x and y as stored.
        assertEquals(areaTiles(activity.findViewById(R.id.mapView), 13, 14), rows(file, "SELECT 17 - z, x, y FROM tiles"));
        SQLiteTileSource rmaps = new SQLiteTileSource(file);
        assertEquals(13, rmaps.getMinimumZoomLevel());
        assertEquals(14, rmaps.getMaximumZoomLevel());
        rmaps.close();

        // Second run in the folder format under the same name; the output lands at a different
        // path, #fatra.
        prefs.edit().putString("prefer_mapformat", "MAPFORMAT_FILES").commit();
        activity = openFromMapsHub(13);
        activity.findViewById(R.id.zoom14RadioButton).performClick();
        createMap(activity, "fatra").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        file = prefs.getString("prefer_mapfile", null);
        assertTrue(file, file.endsWith("/maps/#fatra"));
        Set<String> stored = new HashSet<>();
        // The tree is zoom folders holding x folders holding one file per y. Equality with
        // areaTiles means those files are named by bare y numbers.
        for (File z : new File(file).listFiles())
            for (File x : z.listFiles())
                for (String y : x.list()) stored.add(z.getName() + "/" + x.getName() + "/" + y);
        assertEquals(areaTiles(activity.findViewById(R.id.mapView), 13, 14), stored);
        BaseTileSource folder = new TileSourceFactory().getTileSource("OFFLINE_MAP", file, null);
        assertEquals(13, folder.getMinimumZoomLevel());
        assertEquals(14, folder.getMaximumZoomLevel());
        // One zoom-14 tile of the area must decode to a bitmap.
        assertNotNull(BitmapFactory.decodeStream(folder.getInputStream(MapTileIndex.getTileIndex(14, 9058, 5612), null)));
    }

    @Test
    public void tooBigAreaIsRefusedAndJpgOnlyFinishes() throws Exception {
        CreateMapActivity activity = openFromMapsHub(10);
        TextView size = activity.findViewById(R.id.sizeTextView);
        // With the JPG box checked, the area is written as a single image instead of a map file.
        activity.findViewById(R.id.jpgCheckBox).performClick();
        // Zoom 16 over an area viewed at zoom 10 is refused: the size label shows the refusal and
        // OK is hidden.
        activity.findViewById(R.id.zoom16RadioButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.message_too_big_area), size.getText().toString());
        assertFalse(okShown(activity));

        activity.findViewById(R.id.zoom11RadioButton).performClick();
        idle();
        assertTrue(okShown(activity));
        // Only zoom 11 is requested, so the area covers that single level.
        Set<String> area = areaTiles(activity.findViewById(R.id.mapView), 11, 11);
        AlertDialog done = createMap(activity, "fatra");
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // JPG output sets no map file preference, so the "" default comes back.
        assertEquals("", mPrefs.getString("prefer_mapfile", ""));
        File jpg = new File(activity.getExternalFilesDir(null), "maps/fatra.jpg");
        Bitmap image = BitmapFactory.decodeFile(jpg.getPath());
        // The image holds 256×256 pixels per tile; for example, a 3×2 tile area gives 6×65536
        // pixels. Only the product is checked, not the width and height.
        assertEquals(area.size() * 256 * 256, image.getWidth() * image.getHeight());
    }
}

/*
 * Runs MapActivity under Robolectric with native graphics on a 400x700dp screen, and checks what
 * reaches the map. It covers tiles fetched over HTTP that land in the osmdroid tile cache, mbtiles
 * and mapsforge files, GPX tracks with their profile chart, marker bubbles and layer toggles,
 * shelter POIs, navigation progress and back handling. Every screen is opened through start, which
 * first clears the server's request log so each test reads only its own requests. Tile loading and
 * GPX parsing finish on other threads and post back, so idle polls a condition while pumping the
 * main looper. The controller field keeps the started activity so tearDown can destroy it after
 * each test.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.dialogs.TrackCheckingDialog;
import com.lorlenor.trackwork.tilesources.BaseTileSource;
import com.lorlenor.trackwork.tilesources.TileSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Base maps, overlay and label, GPX layers, POIs and profile run from MapActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class MapActivityTest {
    /**
     * Group 1 is the requested host and path without a scheme; groups 2, 3 and 4 are zoom, x and
     * y. For example "GET a.tile.host/13/4529/2806.png" gives group 1
     * "a.tile.host/13/4529/2806.png", zoom 13, x 4529 and y 2806. The lazy \S+? still has to end
     * in three numeric segments and ".png".
     */
    private static final Pattern TILE_REQUEST = Pattern.compile("GET (\\S+?/(\\d+)/(\\d+)/(\\d+)\\.png)");
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set only by start. JUnit makes a new instance per test, so a test that builds its activity
     * directly leaves this null.
     */
    private ActivityController<? extends MapActivity> controller;

    @After
    public void tearDown() {
        // Walks the activity down its lifecycle in order. The null check covers tests that never
        // called start.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Returns the whole response body. Any connection or HTTP failure surfaces as an exception and
     * fails the test.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream is = new URL(url).openStream()) {
            return is.readAllBytes();
        }
    }

    /**
     * The server's log of received requests as UTF-8 text, one "GET path" entry each, which
     * TILE_REQUEST scans.
     */
    private static String requests() throws Exception {
        return new String(fetch("https://tile.openstreetmap.org/standin/requests"), "UTF-8");
    }

    /**
     * At most 200 rounds of 50 ms, about 10 seconds. It returns silently on timeout, so callers
     * assert the outcome themselves. Sleeping before each idle gives background threads time to
     * post their results first.
     */
    private static void idle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Resolves a path under the app's external files directory and creates its parent folders. The
     * file itself is not created here.
     */
    private File file(String path) {
        File f = new File(ctx.getExternalFilesDir(null), path);
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * Copies a bundled asset byte for byte to that path and returns the new file.
     */
    private File copyAsset(String asset, String path) throws Exception {
        File f = file(path);
        try (InputStream is = ctx.getAssets().open(asset); FileOutputStream os = new FileOutputStream(f)) {
            is.transferTo(os);
        }
        return f;
    }

    /**
     * commit writes synchronously, so the map type, file and overlay are stored before start
     * builds the activity.
     */
    private void prefs(String mapType, String mapFile, String overlayType) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.prefer_maptype), mapType)
                .putString(ctx.getString(R.string.prefer_mapfile), mapFile)
                .putString(ctx.getString(R.string.prefer_maptype_overlay), overlayType).commit();
    }

    /** Starts the activity, lays it out as a phone screen and draws the map once, so its tile provider asks for tiles. */
    private <T extends MapActivity> T start(Class<T> cls, Intent intent) throws Exception {
        // Clearing the log first means any tile request found later came from this activity.
        fetch("https://tile.openstreetmap.org/standin/requests?clear=1");
        // setup drives create, start, resume and makes the view visible, so the map is laid out at
        // the configured screen size.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controller = c;
        shadowOf(Looper.getMainLooper()).idle();
        draw(mapView(c.get()));
        return c.get();
    }

    private static void draw(MapView mapView) {
        // Draws into an off-screen bitmap the size of the view. createBitmap rejects a zero width
        // or height, so this needs a laid-out view.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static MapView mapView(Activity a) {
        return a.findViewById(R.id.mapView);
    }

    private static Bitmap cachedTile(MapView mapView, long index) {
        // A missing tile and a non-bitmap drawable both give null, so callers treat them alike.
        Drawable d = mapView.getTileProvider().getTileCache().getMapTile(index);
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.sourceTextView)).getText().toString();
    }

    /**
     * Each colour channel must differ by less than 24, and alpha is ignored. For example
     * rgb(40,40,128) is near rgb(60,45,130) but not near rgb(90,40,128).
     */
    private static boolean near(int c1, int c2) {
        return Math.abs(Color.red(c1) - Color.red(c2)) < 24 && Math.abs(Color.green(c1) - Color.green(c2)) < 24 && Math.abs(Color.blue(c1) - Color.blue(c2)) < 24;
    }

    private static List<Integer> trackColors(MapView mapView) {
        List<Integer> colors = new ArrayList<>();
        // Collects the outline colour of every Polyline overlay in overlay order.
        for (Overlay o : mapView.getOverlays()) if (o instanceof Polyline) colors.add(((Polyline) o).getOutlinePaint().getColor());
        return colors;
    }

    /** Taps the marker of that title where it is drawn and returns its bubble. */
    private static View tapMarker(MapView mapView, String title) {
        Marker marker = null;
        // Keeps the last marker with that title. The title has to be present for the next line to
        // have a position.
        for (Overlay o : mapView.getOverlays()) if (o instanceof Marker && title.equals(((Marker) o).getTitle())) marker = (Marker) o;
        Point p = mapView.getProjection().toPixels(marker.getPosition(), null);
        // The tap point is 10 px above the projected position, inside the drawn icon. The
        // assertion requires the marker to take the tap, which opens its info window.
        assertTrue(marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 10, 0), mapView));
        return marker.getInfoWindow().getView();
    }

    @Test
    public void onlineKeyTilesComeFromStandInOntoMap() throws Exception {
        // Online OpenTopoMap key, with no map file and no overlay.
        prefs("OPEN_TOPO", "", "");
        MapActivity a = start(MapActivity.class, new Intent(ctx, MapActivity.class));
        MapView mapView = mapView(a);
        Bitmap[] tile = new Bitmap[1];
        String[] url = new String[1];
        // Arrays hold the results because lambdas capture only effectively final locals. Each poll
        // scans every logged tile request in order and stops at the first one whose tile index is
        // in the cache, so url[0] ends on the request that produced the cached tile.
        idle(() -> {
            try {
                Matcher m = TILE_REQUEST.matcher(requests());
                while (m.find() && tile[0] == null) {
                    url[0] = m.group(1);
                    tile[0] = cachedTile(mapView, MapTileIndex.getTileIndex(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))));
                }
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so they are rethrown unchecked.
                throw new RuntimeException(e);
            }
            return tile[0] != null;
        });
        assertNotNull("no tile of the stand-in reached the map's tile cache", tile[0]);
        // Subdomain a, b or c and zoom 13. The logged URL has no scheme.
        assertTrue(url[0], url[0].matches("[abc]\\.tile\\.opentopomap\\.org/13/\\d+/\\d+\\.png"));
        // Fetching the same URL again and comparing the decoded pixels proves the cache holds
        // exactly the served tile.
        byte[] served = fetch("https://" + url[0]);
        assertTrue(tile[0].sameAs(BitmapFactory.decodeByteArray(served, 0, served.length)));
        assertEquals(13.0, mapView.getZoomLevelDouble(), 0.01);
        // The label is a circled C symbol, the source name, then the zoom.
        assertTrue(label(a), label(a).startsWith("\u24B8OpenTopoMap 13"));
        // Blue text marks an online source.
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.sourceTextView)).getCurrentTextColor());
    }

    @Test
    public void offlineMbtilesMadeByTestShowsWithOnlineOverlay() throws Exception {
        // Tiles 13/4526..4529/2800..2803, each one colour, stored with mbtiles' bottom-up rows
        File mbtiles = file("maps/test.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        // Only the tiles table is created; the file has no metadata table.
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        Bitmap solid = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int x = 4526; x < 4530; x++) {
            for (int y = 2800; y < 2804; y++) {
                // Red steps by 50 per column and green per row, so every tile gets its own colour.
                // For example x=4528, y=2801 gives rgb(140, 90, 128), so a wrongly flipped row
                // would fail the pixel check.
                solid.eraseColor(Color.rgb(40 + 50 * (x - 4526), 40 + 50 * (y - 2800), 128));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                solid.compress(Bitmap.CompressFormat.PNG, 100, png);
                ContentValues v = new ContentValues();
                v.put("zoom_level", 13);
                v.put("tile_column", x);
                // Row flip to mbtiles order: at zoom 13, y=2800 is stored as 8191-2800 = 5391.
                v.put("tile_row", (1 << 13) - 1 - y);
                v.put("tile_data", png.toByteArray());
                db.insert("tiles", null, v);
            }
        }
        db.close();
        // Offline base map with the online hiking layer on top.
        prefs("OFFLINE_MAP", mbtiles.getPath(), "HIKING_layer");
        MapActivity a = start(MapActivity.class, new Intent(ctx, MapActivity.class));
        MapView mapView = mapView(a);
        // Waits until at least two tiles are cached; tiles outside the view may never load.
        idle(() -> mapView.getTileProvider().getTileCache().getSize() >= 2);

        int shown = 0;
        for (int x = 4526; x < 4530; x++) {
            for (int y = 2800; y < 2804; y++) {
                Bitmap tile = cachedTile(mapView, MapTileIndex.getTileIndex(13, x, y));
                // Tiles not in the cache are skipped; only the ones shown are checked.
                if (tile == null) continue;
                shown++;
                int expected = Color.rgb(40 + 50 * (x - 4526), 40 + 50 * (y - 2800), 128);
                int[] px = new int[256 * 256];
                tile.getPixels(px, 0, 256, 0, 0, 256, 256);
                int base = 0;
                for (int p : px) if (near(p, expected)) base++;
                // More than half the pixels must match the file's colour, yet not all of them. The
                // cached tile is therefore the file's tile with the overlay drawn into it.
                assertTrue("tile " + x + "/" + y + " shows the file's tile", base > px.length / 2);
                assertTrue("the overlay is drawn over tile " + x + "/" + y, base < px.length);
                // Every shown tile must have caused a request for the overlay tile with the same x
                // and y.
                assertTrue(requests().contains("tile.waymarkedtrails.org/hiking/13/" + x + "/" + y + ".png"));
            }
        }
        assertTrue(shown >= 2);
        // The offline source is named after the file.
        assertEquals("test.mbtiles", mapView.getTileProvider().getTileSource().name());
        assertTrue(label(a), label(a).startsWith("test.mbtiles 13"));
        // Black text marks an offline source.
        assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.sourceTextView)).getCurrentTextColor());
    }

    @Test
    public void tileServerThatStallsAfterItsHeadersGivesNoTileInsteadOfHanging() throws Exception {
        // Port 0 picks a free loopback port, and the backlog of 1 is enough for the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // a tile server that sends the headers and then nothing
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // The headers promise 1000 body bytes. The thread then sleeps for 20 seconds
                    // without sending any, so a read blocks.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
                    Thread.sleep(20_000);
                } catch (Exception ignored) {
                }
            }).start();
            // Every tile URL is the base URL, so the request always goes to the local socket.
            BaseTileSource stalled = new BaseTileSource("STALLED", null, 0, 19, 0, 0, 13, 256, "http://127.0.0.1:" + server.getLocalPort() + "/") {
                @Override protected String getTileUrlString(long index) { return getBaseUrl(); }
            };
            // The fetch runs on its own thread so the test can bound the wait. get throws
            // TimeoutException after 10 seconds, so passing needs getInputStream to give up and
            // return null sooner.
            FutureTask<InputStream> tile = new FutureTask<>(() -> stalled.getInputStream(null, MapTileIndex.getTileIndex(13, 4529, 2806)));
            new Thread(tile).start();
            assertNull(tile.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void badOfflineFileGivesErrorLabelAndDefaultSource() throws Exception {
        // A file with the mbtiles extension that is not a SQLite database.
        File bad = file("maps/bad.mbtiles");
        try (FileOutputStream os = new FileOutputStream(bad)) {
            os.write("not a database".getBytes());
        }
        prefs("OFFLINE_MAP", bad.getPath(), "");
        MapActivity a = start(MapActivity.class, new Intent(ctx, MapActivity.class));
        // The toast names the failing path, followed by the error message.
        assertEquals(bad.getPath() + ": " + ctx.getString(R.string.message_offline_map_error), ShadowToast.getTextOfLatestToast());
        // After the failure the map falls back to the default source.
        assertEquals(TileSourceFactory.DEFAULT_MAP, mapView(a).getTileProvider().getTileSource().name());
        // The label is filled in later, so the test waits until it is non-empty.
        idle(() -> !label(a).isEmpty());
        assertTrue(label(a), label(a).startsWith("bad.mbtiles "));
        // Red text marks the error state.
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.sourceTextView)).getCurrentTextColor());

        // The factory's rules the map screens and MapCreator rest on
        TileSourceFactory factory = new TileSourceFactory();
        // Unknown and empty keys both give the default map.
        assertEquals(TileSourceFactory.DEFAULT_MAP, factory.getTileSource("NO_SUCH_KEY", null, null).name());
        assertEquals(TileSourceFactory.DEFAULT_MAP, factory.getTileSource("", null, null).name());
        // Entries are split on ";" and the second field is used as a key. Entries without ";" are
        // skipped. Each key must produce a source of the same name.
        for (String item : ctx.getResources().getStringArray(R.array.online_maptypes)) {
            if (item.contains(";")) assertEquals(item.split(";")[1], factory.getTileSource(item.split(";")[1], null, null).name());
        }
        try {
            // OFFLINE_MAP with a folder path that does not exist must throw SQLiteException; fail
            // is reached only if it opens.
            factory.getTileSource(TileSourceFactory.OFFLINE_MAP, ctx.getExternalFilesDir(null) + "/maps/#missing", null);
            fail("a missing tile folder opens");
        } catch (SQLiteException expected) {
        }
    }

    @Test
    public void mapsforgeMapRendersWithThemeNamedByMapFile() throws Exception {
        // The map file is downloaded over HTTP into the maps folder.
        File map = file("maps/terchova_hiking.map");
        try (FileOutputStream os = new FileOutputStream(map)) {
            os.write(fetch("https://maps-data.example/maps/terchova_hiking.map"));
        }
        prefs("OFFLINE_MAP", map.getPath(), "");
        MapActivity a = start(MapActivity.class, new Intent(ctx, MapActivity.class));
        MapView mapView = mapView(a);
        // The source name "Hiking" matches the "_hiking" ending of the file name.
        assertEquals("Hiking", mapView.getTileProvider().getTileSource().name());
        // Waits for zoom 9 before working out the centre tile.
        idle(() -> mapView.getZoomLevelDouble() == 9.0);
        draw(mapView);
        GeoPoint c = (GeoPoint) mapView.getMapCenter();
        // Index of the zoom-9 tile that holds the current map centre.
        long index = MapTileIndex.getTileIndex(9, MapView.getTileSystem().getTileXFromLongitude(c.getLongitude(), 9), MapView.getTileSystem().getTileYFromLatitude(c.getLatitude(), 9));
        idle(() -> cachedTile(mapView, index) != null);
        Bitmap tile = cachedTile(mapView, index);
        assertNotNull(tile);
        int first = tile.getPixel(0, 0), other = 0;
        // Samples every fourth pixel on both axes and counts those that differ from the top-left
        // one. Any difference means the tile is not a single flat colour.
        for (int x = 0; x < tile.getWidth(); x += 4) for (int y = 0; y < tile.getHeight(); y += 4) if (tile.getPixel(x, y) != first) other++;
        assertTrue("the rendered tile shows the map's ways and areas", other > 0);
    }

    @Test
    public void gpxFromPagesGivesTrackProfileBubbleAndLayers() throws Exception {
        // The asset is copied to the same relative path under external files.
        File gpx = copyAsset("a_terchova/gps/diery.gpx", "a_terchova/gps/diery.gpx");
        Intent intent = new Intent(ctx, MapActivity.class);  // as WebViewFragment.openMap sends it
        intent.putExtra("EXTRA_TITLE", "Diery");
        // One GPX path in a list, the form the activity reads for several files.
        intent.putStringArrayListExtra("EXTRA_GPX_FILES", new ArrayList<>(Arrays.asList(gpx.getPath())));
        intent.putExtra("EXTRA_SCROLL_NAME", "*");
        MapActivity a = start(MapActivity.class, intent);
        MapView mapView = mapView(a);
        ImageView profile = a.findViewById(R.id.profileImageView);
        // The profile chart appears only after the track has been parsed.
        idle(() -> profile.getDrawable() != null);

        int green = 0xFF008000;  // the track's colour in the file
        assertTrue(trackColors(mapView).contains(green));
        Bitmap chart = ((BitmapDrawable) profile.getDrawable()).getBitmap();
        // The chart bitmap is 900 px wide.
        assertEquals(900, chart.getWidth());
        boolean line = false;
        // Checks every third pixel for an exact green match; both loops stop at the first hit.
        for (int x = 0; x < chart.getWidth() && !line; x += 3) for (int y = 0; y < chart.getHeight() && !line; y += 3) line = chart.getPixel(x, y) == green;
        assertTrue("the profile draws the track's elevations", line);
        // The view must have been fitted so its bounding box includes this track point.
        assertTrue(mapView.getBoundingBox().contains(49.2355, 19.0708));

        // Bubble of the start marker, tapped where it is drawn
        shadowOf(Looper.getMainLooper()).idle();
        // Draws again so the projection matches the fitted view before marker positions are turned
        // into pixels.
        draw(mapView);
        View bubble = tapMarker(mapView, "2.1 Štefanová");
        // The start marker shows START instead of a distance.
        assertEquals("START", ((TextView) bubble.findViewById(R.id.bubble_km)).getText().toString());
        assertTrue(((TextView) bubble.findViewById(R.id.bubble_description)).getText().toString().contains("2.5\u00A0Biely\u00A0Potok"));
        // a timed point partway shows its time since the start (08:25:35 after 08:00:00)
        assertEquals("1.6 km 0:25", ((TextView) tapMarker(mapView, "2.2 Podžiar").findViewById(R.id.bubble_km)).getText().toString());

        // Hide layers, show them again
        int n = mapView.getOverlays().size();
        // After hiding, only overlays 0, 1 and the last stay enabled. With n=5, for example,
        // indices 2 and 3 are disabled.
        shadowOf(a).clickMenuItem(R.id.action_map_hide_layers);
        for (int i = 0; i < n; i++) assertEquals(i < 2 || i == n - 1, mapView.getOverlays().get(i).isEnabled());
        // Hiding layers also hides the profile chart.
        assertEquals(View.GONE, profile.getVisibility());
        // A second click restores the layers, so overlay 2 is enabled again.
        shadowOf(a).clickMenuItem(R.id.action_map_hide_layers);
        assertTrue(mapView.getOverlays().get(2).isEnabled());

        // Layers dialog: uncheck the track
        shadowOf(a).clickMenuItem(R.id.action_map_layers);
        // Idling lets the dialog fragment's transaction commit before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TrackCheckingFragment");
        ListView list = dialog.getDialog().findViewById(R.id.trackListView);
        // Rows are named by the GPX file name without its extension.
        assertEquals("diery", list.getAdapter().getItem(0));
        // Clicking row 0 unchecks the track before OK applies the choice.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.getDialog().findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three overlays remain, and the manager's first layer is disabled.
        assertEquals(3, mapView.getOverlays().size());
        assertFalse(a.getMapGpxManager().getLayers().get(0).isEnabled());
    }

    @Test
    public void gpxFromImportViewIntentAndShelters() throws Exception {
        // Starts with no extras, so no track is loaded yet.
        MapActivity a = start(MapActivity.class, new Intent(ctx, MapActivity.class));
        MapView mapView = mapView(a);
        a.findViewById(R.id.importButton).performClick();
        // The import button must start GpxSelectActivity for a result.
        ShadowActivity.IntentForResult select = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GpxSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        // The result as GpxSelectActivity.processResult gives it
        File vratna = copyAsset("a_terchova/gps/vratna.gpx", "TrackFiles/vratna.gpx");
        // The result is built on the request intent. EXTRA_CLEAR_ALL false keeps existing items,
        // and the file gets magenta.
        Intent result = new Intent(select.intent).putExtra("EXTRA_CLEAR_ALL", false).putExtra("EXTRA_FILE", vratna.getPath())
                .putExtra("EXTRA_URI", Uri.fromFile(vratna)).putExtra("EXTRA_COLOR", Color.MAGENTA);
        // Delivers the result as if the picker had returned RESULT_OK.
        shadowOf(a).receiveResult(select.intent, Activity.RESULT_OK, result);
        ImageView profile = a.findViewById(R.id.profileImageView);
        idle(() -> profile.getDrawable() != null);
        assertTrue(trackColors(mapView).contains(Color.MAGENTA));

        // A GPX file opened from another app reaches the running (singleTop) map
        File stefanova = copyAsset("a_terchova/gps/stefanova.gpx", "Download/stefanova.gpx");
        // newIntent sends ACTION_VIEW to the existing instance, so a is still the screen being
        // checked.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(stefanova)));
        // The opened file is stored under the item name "import".
        idle(() -> a.getMapGpxManager().getGpxItem("import") != null && a.getMapGpxManager().getGpxItem("import").numOfTrkGeoPoints > 0);
        // Both the imported track and vratna are present.
        assertEquals(2, a.getMapGpxManager().getTrkGpxItems(null, 1).size());

        // Shelters from the FRM POI files DownloadManager stores, written from the stand-in's answer
        List<String> shelters = new ArrayList<>();
        // For each subcategory id the answer is saved where the menu action reads POI files, and
        // its names are collected.
        for (String id : new String[] {"47", "46"}) {
            byte[] answer = fetch(ctx.getString(R.string.url_freemap_pois) + "subcategory_id=" + id + "&format=gpx");
            try (FileOutputStream os = new FileOutputStream(file("pois/FRM_" + id + ".gpx"))) {
                os.write(answer);
            }
            // Every <name> element becomes a marker title the map must show.
            Matcher m = Pattern.compile("<name>([^<]+)</name>").matcher(new String(answer, "UTF-8"));
            while (m.find()) shelters.add(m.group(1));
        }
        mapView.getController().setZoom(10.0);
        mapView.getController().setCenter(new GeoPoint(49.22, 19.06));
        int before = mapView.getOverlays().size();
        shadowOf(a).clickMenuItem(R.id.action_map_shelters);
        // Waits until at least one new overlay per collected name has been added.
        idle(() -> mapView.getOverlays().size() >= before + shelters.size());
        List<String> titles = new ArrayList<>();
        for (Overlay o : mapView.getOverlays()) if (o instanceof Marker) titles.add(((Marker) o).getTitle());
        assertTrue(titles + " lacks " + shelters, titles.containsAll(shelters));
        // The file for id 46 becomes a manager item named FRM_46.
        assertNotNull(a.getMapGpxManager().getGpxItem("FRM_46"));
    }

    @Test
    public void navigationGoesOnAfterClearAll() throws Exception {
        File vratna = copyAsset("a_terchova/gps/vratna.gpx", "TrackFiles/vratna.gpx");
        // Stored as the navigation file before start; the test then waits for it to load as
        // "vratna".
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.prefer_navigation_file), vratna.getPath()).commit();
        MapActivity a = start(MapActivity.class, new Intent(ctx, MapActivity.class));
        idle(() -> a.getMapGpxManager().getGpxItem("vratna") != null && a.getMapGpxManager().getGpxItem("vratna").numOfTrkGeoPoints > 0);
        a.findViewById(R.id.importButton).performClick();
        ShadowActivity.IntentForResult select = shadowOf(a).getNextStartedActivityForResult();
        // A result with EXTRA_CLEAR_ALL true and no file removes every item.
        shadowOf(a).receiveResult(select.intent, Activity.RESULT_OK, new Intent(select.intent).putExtra("EXTRA_CLEAR_ALL", true));
        assertNull(a.getMapGpxManager().getGpxItem("vratna"));
        // Sent through LocalBroadcastManager after the clear, so navigation updates must still
        // reach the screen.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.lorlenor.trackwork.NAVIGATION_ACTION")
                .putExtra("EXTRA_TOTAL_DISTANCE", 5000.0).putExtra("EXTRA_DISTANCE", 1000.0).putExtra("EXTRA_COLOR", Color.BLUE));
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar progress = a.findViewById(R.id.routeProgressBar);
        // The progress takes the EXTRA_DISTANCE value of 1000.
        assertEquals(1000, progress.getProgress());
        // The bar's tint comes from EXTRA_COLOR.
        assertEquals(ColorStateList.valueOf(Color.BLUE), progress.getProgressTintList());
    }

    @Test
    public void layerRowTakenOverFromTheRoutingEntryShowsItsName() throws Exception {
        // Built directly rather than through start, so the controller field stays null.
        MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
        Bundle args = new Bundle();
        // The three lists line up by position: row 0 is "Routing" in red and row 1 is "diery" in
        // green, both checked.
        args.putStringArrayList(TrackCheckingDialog.EXTRA_TRACK_NAMES, new ArrayList<>(Arrays.asList("Routing", "diery")));
        args.putIntegerArrayList(TrackCheckingDialog.EXTRA_TRACK_CHECKINGS, new ArrayList<>(Arrays.asList(1, 1)));
        args.putIntegerArrayList(TrackCheckingDialog.EXTRA_TRACK_COLORS, new ArrayList<>(Arrays.asList(Color.RED, Color.GREEN)));
        TrackCheckingDialog dialog = new TrackCheckingDialog();
        dialog.setArguments(args);
        dialog.show(a.getSupportFragmentManager(), TrackCheckingDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getDialog().findViewById(R.id.trackListView);
        // Row 0 is passed as convertView for row 1, so the adapter reuses the Routing row. Its
        // textView must still be visible for diery.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void wmMapActivityIsRootAndLeavesOnSecondBack() throws Exception {
        // Online key, so start has tiles to draw.
        prefs("OPEN_TOPO", "", "");
        WmMapActivity a = start(WmMapActivity.class, new Intent(ctx, WmMapActivity.class));
        // The home-as-up flag is unset, so this screen acts as a root.
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP);
        // The first back press only shows a toast; the second one finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(ctx.getString(R.string.message_click_again), ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

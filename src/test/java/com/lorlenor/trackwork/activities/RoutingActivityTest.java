/*
 * Robolectric tests that drive the map screen into the routing screen and check sketching, slope
 * lookup, import, saving and the results handed back to the caller. Static helpers are shared
 * across test classes. waitFor polls the main looper until background work lands. terrain gives
 * the expected heights from the StandIn class's elevation function. copyGpx copies assets into the
 * app data folders. startRouting and startedRouting record the request intent in mRoutingRequest,
 * so that a test can later pass the routing result back to MapActivity as the answer to that same
 * request. drag replays a long press and a move on a marker through the map view's projection.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {
    /**
     * Reflective handle to StandIn.elevation; it stays null until the first terrain call succeeds,
     * so a failed load is retried on the next call.
     */
    private static Method sElevation;

    /**
     * Polls up to 400 times at 50 ms (about 20 s), idling the main looper after each sleep so
     * callbacks posted by background work run. On timeout the failure message is the latest toast
     * text, which surfaces an error toast the app showed; with no toast it reads "null".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), done.getAsBoolean());
    }

    /** The stand-in's terrain function (StandIn.elevation) as its elevation service answers it, at 0.1 m. */
    static double terrain(GeoPoint p) throws Exception { // as sent: 5 decimals
        // Rounding to 5 decimals reproduces the coordinates the elevation request carries, e.g.
        // 19.028547 → 1902854.7 → 1902855 → 19.02855, so the looked-up height is the one the app
        // received.
        return terrain(Math.round(p.getLatitude() * 1e5) / 1e5, Math.round(p.getLongitude() * 1e5) / 1e5);
    }

    /**
     * Expected height at exact coordinates, used directly for saved GPX points whose lat/lon are
     * already what the file holds.
     */
    static double terrain(double lat, double lon) throws Exception {
        if (sElevation == null) {
            // The relative path means the tests must run with the module folder as working
            // directory, where the StandIn classes are compiled.
            Class<?> c = new URLClassLoader(new URL[] {new File("target/standin/classes").toURI().toURL()}).loadClass("StandIn");
            Method load = c.getDeclaredMethod("load", Path.class);
            load.setAccessible(true);
            // StandIn.load must run before elevation is called; if it throws, the exception
            // surfaces through invoke and sElevation is left null.
            load.invoke(null, Path.of("stubs", "server"));
            sElevation = c.getMethod("elevation", double.class, double.class);
        }
        // Rounds to 0.1 m, e.g. 812.34 → 8123.4 → 8123 → 812.3, matching the precision the tests
        // compare against.
        return Math.round((double) sElevation.invoke(null, lat, lon) * 10) / 10.0;
    }

    /** Copies a region GPX asset to the app's TrackFiles/ folder. */
    static String copyGpx(Context c, String name) throws Exception {
        return copyGpx(c, "/TrackFiles/", name);
    }

    /**
     * The asset is always read from a_terchova/gps/; folder only picks the destination under the
     * app data folder. REPLACE_EXISTING lets a test copy the same file again.
     */
    static String copyGpx(Context c, String folder, String name) throws Exception {
        String path = Utils.getAppDataFile(c, folder, name, "gpx");
        try (InputStream in = c.getAssets().open("a_terchova/gps/" + name + ".gpx")) {
            Files.copy(in, Path.of(path), StandardCopyOption.REPLACE_EXISTING);
        }
        return path;
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; partial matches do not
     * count.
     */
    static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Taps the row of the file list of a GpxSelectActivity that shows text. */
    static void clickFile(Activity a, String text) {
        ListView list = a.findViewById(R.id.fileListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter with no recycled view, so rows off
            // screen are searched too; the first matching row is tapped, with its position also
            // used as id.
            if (hasText(list.getAdapter().getView(i, null, list), text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no file " + text);
    }

    /**
     * Request intent of the last started routing screen; receiveResult on MapActivity needs this
     * same intent to match the answer to its request.
     */
    private Intent mRoutingRequest;

    RoutingActivity startRouting(MapActivity map) {
        // Idling lets the click's startActivityForResult be recorded before startedRouting reads
        // it.
        map.findViewById(R.id.routingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return startedRouting(map);
    }

    RoutingActivity startedRouting(MapActivity map) {
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        mRoutingRequest = started.intent;
        // The -1 default makes a missing mode extra fail instead of passing as mode 0.
        assertEquals(0, started.intent.getIntExtra(RoutingActivity.EXTRA_MODE, -1));
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed zoom keeps pixel projections in drag and the 30 m tolerance of markerAt at a
        // known scale across tests.
        routing.mMapView.getController().setZoom(15.0);
        return routing;
    }

    static void addPointAt(RoutingActivity a, GeoPoint p) {
        // A tap on the centre image adds a routing point at the map centre, so the centre is set
        // first.
        a.mMapView.getController().setCenter(p);
        a.findViewById(R.id.centerImageView).performClick();
    }

    static Marker markerAt(RoutingActivity a, GeoPoint p) {
        // Returns the first marker within 30 m of p; callers then read its actual position, since
        // the added point need not lie exactly on the requested one.
        for (Object o : a.mMapView.getOverlays()) {
            if (o instanceof Marker && ((Marker) o).getPosition().distanceToAsDouble(p) < 30) return (Marker) o;
        }
        throw new AssertionError("no marker at " + p);
    }

    /** Long-presses a marker and, unless to is null, drags it there, as the map view does. */
    static void drag(RoutingActivity a, Marker m, GeoPoint to) {
        MapView mv = a.mMapView;
        mv.getController().setCenter(m.getPosition());
        // the map view's own drawing, on a canvas that reports its clip (marks the markers displayed)
        mv.draw(new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean getClipBounds(Rect bounds) {
                bounds.set(0, 0, mv.getWidth(), mv.getHeight());
                return true;
            }
        });
        // Screen pixel of the marker after recentring, where the long press has to land for the
        // marker to accept it.
        Point p = mv.getProjection().toPixels(m.getPosition(), null);
        // The long press must be accepted (true), else no drag starts and later assertions would
        // test an unchanged map.
        assertTrue(m.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0), mv));
        if (to != null) {
            Point q = mv.getProjection().toPixels(to, null);
            m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, q.x, q.y, 0), mv);
        }
        // Ends the gesture; with to null this is a press and release, which in delete mode removes
        // the marker, as the test below shows.
        m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0), mv);
    }

    /**
     * Formats the summed leg lengths through the app's own metric formatter, so the expected text
     * matches the length view exactly.
     */
    static String km(double... lengths) {
        double sum = 0;
        for (double l : lengths) sum += l;
        return Utils.getFormattedKmMi(RuntimeEnvironment.getApplication(), "UNITS_METRIC", sum);
    }

    @Test
    public void sketchMovesInsertsDeletesAndTakesSlopeFromElevationService() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        RoutingActivity routing = startRouting(map);
        TextView length = routing.findViewById(R.id.lengthTextView);
        GeoPoint a = new GeoPoint(49.2593, 19.0285), b = new GeoPoint(49.2560, 19.0320), c = new GeoPoint(49.2520, 19.0330);
        addPointAt(routing, a);
        addPointAt(routing, b);
        addPointAt(routing, c);
        a = markerAt(routing, a).getPosition();
        b = markerAt(routing, b).getPosition();
        c = markerAt(routing, c).getPosition();
        // With three points the length is the two legs a–b and b–c.
        assertEquals(km(a.distanceToAsDouble(b), b.distanceToAsDouble(c)), length.getText().toString());

        // slope of the last two points from the elevation service
        routing.findViewById(R.id.getSlopeTextView).performClick();
        TextView slope = routing.findViewById(R.id.slopeTextView);
        // The slope comes back from the elevation service asynchronously, so the test waits until
        // the view has text.
        waitFor(() -> slope.getText().length() > 0);
        double rise = Math.abs(terrain(c) - terrain(b));
        // Expected text is the rounded rise and the rise as a percentage of the b–c distance, e.g.
        // a 25 m rise over 500 m gives "25 m  5 %".
        assertEquals(String.format(Locale.US, "%.0f m  %.0f %%", rise, rise * 100 / c.distanceToAsDouble(b)), slope.getText().toString());

        // delete b, insert a point after a by dragging a, move c
        routing.findViewById(R.id.deleteTextView).performClick();
        // In delete mode, long press and release on b removes it, leaving the single leg a–c.
        drag(routing, markerAt(routing, b), null);
        assertEquals(km(a.distanceToAsDouble(c)), length.getText().toString());
        routing.findViewById(R.id.insertTextView).performClick();
        Marker dragged = markerAt(routing, a);
        // In insert mode, dragging a leaves a in place and adds a new point d where the drag ends,
        // so the route becomes a–d–c; the 300 m check shows the new point is not a itself.
        drag(routing, dragged, new GeoPoint(49.2580, 19.0400));
        GeoPoint d = dragged.getPosition();
        assertTrue(d.distanceToAsDouble(a) > 300);
        assertEquals(km(a.distanceToAsDouble(d), d.distanceToAsDouble(c)), length.getText().toString());
        routing.findViewById(R.id.moveTextView).performClick();
        Marker moved = markerAt(routing, c);
        // In move mode, dragging c relocates that point to e instead of adding one.
        drag(routing, moved, new GeoPoint(49.2500, 19.0500));
        GeoPoint e = moved.getPosition();
        assertEquals(km(a.distanceToAsDouble(d), d.distanceToAsDouble(e)), length.getText().toString());

        // a named track point at the centre through TrackPointDialog
        GeoPoint f = new GeoPoint(49.2450, 19.0450);
        routing.mMapView.getController().setCenter(f);
        // A long click on the centre image opens TrackPointFragment instead of adding a plain
        // point; idling shows the dialog.
        routing.findViewById(R.id.centerImageView).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) routing.getSupportFragmentManager().findFragmentByTag("TrackPointFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.nameEditText)).setText("Chata");
        dialog.getDialog().findViewById(R.id.okButton).performClick();
        // After OK the named point sits at the map centre, so the marker is found there and its
        // actual position is taken as f.
        Marker poi = markerAt(routing, (GeoPoint) routing.mMapView.getMapCenter());
        f = poi.getPosition();
        assertEquals(km(a.distanceToAsDouble(d), d.distanceToAsDouble(e), e.distanceToAsDouble(f)), length.getText().toString());

        // objects are put on the map through SelectObjectsDialog
        routing.findViewById(R.id.poiButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The objects button only opens SelectObjectsFragment; nothing is placed here.
        assertNotNull(routing.getSupportFragmentManager().findFragmentByTag("SelectObjectsFragment"));
    }

    /** Reads the saved track points: lat, lon, ele. */
    static List<double[]> trkpts(String file) throws Exception {
        // Only trkpt elements immediately followed by an ele element match; points without
        // elevation are skipped, so the count reflects points that received a height.
        Matcher m = Pattern.compile("<trkpt lat=\"([-\\d.]+)\" lon=\"([-\\d.]+)\"[^>]*>\\s*<ele>([-\\d.]+)</ele>")
                .matcher(Files.readString(Path.of(file)));
        List<double[]> points = new ArrayList<>();
        while (m.find()) points.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))});
        return points;
    }

    /**
     * Each saved point must hold the terrain height at its saved coordinates; the 0.051 tolerance
     * is just over half the 0.1 m rounding step.
     */
    static void assertStandInElevations(String file, int points) throws Exception {
        List<double[]> saved = trkpts(file);
        assertEquals(points, saved.size());
        for (double[] p : saved) assertEquals(terrain(p[0], p[1]), p[2], 0.051);
    }

    @Test
    public void importedTrackSavedThroughGpxSelectCarriesStandInElevationsAndMapImportsIt() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        RoutingActivity routing = startRouting(map);
        copyGpx(routing, "vratna");
        // The import button starts GpxSelectActivity for a result, which the test builds from the
        // recorded intent.
        routing.findViewById(R.id.importButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(routing).getNextStartedActivityForResult();
        GpxSelectActivity select = Robolectric.buildActivity(GpxSelectActivity.class, pick.intent).setup().get();
        clickFile(select, "vratna");
        // The result is delivered against the pick intent so the routing screen matches it to its
        // import request.
        shadowOf(routing).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        TextView length = routing.findViewById(R.id.lengthTextView);
        // Import runs in the background; the length view filling marks that the track is loaded.
        waitFor(() -> length.getText().length() > 0);
        // Removes the last point, so the saved file holds the edited track, 36 points as asserted
        // below.
        shadowOf(routing).clickMenuItem(R.id.action_routing_remove_last);

        routing.findViewById(R.id.saveButton).performClick();
        ShadowActivity.IntentForResult save = shadowOf(routing).getNextStartedActivityForResult();
        GpxSelectActivity saver = Robolectric.buildActivity(GpxSelectActivity.class, save.intent).setup().get();
        // The save dialog has elevations enabled by default, which is why the saved points are
        // expected to carry heights.
        assertTrue(((CheckBox) saver.findViewById(R.id.eleCheckBox)).isChecked());
        saver.findViewById(R.id.hikeTextView).performClick();
        // The new-file menu item opens a name dialog, read here as the latest dialog shown.
        shadowOf(saver).clickMenuItem(R.id.action_new_file);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.fileEditText)).setText("vratna hike");
        name.findViewById(R.id.okButton).performClick();
        Intent chosen = shadowOf(saver).getResultIntent();
        // The space in the typed name becomes an underscore in the file name.
        String file = Utils.getAppDataFile(saver, "/TrackFiles/", "vratna_hike", "gpx");
        assertEquals(file, chosen.getStringExtra("EXTRA_FILE"));
        assertEquals("ROUTE_HIKING", chosen.getStringExtra(GpxSelectActivity.EXTRA_ROUTE_TYPE));
        assertFalse(chosen.getBooleanExtra(GpxSelectActivity.EXTRA_SAVE_AS_POIS, true));

        shadowOf(routing).receiveResult(save.intent, Activity.RESULT_OK, chosen);
        // Saving, including the elevation lookup, runs off the main thread; the routing screen
        // finishes once the file is written.
        waitFor(routing::isFinishing);
        Intent back = shadowOf(routing).getResultIntent();
        assertEquals(file, back.getStringExtra(RoutingActivity.EXTRA_GPX_FILE_NEW));
        assertStandInElevations(file, 36);
        assertTrue(Files.readString(Path.of(file)).contains("ROUTE_HIKING"));

        // Hands the routing result back to the map as the answer to the original request; the map
        // then loads the new file with its 36 track points.
        shadowOf(map).receiveResult(mRoutingRequest, Activity.RESULT_OK, back);
        waitFor(() -> map.getMapGpxManager().getGpxItem(file) != null
                && map.getMapGpxManager().getGpxItem(file).numOfTrkGeoPoints == 36);
    }

    @Test
    public void waypointsSaveFailingOnWriteCanBeRetried() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Advanced mode is switched on before the screens are built, so they read it at start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefer_advanced), true).commit();
        RoutingActivity routing = startRouting(Robolectric.buildActivity(MapActivity.class).setup().get());
        String vratna = copyGpx(routing, "vratna");
        // Inserts one waypoint before the track, so the imported file offers a way-points entry in
        // the track list.
        Files.writeString(Path.of(vratna), Files.readString(Path.of(vratna))
                .replace("<trk>", "<wpt lat=\"49.25000\" lon=\"19.03000\"><name>left</name><type>way_point_left</type></wpt><trk>"));
        routing.findViewById(R.id.importButton).performClick();
        shadowOf(routing).receiveResult(shadowOf(routing).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILE", vratna));
        waitFor(() -> routing.getSupportFragmentManager().findFragmentByTag("TrackSelectFragment") != null);
        DialogFragment tracks = (DialogFragment) routing.getSupportFragmentManager().findFragmentByTag("TrackSelectFragment");
        ((ListView) tracks.getDialog().findViewById(R.id.trackListView)).performItemClick(null, 1, 1);  // the way points entry

        routing.findViewById(R.id.saveButton).performClick();
        Intent save = shadowOf(routing).getNextStartedActivityForResult().intent;
        // The chosen path lies under vratna, which is a regular file, so the write cannot succeed
        // and the app shows its saving error.
        shadowOf(routing).receiveResult(save, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILE", vratna + "/wpt.gpx"));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(app.getString(R.string.message_gpx_saving_error)));
        // A failed save keeps the routing screen open with its points, which lets the same save
        // request be answered again with a writable path.
        assertFalse(routing.isFinishing());
        String file = Utils.getAppDataFile(routing, "/TrackFiles/", "wpt", "gpx");
        shadowOf(routing).receiveResult(save, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILE", file));
        waitFor(routing::isFinishing);
        // The retried save writes the imported waypoint with its coordinates unchanged.
        assertTrue(Files.readString(Path.of(file)).contains("<wpt lat=\"49.25000\" lon=\"19.03000\">"));
    }

    @Test
    public void trackOnMapEditedAndLeftWithBackIsSavedToTrackFiles() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        Intent imported = new Intent().putExtra("EXTRA_FILE", copyGpx(map, "diery"));
        map.findViewById(R.id.importButton).performClick();
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_OK, imported);
        // The map imports in the background; the loaded item having track points marks that the
        // import finished.
        waitFor(() -> map.getMapGpxManager().getGpxItem(imported.getStringExtra("EXTRA_FILE")).numOfTrkGeoPoints > 0);
        map.findViewById(R.id.routingButton).performClick();
        // With a track on the map, the routing button first opens TrackSelectFragment; idling
        // shows it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment tracks = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("TrackSelectFragment");
        ListView list = tracks.getDialog().findViewById(R.id.trackListView);
        // Choosing row 0 starts the routing screen on that track, in mode 0 as startedRouting
        // checks.
        list.performItemClick(null, 0, 0);
        RoutingActivity routing = startedRouting(map);
        TextView length = routing.findViewById(R.id.lengthTextView);
        waitFor(() -> length.getText().length() > 0);
        shadowOf(routing).clickMenuItem(R.id.action_routing_remove_last);

        routing.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(routing::isFinishing);
        String file = shadowOf(routing).getResultIntent().getStringExtra(RoutingActivity.EXTRA_GPX_FILE_NEW);
        // The folder prefix is derived from a dummy file path, e.g. "…/TrackFiles/x.gpx" →
        // "…/TrackFiles/", so only the generated file name is left free.
        assertTrue(file, file.startsWith(Utils.getAppDataFile(routing, "/TrackFiles/", "x", "gpx").replace("x.gpx", "")));
        assertStandInElevations(file, 24);
    }

    @Test
    public void trailPointsFromMyTrailAreEditedAndReturned() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the map type the map screen stores when it is first opened (the routing screen reads it without a default)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefer_maptype), app.getString(R.string.prefer_maptype_default)).commit();
        // The asset goes to the a_moje/gps/ folder, which the intent's folder extra points
        // MyTrailActivity at.
        copyGpx(app, "/a_moje/gps/", "stefanova");
        Intent edit = new Intent(app, MyTrailActivity.class).putExtra("EXTRA_ACTION", "ACTION_UPDATE")
                .putExtra("EXTRA_GPX_FILE", "stefanova.gpx").putExtra("EXTRA_MENU_FILE", "menu.gpx").putExtra("EXTRA_FOLDER", "a_moje");
        MyTrailActivity trail = Robolectric.buildActivity(MyTrailActivity.class, edit).setup().get();
        ViewGroup items = trail.findViewById(R.id.itemListView);
        // The item list fills in the background once the trail file is read.
        waitFor(() -> items.getChildCount() > 0);
        trail.findViewById(R.id.mapButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(trail).getNextStartedActivityForResult();
        // The trail screen opens the routing screen in track edit mode, not in sketch mode 0.
        assertEquals(RoutingActivity.MODE_EDIT_TRK, started.intent.getIntExtra(RoutingActivity.EXTRA_MODE, -1));
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // In this mode the bottom toolbar is hidden.
        assertEquals(View.INVISIBLE, routing.findViewById(R.id.toolbarBottomLayout).getVisibility());
        shadowOf(routing).clickMenuItem(R.id.action_routing_remove_last);
        // OK finishes at once, returning the edited points without a save dialog.
        shadowOf(routing).clickMenuItem(R.id.action_ok);
        assertTrue(routing.isFinishing());
        Intent back = shadowOf(routing).getResultIntent();
        // 28 track points remain after removing the last one.
        assertEquals(28, back.getParcelableArrayListExtra(RoutingActivity.EXTRA_TRK_GEO_POINTS).size());
        // The trail's points of interest pass through editing unchanged in number.
        assertEquals(started.intent.getParcelableArrayListExtra(RoutingActivity.EXTRA_TRK_POIS).size(),
                back.getParcelableArrayListExtra(RoutingActivity.EXTRA_TRK_POIS).size());
        shadowOf(trail).receiveResult(started.intent, Activity.RESULT_OK, back);
        // The trail screen rebuilds its item list from the returned points, one row per point of
        // interest.
        assertEquals(back.getParcelableArrayListExtra(RoutingActivity.EXTRA_TRK_POIS).size(), items.getChildCount());
    }
}

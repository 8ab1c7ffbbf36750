/*
 * Tests TrackingService under Robolectric, started from MapActivity's tracking button. It covers
 * the recorded GPX file and its summary values, the local broadcasts and the red map line, and
 * live sending with one forced failure. It also covers a track point with a gallery photo and the
 * service's early stops and failed writes. NavigationServiceTest imports its static helpers:
 * fixes() turns an asset GPX into Locations, simulate() delivers one and idles the main looper,
 * waitFor() polls, record() collects broadcasts and distance() sums segments. Tests start the
 * service with startTracking() before simulating fixes, and pass increasing fix numbers to
 * simulate().
 */
package com.lorlenor.trackwork.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Track recording from MapActivity's tracking button, live tracking to the stand-in, track points. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    /**
     * The Robolectric application of the running test; the helpers reach system services, assets
     * and files through it.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The trkpts of an asset GPX as GPS fixes (lat, lon, ele). */
    static List<Location> fixes(String asset) throws Exception {
        List<Location> list = new ArrayList<>();
        try (InputStream in = app().getAssets().open(asset)) {
            String gpx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Matches only a trkpt written as lat, then lon, then an ele element right after the
            // tag, with unsigned plain decimals. A trkpt in any other form, or one without ele, is
            // skipped silently.
            Matcher m = Pattern.compile("<trkpt lat=\"([\\d.]+)\" lon=\"([\\d.]+)\"><ele>([\\d.]+)").matcher(gpx);
            while (m.find()) {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(m.group(1)));
                l.setLongitude(Double.parseDouble(m.group(2)));
                l.setAltitude(Double.parseDouble(m.group(3)));
                // Every fix moves at 1.5 m/s with 5 m accuracy.
                l.setSpeed(1.5f);
                l.setAccuracy(5);
                list.add(l);
            }
        }
        return list;
    }

    /** Fix number i, 10 s after the one before, delivered to the listeners on the main looper. */
    static void simulate(Location fix, int i) {
        // The wall-clock time is the real current time, while the elapsed-realtime clock is set
        // from i. Fix i gets (i + 1) × 10 s, so i = 0 is 10 s and i = 5 is 60 s, and the same i
        // passed twice gives two fixes at the same instant.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(10_000_000_000L * (i + 1));
        // The shadow hands the fix to the registered listeners, and idle() then runs what they
        // posted to the main looper, so results are in place when this returns.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    static void idle() {
        // Runs every task already queued on the paused main looper, including local broadcasts and
        // posted view updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 s in all, and idles the looper each
        // round so work from other threads can post its results. The final assertion fails the
        // test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String get(String url) throws Exception {
        // A plain HTTP GET whose body is read as UTF-8; the live-tracking test uses it to drive
        // and query its endpoint.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static List<Intent> record(String action) {
        List<Intent> intents = new ArrayList<>();
        // The receiver stays registered for the rest of the test, so the returned list keeps
        // growing as broadcasts are delivered on the main looper.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    /**
     * Sums osmdroid distances over the segments from point 0 to point to. With to = 0 it gives 0,
     * and with to = 5 it adds the 5 segments joining the first 6 points.
     */
    static double distance(List<Location> track, int to) {
        double d = 0;
        for (int i = 1; i <= to; i++) {
            d += new GeoPoint(track.get(i)).distanceToAsDouble(new GeoPoint(track.get(i - 1)));
        }
        return d;
    }

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Clicks trackingButton, then the start dialog's button; returns the started service. */
    static ServiceController<TrackingService> startTracking(MapActivity activity, String token) {
        // The first click opens the start dialog. With a token, its text field is filled and the
        // live button clicked; without one, the plain start button is clicked.
        activity.findViewById(R.id.trackingButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (token != null) {
            ((EditText) dialog.findViewById(R.id.tokenEditText)).setText(token);
        }
        dialog.findViewById(token == null ? R.id.startButton : R.id.startLiveButton).performClick();
        // Robolectric only records the start request, so the service is built and started here
        // from that intent.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void recordsFixesIntoTrackFileBroadcastsDrawsLineAndStops() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Registered before the service starts, so every tracking broadcast lands in the list.
        List<Intent> broadcasts = record(GpxRecorder.TRACKING_ACTION);
        ServiceController<TrackingService> service = startTracking(activity, null);
        List<Location> fixes = fixes("a_terchova/gps/diery.gpx").subList(0, 6);
        for (int i = 0; i < fixes.size(); i++) {
            simulate(fixes.get(i), i);
        }

        // The track file lives under TrackFiles in the first external files dir, named by eight
        // digits, an underscore and six digits.
        File[] files = new File(app().getExternalFilesDirs(null)[0], "TrackFiles").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.gpx"));
        String gpx = read(files[0]);
        // Splitting on "<trkpt " gives one more piece than there are trkpts, hence the - 1: six
        // fixes, six trkpts.
        assertEquals(6, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("<trkpt lat=\"49.23550\" lon=\"19.07080\">"));
        // value() returns the first matching element. The ele checked below is 47.1 (672.1 - 625),
        // a climb rather than a trkpt's altitude.
        double fileDist = Double.parseDouble(value(gpx, "dist"));
        // The recorded distance is the sum of the 5 segments between the 6 fixes.
        assertEquals(distance(fixes, 5), fileDist, 0.01);
        assertEquals(672.1 - 625, Double.parseDouble(value(gpx, "ele")), 0.01);
        assertEquals(672.1, Double.parseDouble(value(gpx, "elemax")), 0.01);
        assertTrue(Double.parseDouble(value(gpx, "speedmax")) > 0);
        assertTrue(gpx.contains("<time>"));

        // One broadcast per fix. The last one carries the file's total distance, the latest
        // altitude and, as its delta, the last segment alone.
        assertEquals(6, broadcasts.size());
        Intent last = broadcasts.get(5);
        assertEquals(fileDist, last.getDoubleExtra(GpxRecorder.EXTRA_DISTANCE, 0), 0.001);
        assertEquals(672.1, last.getDoubleExtra(GpxRecorder.EXTRA_ALTITUDE, 0), 0.01);
        assertEquals(distance(fixes, 5) - distance(fixes, 4), last.getDoubleExtra(GpxRecorder.EXTRA_DELTA_DISTANCE, 0), 0.01);

        // The recorded line: a red polyline through every fix.
        MapView mapView = activity.findViewById(R.id.mapView);
        // Waits until the red polyline holds all 6 points.
        waitFor(() -> redLine(mapView) != null && redLine(mapView).getActualPoints().size() == 6);

        // A second tap on the tracking button opens the dialog with the stop button.
        activity.findViewById(R.id.trackingButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.stopButton).performClick();
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(TrackingService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric does not destroy a stopped service, so the controller does it. A seventh fix
        // after that must add no broadcast, which shows the listener is gone.
        service.destroy();
        simulate(fixes("a_terchova/gps/diery.gpx").get(6), 6);
        assertEquals(6, broadcasts.size());
    }

    @Test
    public void liveTrackingSendsEachFixOnceAndRetriesAFailedSendWithTheNextFix() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Control endpoint of the live-tracking server; the clear request empties what it has
        // stored.
        String control = "https://backend.freemap.sk/standin/";
        get(control + "live?clear=1");
        startTracking(activity, "T6live");
        List<Location> fixes = fixes("a_terchova/gps/vratna.gpx").subList(0, 4);
        // The only file in TrackFiles is this run's track.
        File track = new File(app().getExternalFilesDirs(null)[0], "TrackFiles").listFiles()[0];

        // Fix 0 is sent normally. The control request after it makes one request to the backend
        // host fail, and that failure hits the send for fix 1.
        simulate(fixes.get(0), 0);
        get(control + "fail?host=backend.freemap.sk&count=1");
        simulate(fixes.get(1), 1);
        // The listing has a header line and then one row per stored fix, so 2 lines means only fix
        // 0 arrived.
        String[] live = get(control + "live?token=T6live").split("\n");
        assertEquals(2, live.length);
        String gpx = read(track);
        // After the failed send, the file holds exactly one occurrence of lat=" followed by a
        // space.
        assertEquals(1, gpx.split("lat=\" ").length - 1);

        simulate(fixes.get(2), 2);
        simulate(fixes.get(3), 3);
        live = get(control + "live?token=T6live").split("\n");
        // Five lines after fix 3: the header plus fixes 0 to 3, each stored once and in fix order,
        // so fix 1 was sent again with a later fix.
        assertEquals(5, live.length);
        for (int i = 0; i < 4; i++) {
            String[] row = live[i + 1].split(",");
            assertEquals(fixes.get(i).getLatitude(), Double.parseDouble(row[1]), 1e-5);
            assertEquals(fixes.get(i).getLongitude(), Double.parseDouble(row[2]), 1e-5);
            // Altitude is compared to within 0.05 m and lat/lon to 1e-5 degrees. Column 5 must
            // start with the tracking URL for this token.
            assertEquals(fixes.get(i).getAltitude(), Double.parseDouble(row[4]), 0.05);
            assertTrue(row[5].startsWith("https://backend.freemap.sk/tracking/track/T6live?lat="));
        }
        gpx = read(track);
        // After the resend, no lat value starts with a space, and the file holds exactly 4 trkpts.
        assertFalse(gpx.contains("lat=\" "));
        assertEquals(4, gpx.split("<trkpt ").length - 1);
    }

    @Test
    public void trackPointWithGalleryPhotoGoesIntoNewestTrkpt() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        startTracking(activity, null);
        List<Location> fixes = fixes("a_terchova/gps/stefanova.gpx").subList(0, 3);
        for (int i = 0; i < fixes.size(); i++) {
            simulate(fixes.get(i), i);
        }

        // The menu item opens a dialog fragment, found by its tag once the looper has run.
        shadowOf(activity).clickMenuItem(R.id.action_map_trackpoint);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TrackPointFragment");
        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.nameEditText)).setText("Bridge%pin_bridge");
        view.findViewById(R.id.galleryButton).performClick();
        // The gallery button starts an ACTION_PICK on external images for a result, which the test
        // then answers itself.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri photo = Uri.parse("content://media/internal/images/media/6");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 × 30 PNG is registered for the picked URI, so the app has image bytes to read
        // and copy.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        idle();
        // OK writes the point. The photo lands in TrackFiles/Pictures, and its name and folder go
        // into the newest trkpt.
        view.findViewById(R.id.okButton).performClick();

        File dir = new File(app().getExternalFilesDirs(null)[0], "TrackFiles");
        File[] pictures = new File(dir, "Pictures").listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].length() > 0);
        String gpx = read(new File(dir, dir.list((d, n) -> n.endsWith(".gpx"))[0]));
        // Four pieces: the header and three trkpts. Piece 3 is the newest fix, and piece 2, the
        // one before it, must stay without a name.
        String[] trkpts = gpx.split("<trkpt ");
        assertEquals(4, trkpts.length);
        String newest = trkpts[3];
        // value() searches from the start of the piece, and the last piece runs on to the end of
        // the file.
        assertEquals("Bridge", value(newest, "name"));
        assertEquals("pin_bridge", value(newest, "type"));
        assertEquals(pictures[0].getName(), value(newest, "photo"));
        assertEquals(dir.getPath() + "/Pictures/", value(newest, "photo-path"));
        assertFalse(trkpts[2].contains("<name>"));
    }

    @Test
    public void stopsItselfWithoutIntentOrTrackFileAndFailsOnAFailedWrite() throws Exception {
        // A sticky restart passes no intent.
        TrackingService restarted = Robolectric.buildService(TrackingService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        restarted.onDestroy();
        // A track file inside a folder that does not exist also makes the service stop itself.
        Intent missing = new Intent(app(), TrackingService.class)
                .putExtra(TrackingService.EXTRA_GPX_FILE, new File(app().getFilesDir(), "missing/track.gpx").getPath());
        assertTrue(shadowOf(Robolectric.buildService(TrackingService.class, missing).create().startCommand(0, 1).get()).isStoppedBySelf());
        // No last known fix: nothing to record.
        new GpxRecorder(app(), 0, null, null).addCurrentLocation(null);
        // Storage full: the failed write is reported.
        Uri full = Uri.parse("content://documents/full.gpx");
        // Every byte written to this URI throws, as on a full disk, and createTrack must let the
        // IOException out.
        shadowOf(app().getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("No space left on device"); }
        });
        assertThrows(IOException.class, () -> new GpxRecorder(app()).createTrack(null, full));
    }

    /**
     * Returns the first polyline whose outline colour is exactly Color.RED, or null; the recorded
     * line is the one drawn in red.
     */
    static Polyline redLine(MapView mapView) {
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof Polyline && ((Polyline) o).getOutlinePaint().getColor() == Color.RED) {
                return (Polyline) o;
            }
        }
        return null;
    }

    static String value(String xml, String tag) {
        // The tag goes into the regex unescaped, and the content may hold no '<'. The first match
        // wins, and a missing element fails the test with the tag as its message.
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        assertTrue(tag, m.find());
        return m.group(1);
    }
}

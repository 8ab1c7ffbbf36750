/*
 * Drives navigation end to end under Robolectric. A GPX file is opened in MapActivity, and the GPS
 * button and the track-select dialog start NavigationService. The test builds that service from
 * the captured start intent and reports the text-to-speech engine ready. Simulated fixes then pass
 * through the LocationManager shadow to the GpxNavigator the service registers. The tests check
 * the spoken messages, tone types, local broadcasts, progress bar and DashboardActivity texts that
 * result. Fix parsing, fix simulation, looper idling, broadcast recording and distance sums come
 * from TrackingServiceTest, and startNavigation() must return before any fix is simulated.
 */
package com.lorlenor.trackwork.tools;

import static com.lorlenor.trackwork.tools.TrackingServiceTest.app;
import static com.lorlenor.trackwork.tools.TrackingServiceTest.distance;
import static com.lorlenor.trackwork.tools.TrackingServiceTest.fixes;
import static com.lorlenor.trackwork.tools.TrackingServiceTest.idle;
import static com.lorlenor.trackwork.tools.TrackingServiceTest.record;
import static com.lorlenor.trackwork.tools.TrackingServiceTest.simulate;
import static com.lorlenor.trackwork.tools.TrackingServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.DashboardActivity;
import com.lorlenor.trackwork.activities.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Navigation from MapActivity's GPS button, and the dashboard fed by navigation and tracking. */
@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {

    /**
     * Asset path of the region track. fixes() reads it as fixes and trackWithTurn() uses it as the
     * base file, so the simulated fixes and the navigated route share their trkpts.
     */
    static final String TRACK = "a_terchova/gps/diery.gpx";

    @Before
    public void setUp() {
        // Granted before each test, since Robolectric's shadow application treats permissions as
        // denied until they are granted, and the location code under test needs this one.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True while any registered location listener is a GpxNavigator. It is used both to wait until
     * navigation starts and to check that it has stopped.
     */
    static boolean navigatorListens() {
        for (Object l : shadowOf(locationManager()).getLocationUpdateListeners()) {
            if (l instanceof GpxNavigator) return true;
        }
        return false;
    }

    /**
     * A bare GPS fix with only latitude and longitude, unlike fixes(), which also sets altitude,
     * speed and accuracy; simulate() adds the times.
     */
    static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** The region track with a right-turn way point added at its fifth trkpt. */
    static File trackWithTurn() throws Exception {
        String gpx;
        try (InputStream in = app().getAssets().open(TRACK)) {
            gpx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // String.replace puts the way point in front of every <trk> element, so a file with
        // several tracks would get one copy of it per track.
        gpx = gpx.replace("<trk>", "<wpt lat=\"49.24050\" lon=\"19.06700\"><name>Turn</name><type>way_point</type>"
                + "<extensions><maneuver-type>7</maneuver-type></extensions></wpt><trk>");
        // Written into the app's files dir under the asset's name; Files.write truncates, so each
        // call replaces the copy from before.
        File file = new File(app().getFilesDir(), "diery.gpx");
        Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** MapActivity showing the track; gpsButton, then TrackSelectDialog's only row starts navigation. */
    static MapActivity startNavigation(File gpx) throws Exception {
        // The file path goes in as a one-element list extra, and the dialog below is asserted to
        // show exactly one row.
        Intent intent = new Intent(app(), MapActivity.class)
                .putStringArrayListExtra(MapActivity.EXTRA_GPX_FILES, new ArrayList<>(Collections.singletonList(gpx.getPath())));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        MapView mapView = activity.findViewById(R.id.mapView);
        // Polls until the map shows a polyline with all 25 trkpts, so the track has been loaded
        // before the GPS button is tapped.
        waitFor(() -> {
            for (Overlay o : mapView.getOverlays()) {
                if (o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 25) return true;
            }
            return false;
        });
        activity.findViewById(R.id.gpsButton).performClick();
        // Runs the main looper so the dialog fragment has been added before it is looked up by its
        // tag.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TrackSelectFragment");
        ListView list = dialog.requireView().findViewById(R.id.trackListView);
        assertEquals(1, list.getAdapter().getCount());
        // Clicks row 0 with no row view.
        list.performItemClick(null, 0, 0);
        // Robolectric only records startService calls, so the intent is fetched here and checked
        // to target NavigationService with the chosen file.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NavigationService.class.getName(), started.getComponent().getClassName());
        assertEquals(gpx.getPath(), started.getStringExtra(NavigationService.EXTRA_GPX_FILE));
        // Builds and runs the service by hand from that intent, with flags 0 and start id 1.
        Robolectric.buildService(NavigationService.class, started).create().startCommand(0, 1);
        // The text-to-speech engine reports it is ready, with English.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // The test fires onInit with SUCCESS itself, on the last TextToSpeech instance created,
        // which is the one the service made.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Returns only once a GpxNavigator is registered, so callers can simulate fixes straight
        // away; waitFor fails the test after about 10 s.
        waitFor(NavigationServiceTest::navigatorListens);
        return activity;
    }

    @Test
    public void navigatesWithOffRouteTurnPoiAndFinishMessagesBeepsBroadcastsAndProgress() throws Exception {
        MapActivity activity = startNavigation(trackWithTurn());
        // Registered before any fix, so the list gets every navigation broadcast in order.
        List<Intent> broadcasts = record(GpxNavigator.NAVIGATION_ACTION);
        List<Location> track = fixes(TRACK);
        // n numbers the fixes so each one is timed 10 s after the one before (see simulate).
        int n = 0;
        simulate(at(49.2400, 19.0900), n++);                   // 1.5 km away at the start
        for (int k = 0; k < track.size(); k++) {
            simulate(track.get(k), n++);
            if (k == 10) simulate(at(49.24930, 19.06320), n++); // 300 m aside
        }
        simulate(track.get(22), n++);                          // the fix after the finish ends navigation
        assertFalse(navigatorListens());

        // The messages come in the order the fixes trigger them: far from the start, back on the
        // route, the added turn, POIs as they near, off and back on around the aside fix, then the
        // finish.
        assertEquals(Arrays.asList("You are more than 500 meters from your route", "You are on your route",
                        "After 50 meters turn right", "You are approaching 2.2 Podžiar", "You are not on your route",
                        "You are on your route", "You are approaching 2.3 Horné diery", "You are approaching 2.4 Dolné diery",
                        "You are just before the finish"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        // There is one tone per message, in the same order: 92 goes with the far-start, turn and
        // not-on-route messages, and 88 with the rest.
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) tones.add(tone.type());
        assertEquals(Arrays.asList(92, 88, 92, 88, 92, 88, 88, 88, 88), tones);

        // 28 fixes were simulated: the far one, the 25 trkpts, the aside one and the closing one.
        // Only 27 broadcasts arrive, because the closing fix ends navigation without one. Index 0
        // is the far fix, trkpt k is at index k + 1 up to k = 10, and index 12 is the aside fix.
        assertEquals(27, broadcasts.size());
        assertFalse(broadcasts.get(0).getBooleanExtra(GpxNavigator.EXTRA_ROUTE_ON, true));
        // Index 9 is trkpt 8, so its distance is the sum of the first 8 segments; the total covers
        // all 24.
        Intent podziar = broadcasts.get(9);
        assertTrue(podziar.getBooleanExtra(GpxNavigator.EXTRA_ROUTE_ON, false));
        assertEquals(distance(track, 8), podziar.getDoubleExtra(GpxNavigator.EXTRA_DISTANCE, 0), 0.01);
        double total = distance(track, 24);
        assertEquals(total, podziar.getDoubleExtra(GpxNavigator.EXTRA_TOTAL_DISTANCE, 0), 0.01);
        assertEquals(95.0, podziar.getDoubleExtra(GpxNavigator.EXTRA_TOTAL_ASCENT, 0), 0.01);
        assertFalse(broadcasts.get(12).getBooleanExtra(GpxNavigator.EXTRA_ROUTE_ON, true));

        ProgressBar progress = activity.findViewById(R.id.routeProgressBar);
        // At the finish the bar is full: its max and its progress both equal the whole track
        // length cast to int.
        assertEquals((int) total, progress.getMax());
        assertEquals((int) total, progress.getProgress());
    }

    @Test
    public void beepsOnlyWhenVoiceIsOffInSettings() throws Exception {
        // With this preference value the service beeps instead of speaking. The off-start warning
        // then gives no speech and exactly one tone.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("prefer_navigation_voice", "1").commit();
        startNavigation(trackWithTurn());
        simulate(at(49.23550, 19.07200), 0);   // 90 m off the start
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(92, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void dashboardShowsRecordedTrackAndWhatRemainsToTheFinish() throws Exception {
        MapActivity activity = startNavigation(trackWithTurn());
        // Tracking runs alongside navigation, so the same fixes feed both the recorded side and
        // the remaining side of the dashboard.
        TrackingServiceTest.startTracking(activity, null);
        // The menu item only asks to start DashboardActivity; the test builds the activity from
        // the captured intent.
        shadowOf(activity).clickMenuItem(R.id.action_map_dashboard);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();

        List<Location> track = fixes(TRACK);
        // Fixes 0 to 12 are replayed, so the recorded distance covers the first 12 segments and
        // what remains is the total minus that.
        for (int k = 0; k <= 12; k++) {
            simulate(track.get(k), k);
        }
        assertEquals(String.format("%.1f km", distance(track, 12) * 0.001), text(dashboard, R.id.distanceTextView));
        // The same 95 m that the navigation test reads as total ascent is all climbed by trkpt 12,
        // which is why the remaining ascent below reads 0 m.
        assertEquals("95 m", text(dashboard, R.id.ascentTextView));
        assertEquals("720 m", text(dashboard, R.id.maxAltitudeTextView));
        assertEquals("690 m", text(dashboard, R.id.altitudeTextView));
        assertTrue(text(dashboard, R.id.finishTitleTextView).endsWith(" -> FINISH"));
        assertEquals(String.format("%.1f km", (distance(track, 24) - distance(track, 12)) * 0.001),
                text(dashboard, R.id.finishDistanceTextView));
        assertEquals("0:26", text(dashboard, R.id.finishTimeTextView));
        assertEquals("0 m", text(dashboard, R.id.finishAscentTextView));
    }

    @Test
    public void stopsItselfWithoutIntentOrReadableFileAndIgnoresFixesWithoutTrackPoints() throws Exception {
        // A sticky restart passes no intent.
        NavigationService restarted = Robolectric.buildService(NavigationService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        restarted.onDestroy();
        // A path to a file that does not exist must also make the service stop itself.
        Intent missing = new Intent(app(), NavigationService.class)
                .putExtra(NavigationService.EXTRA_GPX_FILE, new File(app().getFilesDir(), "missing.gpx").getPath());
        assertTrue(shadowOf(Robolectric.buildService(NavigationService.class, missing).create().startCommand(0, 1).get()).isStoppedBySelf());
        // A file with a way point only: the fix finds no route.
        File wpt = new File(app().getFilesDir(), "wpt.gpx");
        Files.write(wpt.toPath(), "<gpx><wpt lat=\"49.24050\" lon=\"19.06700\"><name>Turn</name></wpt></gpx>".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildService(NavigationService.class, new Intent(app(), NavigationService.class)
                .putExtra(NavigationService.EXTRA_GPX_FILE, wpt.getPath())).create().startCommand(0, 1);
        // No language availability is added here, yet SUCCESS is still reported, and the navigator
        // registers all the same.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(NavigationServiceTest::navigatorListens);
        // The test passes as long as handling this fix throws nothing; no assertion follows it.
        simulate(at(49.24050, 19.06700), 0);
    }

    /**
     * Shown text of a TextView in the dashboard, as a String.
     */
    static String text(DashboardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

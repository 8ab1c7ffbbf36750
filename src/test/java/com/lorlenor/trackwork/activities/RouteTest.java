/*
 * Sketches three points in RoutingActivity, asks for a route in its dialog and checks the GPX the
 * map gets back: route type, elevations, turn waypoints and the request sent to the routing
 * service. The request log is cleared first, so the later contains checks see only this test's
 * requests. route() passes RoutingActivity's result to the map and waits for the rebuilt route
 * layer. A second request made with BRouter as the preferred service must replace the first route
 * layer, not add another.
 */
package com.lorlenor.trackwork.activities;

import static com.lorlenor.trackwork.activities.ObjectsOnMapTest.await;
import static com.lorlenor.trackwork.activities.ObjectsOnMapTest.startMap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxProvider;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A computed route from the points sketched in RoutingActivity, with the stand-in routing. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * The \A delimiter makes the whole stream a single token; an empty body gives "".
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    // Asks for a route in RoutingActivity's route dialog and hands the result to the map; the new route GPX
    static String route(MapActivity map, Intent started, RoutingActivity routing, int buttonId, boolean elevations) throws Exception {
        // The dialog's profile checkbox controls elevations; clicking a route button makes
        // RoutingActivity finish with its result.
        routing.findViewById(R.id.routeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.profileCheckBox)).setChecked(elevations);
        dialog.findViewById(buttonId).performClick();
        assertTrue(routing.isFinishing());
        // The previous provider is kept so the assert can check that the result brought a new one.
        GpxProvider old = map.getMapGpxManager().getRouteGpxProvider();
        shadowOf(map).receiveResult(started, Activity.RESULT_OK, shadowOf(routing).getResultIntent());
        MapGpxManager manager = map.getMapGpxManager();
        GpxProvider route = manager.getRouteGpxProvider();
        assertNotSame(old, route);
        // The route file's name repeats, so only a new layer of it counts (the paused main looper keeps it until then)
        Object before = manager.getGpxItem(route.getGpxFile());
        // The layer is compared by identity with the one present before, and it must also hold
        // track points.
        await(() -> manager.getGpxItem(route.getGpxFile()) != before && manager.getGpxItem(route.getGpxFile()).numOfTrkGeoPoints > 0);
        return new String(Files.readAllBytes(Paths.get(route.getGpxFile())), StandardCharsets.UTF_8);
    }

    @Test
    public void routeFromSketch() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        MapGpxManager manager = map.getMapGpxManager();
        // Clears the request log before routing.
        fetch("https://brouter.de/standin/requests?clear=1");

        // Terchová, Chata Vrátna and Štefanová sketched, a road route with elevations (OSRM, the default service)
        map.findViewById(R.id.routingButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        RoutingActivity sketch = Robolectric.buildActivity(RoutingActivity.class, started.intent).setup().get();
        MapView sketchMap = sketch.findViewById(R.id.mapView);
        List<GeoPoint> points = new ArrayList<>();
        // Each point is centered and added through the center image. The stored value is the
        // center the map reports, which the request shows rounded to six decimals with longitude
        // first: 49.259/19.028 goes out as 19.027977,49.259067.
        for (double[] p : new double[][] {{49.259, 19.028}, {49.207, 19.053}, {49.233, 19.087}}) {
            sketchMap.getController().setCenter(new GeoPoint(p[0], p[1]));
            points.add((GeoPoint) sketchMap.getMapCenter());
            sketch.findViewById(R.id.centerImageView).performClick();
        }
        String gpx = route(map, started.intent, sketch, R.id.roadButton, true);
        assertTrue(gpx.contains("<routetype>ROUTE_ROAD</routetype>"));
        assertTrue(gpx.contains("<ele>"));
        // The turn from the Vrátna road into the Štefanová road, as GpxNavigator announces it
        assertTrue(gpx.matches("(?s).*<wpt lat=\"49.22000\" lon=\"19.04500\">\\s*<name>RIGHT</name>\\s*<type>way_point_RIGHT</type>"
                + "\\s*<cmt>Štefanová</cmt>.*<maneuver-type>7</maneuver-type>.*"));
        assertTrue(fetch("https://brouter.de/standin/requests").contains("routing.openstreetmap.de/routed-car/route/v1/driving/"
                + "19.027977,49.259067;19.052868,49.207056;19.086857,49.233068?"));
        GpxProvider route = manager.getRouteGpxProvider();
        assertTrue(route.isRouteRequest());
        // The route provider keeps the sketched centers as its way points.
        assertEquals(points.toString(), route.getRouteWayPoints().toString());
        // A polyline of over 100 points shows the service's geometry is drawn, not just three
        // straight legs.
        assertTrue(mapView.getOverlays().stream().anyMatch(o -> o instanceof Polyline && ((Polyline) o).getActualPoints().size() > 100));

        // Editing the route again sends its way points back to RoutingActivity
        map.findViewById(R.id.routingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView tracks = ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag("TrackSelectFragment"))
                .getView().findViewById(R.id.trackListView);
        // The routing entry can be the first or second row of the track list; the index is picked
        // and then asserted.
        int index = map.getString(R.string.label_routing).equals(tracks.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals(map.getString(R.string.label_routing), tracks.getAdapter().getItem(index));
        tracks.performItemClick(tracks.getAdapter().getView(index, null, tracks), index, index);
        Intent again = shadowOf(map).getNextStartedActivityForResult().intent;
        // Choosing the route entry sends its way points back to RoutingActivity unchanged.
        assertEquals(points.toString(), again.getParcelableArrayListExtra(RoutingActivity.EXTRA_TRK_GEO_POINTS).toString());

        // BRouter as the preferred service: a hiking route without elevations replaces the route layer
        PreferenceManager.getDefaultSharedPreferences(map).edit()
                .putString(map.getString(R.string.prefer_routing_service), "ROUTING_BROUTER").commit();
        gpx = route(map, again, Robolectric.buildActivity(RoutingActivity.class, again).setup().get(), R.id.hikeButton, false);
        assertTrue(gpx.contains("<routetype>ROUTE_HIKING</routetype>"));
        assertFalse(gpx.contains("<ele>"));
        assertTrue(gpx.contains("<type>way_point_"));
        assertTrue(fetch("https://brouter.de/standin/requests").contains("profile=hiking-mountain"));
        // Exactly one route-request layer remains, so the new route replaced the old one.
        assertEquals(1, manager.getLayers().stream().filter(MapGpxManager.LayerItem::isRouteRequest).count());
    }
}

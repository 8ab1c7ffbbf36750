/*
 * Tests the map's objects dialog: address search through SearchObjectsActivity, typed coordinates,
 * category picks through ObjectsActivity, POI layers loaded from services or assets, and clearing
 * them all. Robolectric does not run the child activities, so the helpers build each one from the
 * intent the map started for a result and pass its result back with receiveResult. Background
 * loading is waited out with await, which sleeps and idles the main looper in turn. POI layers are
 * looked up by index in the order they were added, so the order of picks in objectsOfView matters.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxProvider;
import com.lorlenor.trackwork.tools.GpxViewer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Objects on the map from SelectObjectsDialog (poiButton), with the stand-in answering the services. */
@RunWith(RobolectricTestRunner.class)
public class ObjectsOnMapTest {

    /**
     * Polls at most 300 times with 50 ms sleeps, about 15 seconds, then asserts once more, so a
     * timeout fails the test instead of hanging it. Idling the main looper between checks runs the
     * callbacks that background work posted.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // The map laid out on a 480x800 screen over the Vrátna valley, so its view has an area
    static MapActivity startMap() {
        // Measuring and laying out the whole window at 480x800 gives the MapView a size; the zoom
        // and center are set after that, so the view's bounding box covers a real area.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        MapView mapView = activity.findViewById(R.id.mapView);
        mapView.getController().setZoom(13.0);
        mapView.getController().setCenter(new GeoPoint(49.225, 19.06));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each call clicks poiButton, which shows the dialog anew; idling commits the fragment
     * transaction so it can be found by its tag.
     */
    static View objectsDialog(MapActivity map) {
        map.findViewById(R.id.poiButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag("SelectObjectsFragment")).getView();
    }

    /**
     * Marker titles in overlay order, so the first pin or hit added comes first.
     */
    static List<String> titles(MapActivity map) {
        return ((MapView) map.findViewById(R.id.mapView)).getOverlays().stream()
                .filter(o -> o instanceof Marker).map(o -> ((Marker) o).getTitle()).collect(Collectors.toList());
    }

    /**
     * Builds the row view from the adapter and passes the position as both the position and the
     * id.
     */
    static void click(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    // Types the address in the dialog and starts its search; the search activity once it lists or ends
    static SearchObjectsActivity search(MapActivity map, String address, ShadowActivity.IntentForResult[] started) throws Exception {
        // The started array works as an out parameter: it hands the caller the intent it needs for
        // its own receiveResult.
        View dialog = objectsDialog(map);
        ((EditText) dialog.findViewById(R.id.addressEditText)).setText(address);
        dialog.findViewById(R.id.searchButton).performClick();
        started[0] = shadowOf(map).getNextStartedActivityForResult();
        SearchObjectsActivity search = Robolectric.buildActivity(SearchObjectsActivity.class, started[0].intent).setup().get();
        ListView list = search.findViewById(R.id.listView);
        // The search either lists its hits or finishes by itself, on an empty address, no hits or
        // a service error; the wait covers both outcomes.
        await(() -> search.isFinishing() || list.getAdapter() != null);
        if (search.isFinishing()) {
            // Ended by itself: its result goes back as the host would send it
            shadowOf(map).receiveResult(started[0].intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        }
        return search;
    }

    // Picks the named rows in ObjectsActivity started from the dialog entry and hands its result back
    static void pick(MapActivity map, int entryId, String... names) {
        // Rows whose text matches none of the names stay unchecked, and names without a row are
        // ignored; OK then sends the checked set back to the map.
        objectsDialog(map).findViewById(entryId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        ObjectsActivity objects = Robolectric.buildActivity(ObjectsActivity.class, started.intent).setup().get();
        ListView list = objects.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Arrays.asList(names).contains(((TextView) row.findViewById(R.id.textView)).getText().toString())) click(list, i);
        }
        shadowOf(objects).clickMenuItem(R.id.action_ok);
        shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(objects).getResultIntent());
    }

    @Test
    public void addressSearch() throws Exception {
        MapActivity map = startMap();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];

        // Several hits are listed; the two picked come back as markers
        SearchObjectsActivity search = search(map, "Štefanová", started);
        ListView list = search.findViewById(R.id.listView);
        // Four hits are listed; checking rows 0 and 2 and pressing OK adds two markers in row
        // order.
        assertEquals(4, list.getAdapter().getCount());
        GpxViewer.TrkPoi first = (GpxViewer.TrkPoi) list.getAdapter().getItem(0);
        assertEquals("Štefanová", first.name);
        assertEquals(49.233, first.lat, 1e-6);
        assertTrue(first.cmt.startsWith("okres Žilina"));
        click(list, 0);
        click(list, 2);
        shadowOf(search).clickMenuItem(R.id.action_ok);
        assertTrue(search.isFinishing());
        shadowOf(map).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Štefanová", "Parkovisko Štefanová"), titles(map));

        // One hit returns as soon as it is checked
        search = search(map, "Zázrivá", started);
        list = search.findViewById(R.id.listView);
        // With a single hit, checking its row finishes the search at once, without OK.
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        assertTrue(search.isFinishing());
        shadowOf(map).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titles(map).contains("Zázrivá"));

        // An empty address and a search without hits end with their messages
        search = search(map, "", started);
        assertTrue(search.isFinishing());
        assertEquals(map.getString(R.string.message_no_address), ShadowToast.getTextOfLatestToast());
        search = search(map, "Xyzzy", started);
        assertTrue(search.isFinishing());
        assertEquals(map.getString(R.string.message_search_service_no_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void objectsOfView() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        MapGpxManager manager = map.getMapGpxManager();

        // Typed coordinates (decimal comma) give a pin
        View dialog = objectsDialog(map);
        ((EditText) dialog.findViewById(R.id.latEditText)).setText("49,225");
        ((EditText) dialog.findViewById(R.id.lonEditText)).setText("19.06");
        dialog.findViewById(R.id.gpsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("49.22500 19.06000"), titles(map));
        // The view's box is taken now, while the map has not moved, for the later check that OSM
        // POIs lie inside it.
        BoundingBox view = mapView.getBoundingBox();

        // FRM categories: the files InitActivity queues, brought as the host's DownloadManager would
        String dirPois = map.getExternalFilesDir(null) + map.getString(R.string.directory_pois);
        new File(dirPois).mkdirs();
        // downloadFrmPois only queues requests. The loop carries out each one by copying its URI
        // to its destination, taking the request ids as 0 up to the count minus one.
        InitActivity.downloadFrmPois(map, dirPois, map.getString(R.string.def_poi_frm));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) map.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        pick(map, R.id.poiFrmTextView, "Hotel", "Chalet");
        // Four markers are the pin plus three category objects inside the view, so subList(1, 4)
        // skips the pin at index 0.
        await(() -> titles(map).size() == 4);
        // Chata pod Chlebom lies south of the view
        assertEquals(new HashSet<>(Arrays.asList("Hotel Boboty", "Chata na Grúni", "Chata Vrátna")), new HashSet<>(titles(map).subList(1, 4)));

        // OSM POIs of the view
        pick(map, R.id.poiOsmTextView, "tourism=viewpoint", "natural=peak");
        // The layer list grows with each pick, so index 3 depends on the layers added before it.
        MapGpxManager.LayerItem osm = manager.getPoiLayers().get(3);
        assertTrue(osm instanceof GpxProvider);
        await(() -> osm.getTrkPois().size() > 0);
        List<String> names = osm.getTrkPois().stream().map(p -> p.name).collect(Collectors.toList());
        assertTrue(names.containsAll(Arrays.asList("Jánošíkove diery", "Boboty", "Stoh")));
        assertFalse(names.contains("Chleb"));
        // Every OSM POI lies inside the view box, which is why a peak outside it is missing.
        assertTrue(osm.getTrkPois().stream().allMatch(p -> view.contains(p.lat, p.lon)));
        assertTrue(titles(map).containsAll(names));

        // GeoNames articles of the view, with their links
        objectsDialog(map).findViewById(R.id.poiGeoNamesTextView).performClick();
        MapGpxManager.LayerItem geoNames = manager.getPoiLayers().get(4);
        await(() -> geoNames.getTrkPois().size() > 0);
        GpxViewer.TrkPoi valley = geoNames.getTrkPois().stream().filter(p -> p.name.equals("Vrátna dolina")).findFirst().get();
        // The first link's key is the encoded address of the article.
        assertEquals("https://en.wikipedia.org/wiki/Vr%C3%A1tna_dolina", valley.links.get(0).getKey());
        assertTrue(titles(map).contains("Vrátna dolina"));

        // TA3 and SkiTA3 from their asset files
        objectsDialog(map).findViewById(R.id.poiTa3TextView).performClick();
        await(() -> titles(map).contains("Martinské hole"));
        objectsDialog(map).findViewById(R.id.poiSkiTa3TextView).performClick();
        await(() -> titles(map).contains("Vrátna – Chleb"));
        // TA3 and SkiTA3 bring the layer count to seven.
        assertEquals(7, manager.getPoiLayers().size());

        // Clearing
        objectsDialog(map).findViewById(R.id.centerTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titles(map).isEmpty());
        assertTrue(manager.getPoiLayers().isEmpty());
    }

    @Test
    public void unselectClearsTheCheckedRowsOfAScrolledList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObjectsActivity.class).putExtra("EXTRA_OBJECTS_TYPE", "FRM");
        ObjectsActivity objects = Robolectric.buildActivity(ObjectsActivity.class, intent).setup().get();
        View root = objects.getWindow().getDecorView();
        ListView list = objects.findViewById(R.id.listView);
        // setSelection takes effect during layout, so selection and layout are done twice until
        // position 2 is the first visible row, as the next assert confirms.
        for (int i = 0; i < 2; i++) {
            list.setSelection(2);  // the first visible row is an item, the model's row 0 a category
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        assertEquals(2, list.getFirstVisiblePosition());
        // Child 0 is the on-screen view of adapter position 2, so unselect must clear the checkbox
        // of a scrolled row, not only model row 0.
        CheckBox checkBox = list.getChildAt(0).findViewById(R.id.checkBox);
        list.performItemClick(list.getChildAt(0), 2, 2);
        assertTrue(checkBox.isChecked());
        shadowOf(objects).clickMenuItem(R.id.action_unselect);
        assertFalse(checkBox.isChecked());
    }

    @Test
    public void serviceError() throws Exception {
        MapActivity map = startMap();
        // The stand-in answers the search for "error" with HTTP 500
        SearchObjectsActivity search = search(map, "error", new ShadowActivity.IntentForResult[1]);
        assertTrue(search.isFinishing());
        assertEquals(map.getString(R.string.message_search_service_error), ShadowToast.getTextOfLatestToast());

        // A failing POI service leaves a layer without POIs and says so
        ShadowToast.reset();
        // Requested before the pick so that the OSM request that follows fails.
        new URL("https://overpass-api.de/standin/fail?host=overpass-api.de&count=1").openStream().close();
        pick(map, R.id.poiOsmTextView, "natural=peak");
        // This is the only POI layer in this test, hence index 0; after the failure its POI list
        // is null rather than empty, and no markers are added.
        MapGpxManager.LayerItem osm = map.getMapGpxManager().getPoiLayers().get(0);
        await(() -> map.getString(R.string.message_search_service_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(osm.getTrkPois());
        assertTrue(titles(map).isEmpty());
    }
}

/*
 * Drives the GPX picker screen the way the map screen uses it, under Robolectric. Each run builds
 * a GpxSelectActivity from the intent that the map's import button started for a result, switches
 * the picker's mode by tapping a label, taps a file by name and checks what comes back. The import
 * result is handed to the map with receiveResult, so the map's gpx manager loads the track. The
 * same request intent is reused for the profile, share and clear-all runs. Copying, clicking and
 * waiting come from RoutingActivityTest helpers, so both test classes share one set of fixtures.
 */
package com.lorlenor.trackwork.activities;

import static com.lorlenor.trackwork.activities.RoutingActivityTest.clickFile;
import static com.lorlenor.trackwork.activities.RoutingActivityTest.copyGpx;
import static com.lorlenor.trackwork.activities.RoutingActivityTest.trkpts;
import static com.lorlenor.trackwork.activities.RoutingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GpxSelectActivityTest {

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void importWithColourProfileFiguresShareAndClearAll() throws Exception {
        // setup() runs create, start and resume, so the import button exists and can be clicked;
        // copyGpx returns each copied file's path, and the result extras are compared against
        // those paths.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        String vratna = copyGpx(map, "vratna"), stefanova = copyGpx(map, "stefanova");
        map.findViewById(R.id.importButton).performClick();
        // The same intent object is later passed to receiveResult, because the map matches a
        // result against the request it started.
        Intent request = shadowOf(map).getNextStartedActivityForResult().intent;

        // import: file and colour back to the map, the stored route type kept; turned once, one file list
        PreferenceManager.getDefaultSharedPreferences(map).edit().putString(map.getString(R.string.prefer_route_type), "ROUTE_HIKING").commit();
        // recreate() turns the screen once before the checks; the single fragment asserted next
        // shows the recreation did not add a second file list on top of the restored one.
        GpxSelectActivity select = Robolectric.buildActivity(GpxSelectActivity.class, request).setup().recreate().get();
        assertEquals(1, select.getSupportFragmentManager().getFragments().size());
        ((Spinner) select.findViewById(R.id.colorSpinner)).setSelection(3);
        clickFile(select, "vratna");
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(vratna, result.getStringExtra("EXTRA_FILE"));
        assertTrue(result.hasExtra("EXTRA_URI"));
        assertEquals(Color.BLUE, result.getIntExtra(GpxSelectActivity.EXTRA_COLOR, 0));
        // The route type is read again after the pick, to show that choosing a file left the
        // stored preference alone.
        assertEquals("ROUTE_HIKING", PreferenceManager.getDefaultSharedPreferences(map).getString(map.getString(R.string.prefer_route_type), null));
        // The map loads the file in the background, so the test polls until the manager's item
        // reports 37 track points instead of asserting at once.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, result);
        waitFor(() -> map.getMapGpxManager().getGpxItem(vratna).numOfTrkGeoPoints == 37);

        // profile: the file's figures and its elevation image
        map.findViewById(R.id.importButton).performClick();
        // The request is taken again after vratna is on the map; the clear-all check further down
        // depends on this newer intent.
        request = shadowOf(map).getNextStartedActivityForResult().intent;
        GpxSelectActivity profile = Robolectric.buildActivity(GpxSelectActivity.class, request).setup().get();
        profile.findViewById(R.id.profileTextView).performClick();
        clickFile(profile, "stefanova");
        // The elevation image is drawn asynchronously; the test treats its drawable being set as
        // the sign that the profile texts are filled.
        waitFor(() -> ((ImageView) profile.findViewById(R.id.eleImageView)).getDrawable() != null);
        // The expected figures are recomputed from the raw points: distance adds
        // GeoPoint.distanceToAsDouble metres between neighbours, ascent adds only rising steps and
        // descent only falling ones, so 100, 105, 103 m gives up 5 and down 2.
        double dist = 0, up = 0, down = 0;
        List<double[]> p = trkpts(stefanova);
        for (int i = 1; i < p.size(); i++) {
            dist += new GeoPoint(p.get(i)[0], p.get(i)[1]).distanceToAsDouble(new GeoPoint(p.get(i - 1)[0], p.get(i - 1)[1]));
            up += Math.max(0, p.get(i)[2] - p.get(i - 1)[2]);
            down += Math.max(0, p.get(i - 1)[2] - p.get(i)[2]);
        }
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profileLayout).getVisibility());
        assertTrue(text(profile, R.id.dateTextView).startsWith("6/19/23"));
        assertEquals(Utils.getFormattedKmMi(profile, "UNITS_METRIC", dist), text(profile, R.id.distTextView));
        assertEquals("0:40 h", text(profile, R.id.timeTextView)); // 09:00:00 to 09:40:11
        // Speed is kilometres over 2411/3600 ≈ 0.67 h; Locale.US fixes the decimal point.
        assertEquals(String.format(Locale.US, "\u03a6%.1f km/h", dist / 1000 / (2411 / 3600.)), text(profile, R.id.speedTextView));
        assertEquals(String.format(Locale.US, "+%.0f m", up), text(profile, R.id.ascentTextView));
        assertEquals(String.format(Locale.US, "-%.0f m", down), text(profile, R.id.descentTextView));

        // share: ShareActivity with the file
        GpxSelectActivity share = Robolectric.buildActivity(GpxSelectActivity.class, request).setup().get();
        share.findViewById(R.id.shareTextView).performClick();
        clickFile(share, "vratna");
        Intent shared = shadowOf(share).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), shared.getComponent().getClassName());
        assertEquals(vratna, shared.getStringExtra(ShareActivity.EXTRA_GPX_FILE));

        // clear all, offered now that a track is on the map
        assertTrue(request.getBooleanExtra(GpxSelectActivity.EXTRA_CLEAR_ALL, false));
        GpxSelectActivity clear = Robolectric.buildActivity(GpxSelectActivity.class, request).setup().get();
        clear.findViewById(R.id.centerTextView).performClick();
        assertTrue(shadowOf(clear).getResultIntent().getBooleanExtra(GpxSelectActivity.EXTRA_CLEAR_ALL, false));
        // Passing the clear-all result back to the map removes the imported item, so looking up
        // vratna gives null.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(clear).getResultIntent());
        assertNull(map.getMapGpxManager().getGpxItem(vratna));
    }
}

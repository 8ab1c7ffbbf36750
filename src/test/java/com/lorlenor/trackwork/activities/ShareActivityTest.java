/*
 * Robolectric test of sharing a track as an image. It imports diery through the map screen's file
 * list in share mode and opens ShareActivity. It checks the file name, total time and distance
 * figures and waits for the elevation profile. Then confirming OK writes a PNG into the media
 * store, read back through a registered output stream. Helpers come from RoutingActivityTest and
 * GpxSelectActivityTest.
 */
package com.lorlenor.trackwork.activities;

import static com.lorlenor.trackwork.activities.RoutingActivityTest.clickFile;
import static com.lorlenor.trackwork.activities.RoutingActivityTest.copyGpx;
import static com.lorlenor.trackwork.activities.RoutingActivityTest.waitFor;
import static com.lorlenor.trackwork.activities.GpxSelectActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.lorlenor.trackwork.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void trackWithFiguresAndProfileIsSavedAsPngToGallery() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        copyGpx(map, "diery");
        map.findViewById(R.id.importButton).performClick();
        GpxSelectActivity select = Robolectric.buildActivity(GpxSelectActivity.class,
                shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
        // Share mode is chosen before the file, so the file tap starts ShareActivity directly
        // rather than returning a result to the map.
        select.findViewById(R.id.shareTextView).performClick();
        clickFile(select, "diery");
        Intent intent = shadowOf(select).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The profile image is drawn in the background; the test waits until the image view has a
        // drawable.
        waitFor(() -> ((ImageView) share.findViewById(R.id.profileImageView)).getDrawable() != null);
        assertEquals("diery", text(share, R.id.fileTextView));
        assertEquals("0:58", text(share, R.id.totalTimeTextView)); // 08:00:00 to 08:58:53
        // Expected distance is recomputed from the file's points with the same GeoPoint distances,
        // summed leg by leg.
        java.util.List<double[]> p = RoutingActivityTest.trkpts(intent.getStringExtra(ShareActivity.EXTRA_GPX_FILE));
        double dist = 0;
        for (int i = 1; i < p.size(); i++) {
            dist += new GeoPoint(p.get(i)[0], p.get(i)[1]).distanceToAsDouble(new GeoPoint(p.get(i - 1)[0], p.get(i - 1)[1]));
        }
        // One decimal with " km" in the US locale, e.g. 5432 m → "5.4 km".
        assertEquals(String.format(Locale.US, "%.1f km", dist / 1000), text(share, R.id.distanceTextView));

        ShadowContentResolver resolver = shadowOf(share.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Bytes the app writes to the inserted image row are captured in png.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png); // the first insert's row
        shadowOf(share).clickMenuItem(R.id.action_ok);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        // The first insert into the media store carries the image's type and display name.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("diery", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // A PNG file starts with byte 0x89 followed by "PNG"; ISO-8859-1 maps each byte to one
        // char, so the first four bytes compare as this string.
        assertEquals("\u0089PNG", new String(png.toByteArray(), 0, 4, "ISO-8859-1"));
    }
}

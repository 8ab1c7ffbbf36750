/*
 * Runs the trail editor end to end under Robolectric. It seeds the user folder with GPX and HTML,
 * opens the main pager on the a_moje web tab, then calls the tab's editTrail, deleteTrail and
 * export methods and checks the files each one leaves behind. Each step starts an activity and
 * returns to the same pager through FileSelectActivityTest's started and back helpers, so the
 * steps depend on one another and must run in order. The page's reload count goes up by one per
 * save or delete, which ties the checks to this exact sequence. The second test checks that OK is
 * refused when the picked GPX has no track points.
 */
package com.lorlenor.trackwork.activities;

import static com.lorlenor.trackwork.activities.FileSelectActivityTest.back;
import static com.lorlenor.trackwork.activities.FileSelectActivityTest.read;
import static com.lorlenor.trackwork.activities.FileSelectActivityTest.rows;
import static com.lorlenor.trackwork.activities.FileSelectActivityTest.started;
import static com.lorlenor.trackwork.activities.FileSelectActivityTest.waitFor;
import static com.lorlenor.trackwork.activities.FileSelectActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.fragments.WebViewFragment;
import com.lorlenor.trackwork.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

/** "My trail" pages made, edited and deleted from the page bridge of the a_moje tab. */
@RunWith(RobolectricTestRunner.class)
public class MyTrailActivityTest {

    /**
     * The moje path ends with a slash, so appending "gps", "html" or "imgs" names its subfolders
     * directly.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final String moje = ctx.getExternalFilesDir(null) + "/a_moje/";

    /**
     * Registers a content URI that reads a PNG from the resources and clicks the photo button. It
     * checks that the next activity started for a result is an image pick from external media,
     * then delivers RESULT_OK with that URI as the picked image. The name only keeps each picked
     * URI distinct.
     */
    private void pickPhoto(Activity activity, View button, String name) throws Exception {
        Uri uri = Uri.parse("content://media/picked/" + name);
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new FileInputStream("src/main/res/drawable/arrow_up.png"));
        button.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals the given text;
     * views that are not groups end the recursion.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void createsEditsAndDeletesATrailFromThePage() throws Exception {
        // the user folder as the first start builds it (InitActivity, FOLDER_USER_DATA)
        new File(moje + "gps").mkdirs();
        new File(moje + "html").mkdirs();
        Utils.copyAssetDir(ctx, "a_moje/gps", moje + "gps/");
        Utils.transformXml(ctx, moje + "gps/menu.gpx", moje + "html/");
        // Adds the name Bridge to the existing point at 49.235/19.04 and appends a timed point
        // named Hut before the segment ends, so the editor has named points to list as items.
        write(Utils.getDeviceDirectory(ctx, false) + "/TrackFiles/lake_loop.gpx", FileSelectActivityTest.GPX
                .replace("<trkpt lat=\"49.23500\" lon=\"19.04000\">", "<trkpt lat=\"49.23500\" lon=\"19.04000\"><name>Bridge</name>")
                .replace("</trkseg>", "<trkpt lat=\"49.25000\" lon=\"19.06000\"><name>Hut</name><time>2024-05-01T09:00:00Z</time></trkpt></trkseg>"), 0);

        // The preference is written before the pager is built so that it applies at creation; the
        // tab is then found by its folder argument, not by its position.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(ctx.getString(R.string.prefer_main_page), 1).commit();
        MainPagerActivity pages = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment tab = null;
        // If no fragment has the a_moje folder, tab stays null and the next line throws.
        for (Fragment f : pages.getSupportFragmentManager().getFragments())
            if ("a_moje".equals(f.getArguments().getString(WebViewFragment.EXTRA_FOLDER))) tab = (WebViewFragment) f;
        WebView page = tab.getWebView();
        assertEquals("file:///" + moje + "html/menu.html", shadowOf(page).getLastLoadedUrl());

        // new trail: pick the GPX, fill in, add photos, edit the points, OK
        tab.editTrail(null, "menu.gpx");
        // Both names refer to the same activity; created stays effectively final for the lambdas
        // below, while trail is reassigned when the trail is edited later.
        MyTrailActivity trail = started(pages, MyTrailActivity.class), created = trail;
        // A null trail file means a new trail, so the editor opens the file picker straight away.
        FileSelectActivity files = started(trail, FileSelectActivity.class);
        ((ListView) files.findViewById(R.id.fileListView)).performItemClick(null, rows(files).indexOf("lake_loop"), 0);
        back(files, trail);
        // The profile image is drawn after the picked GPX loads in the background, so the title
        // and distance are checked only once it appears.
        waitFor(() -> ((ImageView) created.findViewById(R.id.profileImageView)).getDrawable() != null);
        // The title comes from the file name with the underscore turned into a space: "lake_loop"
        // becomes "lake loop".
        assertEquals("lake loop", ((EditText) trail.findViewById(R.id.titleEditText)).getText().toString());
        assertEquals("3.2 km", ((EditText) trail.findViewById(R.id.distEditText)).getText().toString());
        ((EditText) trail.findViewById(R.id.descriptionEditText)).setText("Around the lake");
        pickPhoto(trail, trail.findViewById(R.id.photoButton), "lake");
        ViewGroup items = trail.findViewById(R.id.itemListView);
        // Three item rows; row 1 gets the description and the photo, and the asserts on the saved
        // GPX look for them.
        assertEquals(3, items.getChildCount());
        View bridge = items.getChildAt(1);
        ((EditText) bridge.findViewById(R.id.itemDescriptionEditText)).setText("Old stone bridge");
        pickPhoto(trail, bridge.findViewById(R.id.itemPhotoButton), "bridge");
        waitFor(() -> ((ImageView) created.findViewById(R.id.photoImageView)).getDrawable() != null
                && ((ImageView) items.getChildAt(1).findViewById(R.id.itemPhotoImageView)).getDrawable() != null);

        // RoutingActivity opens with EXTRA_MODE 1; removing the last point and pressing OK must
        // shrink the item list from three rows to two. The photo in row 1 must survive that
        // rebuild.
        trail.findViewById(R.id.mapButton).performClick();
        RoutingActivity routing = started(trail, RoutingActivity.class);
        assertEquals(1, routing.getIntent().getIntExtra(RoutingActivity.EXTRA_MODE, 0));
        shadowOf(routing).clickMenuItem(R.id.action_routing_remove_last);
        shadowOf(routing).clickMenuItem(R.id.action_ok);
        back(routing, trail);
        assertEquals(2, items.getChildCount());
        waitFor(() -> ((ImageView) items.getChildAt(1).findViewById(R.id.itemPhotoImageView)).getDrawable() != null);

        shadowOf(trail).clickMenuItem(R.id.action_ok);
        // OK saves in the background and only then finishes the activity, so the files are read
        // after isFinishing turns true.
        waitFor(created::isFinishing);
        back(trail, pages);
        String gpx = read(new File(moje + "gps/lake_loop.gpx"));
        // Splitting on "<trkpt" gives one more part than there are occurrences, so 4 parts means 3
        // points.
        assertEquals(3, gpx.split("<trkpt").length - 1);
        assertTrue(gpx, gpx.contains("Around the lake") && gpx.contains("Old stone bridge") && gpx.contains("lake_loop_4.jpg"));
        // The image files are written asynchronously; the menu entry uses lake_loop_2.jpg as the
        // trail's photo.
        waitFor(() -> Arrays.asList(new File(moje + "imgs").list()).containsAll(Arrays.asList("lake_loop_1.jpg", "lake_loop_2.jpg", "lake_loop_4.jpg")));
        assertTrue(read(new File(moje + "gps/menu.gpx")).contains("<photo>lake_loop_2.jpg</photo>"));
        // The regenerated menu page links the trail back to the editor with the trail and menu
        // file names.
        assertTrue(read(new File(moje + "html/menu.html")).contains("Android.editTrail('lake_loop.gpx', 'menu.gpx')"));
        assertTrue(read(new File(moje + "html/lake_loop.html")).contains("Old stone bridge"));
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // edit the existing trail
        tab.editTrail("lake_loop.gpx", "menu.gpx");
        // Editing an existing trail opens the editor without the file picker; the fields fill in
        // asynchronously from the saved GPX.
        trail = started(pages, MyTrailActivity.class);
        EditText description = trail.findViewById(R.id.descriptionEditText);
        waitFor(() -> description.getText().toString().equals("Around the lake"));
        assertEquals("lake loop", ((EditText) trail.findViewById(R.id.titleEditText)).getText().toString());
        ((EditText) trail.findViewById(R.id.titleEditText)).setText("Lake round");
        shadowOf(trail).clickMenuItem(R.id.action_ok);
        waitFor(trail::isFinishing);
        back(trail, pages);
        // The trailing "<" stops the match before names such as lake_loop2; two parts mean exactly
        // one entry, so editing replaced the menu entry instead of adding a second.
        assertEquals(2, read(new File(moje + "gps/menu.gpx")).split("<gpxfile>lake_loop<").length);
        assertTrue(read(new File(moje + "html/menu.html")).contains("Lake round"));
        assertEquals(2, shadowOf(page).getReloadInvocations());

        // delete it after the confirmation; a plain waypoint of the menu and another trail's image stay
        String menu = read(new File(moje + "gps/menu.gpx")).replaceFirst("<wpt ", "<wpt lat=\"49.2\" lon=\"19.0\"><name>Spring</name></wpt><wpt ");
        write(moje + "gps/menu.gpx", menu, 0);
        write(moje + "imgs/lake_loop2_1.jpg", "jpg", 0);
        tab.deleteTrail("lake_loop.gpx", "menu.gpx");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete runs through a MyTrailActivity, which the test then returns from.
        trail = started(pages, MyTrailActivity.class);
        back(trail, pages);
        assertFalse(new File(moje + "gps/lake_loop.gpx").exists());
        assertFalse(new File(moje + "html/lake_loop.html").exists());
        assertEquals(0, new File(moje + "imgs").list((d, n) -> n.startsWith("lake_loop_")).length);
        assertTrue(new File(moje + "imgs/lake_loop2_1.jpg").exists());
        assertFalse(read(new File(moje + "gps/menu.gpx")).contains("lake_loop"));
        assertTrue(read(new File(moje + "gps/menu.gpx")).contains("<name>Spring</name>"));
        assertFalse(read(new File(moje + "html/menu.html")).contains("lake_loop"));
        assertEquals(3, shadowOf(page).getReloadInvocations());

        // the page's export() zips a_moje to the document the system picker returns
        tab.export();
        // Export asks the system to create a document; the test backs the returned URI with an
        // in-memory stream, then waits for the success message to appear anywhere in the pager's
        // content view.
        ShadowActivity.IntentForResult picker = shadowOf(pages).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri zipUri = Uri.parse("content://documents/moje.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(zipUri, zip);
        shadowOf(pages).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(zipUri));
        waitFor(() -> shows(pages.findViewById(android.R.id.content), ctx.getString(R.string.message_file_copy_success)));
        List<String> entries = FileSelectActivityTest.zipEntries(zip);
        // The zip holds the folder entry and paths relative to the parent of a_moje.
        assertTrue(entries.toString(), entries.containsAll(List.of("a_moje/", "a_moje/gps/menu.gpx", "a_moje/html/menu.html")));
    }

    @Test
    public void okWithAPickedFileWithoutTrackPointsAsksForAGpxFile() throws Exception {
        // The same GPX with its track point elements cut out by the regex, so the file parses but
        // yields no track.
        write(Utils.getDeviceDirectory(ctx, false) + "/TrackFiles/empty.gpx", FileSelectActivityTest.GPX.replaceAll("<trkpt.*</trkpt>", ""), 0);
        // The editor is started directly with create extras, without going through the page.
        Intent create = new Intent(ctx, MyTrailActivity.class).putExtra("EXTRA_ACTION", "ACTION_CREATE")
                .putExtra("EXTRA_MENU_FILE", "menu.gpx").putExtra("EXTRA_FOLDER", "a_moje");
        MyTrailActivity trail = Robolectric.buildActivity(MyTrailActivity.class, create).setup().get();
        FileSelectActivity files = started(trail, FileSelectActivity.class);
        ((ListView) files.findViewById(R.id.fileListView)).performItemClick(null, rows(files).indexOf("empty"), 0);
        back(files, trail);
        // Loading the empty file only warns with a toast; the editor stays open.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(ctx.getString(R.string.message_gpx_no_data)));
        ((EditText) trail.findViewById(R.id.titleEditText)).setText("Empty");
        // Even with a title filled in, OK is refused with the not-entered toast and the activity
        // keeps running.
        shadowOf(trail).clickMenuItem(R.id.action_ok);
        assertEquals(ctx.getString(R.string.message_gpx_not_entered), ShadowToast.getTextOfLatestToast());
        assertFalse(trail.isFinishing());
    }
}

/*
 * Tests the file manager on real files under the device directory's TrackFiles folder, driving it
 * as a user does. Rows are opened through their icons' context menus, names are typed into
 * dialogs, and results are handed between activities by hand, because Robolectric only records
 * started activities. Document Uris are faked in three ways: the content resolver shadow gets a
 * cursor with the display name, an output stream to write into, and a provider that records
 * deleteDocument calls. Background work is awaited by polling with waitFor, or held mid-write with
 * latches to test cancellation.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The file manager (FileSelectActivity, FileCopyActivity, FileSelectFragment). */
@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {

    /**
     * A minimal one-track GPX of three timed points. It is pure ASCII, so its char length equals
     * the written file's byte length, which the copy test compares.
     */
    static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\"><trk><name>T</name><trkseg>"
            + "<trkpt lat=\"49.23000\" lon=\"19.03000\"><time>2024-05-01T08:00:00Z</time></trkpt>"
            + "<trkpt lat=\"49.23500\" lon=\"19.04000\"><time>2024-05-01T08:20:00Z</time></trkpt>"
            + "<trkpt lat=\"49.24000\" lon=\"19.05000\"><time>2024-05-01T08:40:00Z</time></trkpt>"
            + "</trkseg></trk></gpx>\n";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * root ends in a slash, and test paths are built by plain concatenation onto it; it matches
     * the EXTRA_ROOT_PATH that intent() sets.
     */
    private final String root = Utils.getDeviceDirectory(ctx, false) + "/TrackFiles/";

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 50 ms, about 15 s, idling the main looper so results posted by
        // background threads get delivered. The final assert turns a timeout into a failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static File write(String path, String text, long modified) throws IOException {
        File f = new File(path);
        // Parent folders are created first so nested paths such as sub/inner.gpx can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // A modified value of 0 keeps the write time; any other value sets the modification time
        // in milliseconds for the time-sort checks.
        if (modified != 0) f.setLastModified(modified);
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static Intent intent(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class);
        // Only .gpx files are listed, under TrackFiles, in the given mode.
        intent.putExtra(FileSelectActivity.EXTRA_FILE_FILTER, new String[]{"gpx"});
        intent.putExtra(FileSelectActivity.EXTRA_ROOT_PATH, "/TrackFiles/");
        intent.putExtra(FileSelectActivity.EXTRA_MODE, mode);
        return intent;
    }

    /** Runs the activity that from started, built from the intent it sent. */
    static <T extends Activity> T started(Activity from, Class<T> cls) {
        // getNextStartedActivityForResult consumes the recorded start; if nothing was started for
        // a result, reading .intent on null throws.
        Intent sent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), sent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, sent).setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it. */
    static void back(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // from was built from the very intent to started, so its getIntent() lets the shadow match
        // the request this result answers.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The labels of the listed rows, as the adapter shows them. */
    static List<String> rows(Activity activity) {
        ListView listView = activity.findViewById(R.id.fileListView);
        ListAdapter adapter = listView.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((TextView) adapter.getView(i, null, listView).findViewById(R.id.textView)).getText().toString());
        return names;
    }

    /** Opens a row's context menu by tapping its icon, as a user does, and picks an item of it. */
    static void contextItem(Activity activity, String row, int itemId) {
        // Advances the main looper's clock by 200 ms, running tasks due within that time, before
        // the row is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView listView = activity.findViewById(R.id.fileListView);
        // Child views exist only for visible rows, so the adapter index is shifted by the first
        // visible position; a row that is not shown gives a null child and fails.
        View rowView = listView.getChildAt(rows(activity).indexOf(row) - listView.getFirstVisiblePosition());
        rowView.findViewById(R.id.imageView).performClick();
        // The context menu opens as a platform AlertDialog whose list items are MenuItems, and the
        // item with the requested id is clicked by its position.
        android.app.AlertDialog menuDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView menuList = menuDialog.getListView();
        for (int i = 0; i < menuList.getAdapter().getCount(); i++) {
            if (((MenuItem) menuList.getAdapter().getItem(i)).getItemId() == itemId) {
                menuList.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no context item " + itemId + " for " + row);
    }

    /** Types a name into the dialog_file_new dialog and presses its OK button. */
    static void enterName(String name) {
        // The dialog's root is reached through its name field, because the same layout also holds
        // the OK button.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.fileEditText).getRootView();
        ((EditText) dialog.findViewById(R.id.fileEditText)).setText(name);
        dialog.findViewById(R.id.okButton).performClick();
    }

    /** A document the system picker returns; the resolver tells its name. */
    static Uri document(String name) {
        return named(Uri.parse("content://documents/" + name), name);
    }

    /** The resolver tells the name of the document at uri. */
    static Uri named(Uri uri, String name) {
        // A one-row cursor with only DISPLAY_NAME, returned for any query on that uri.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{name}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
        return uri;
    }

    /** The documents the app asks the system's document provider to delete. */
    static List<String> deletedDocuments() {
        List<String> deleted = new ArrayList<>();
        // DocumentsContract.deleteDocument reaches this provider as a call whose method ends in
        // deleteDocument, with the document in extras under "uri", and that uri is recorded. Every
        // other operation answers empty. The list fills later, whenever the app deletes.
        ContentProvider provider = new ContentProvider() {
            @Override public Bundle call(String method, String arg, Bundle extras) {
                if (method.endsWith("deleteDocument")) deleted.add(extras.getParcelable("uri").toString());
                return null;
            }
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "documents";
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Registered under the "documents" authority, the same one document() builds its Uris
        // with.
        ShadowContentResolver.registerProviderInternal("documents", provider);
        return deleted;
    }

    static List<String> zipEntries(ByteArrayOutputStream zip) throws IOException {
        List<String> entries = new ArrayList<>();
        // Entry names are returned in archive order, read from a copy of the collected bytes.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        return entries;
    }

    @Test
    public void listsSortsAndManagesFiles() throws Exception {
        // a is nine minutes older than b, so the time sort puts b first. notes.txt is hidden by
        // the gpx filter, and sub is a folder.
        long now = System.currentTimeMillis();
        write(root + "a.gpx", GPX, now - 600_000);
        write(root + "b.gpx", GPX, now - 60_000);
        write(root + "notes.txt", "x", 0);
        write(root + "sub/inner.gpx", GPX, 0);

        Intent start = intent(FileSelectActivity.MODE_FILE_WRITE)
                .putExtra(FileSelectActivity.EXTRA_SORT, FileSelectActivity.SORT_BUTTONS + FileSelectActivity.SORT_NAME);
        // turned once: the restored list is the only one
        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class, start).setup().recreate().get();
        // After recreate only one fragment remains, so the restored list was not added a second
        // time.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // Folders come first, and files are labelled without their extension.
        assertEquals(List.of("sub", "a", "b"), rows(activity));
        activity.findViewById(R.id.timeSortButton).performClick();
        assertEquals(List.of("sub", "b", "a"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.action_new_dir);
        enterName("day trips");
        // Spaces in a new name become underscores.
        assertTrue(new File(root + "day_trips").isDirectory());
        // Still time-sorted: the new folder is the newest and leads the list.
        assertEquals(List.of("day_trips", "sub", "b", "a"), rows(activity));

        // the keyboard's done action confirms a name and closes the dialog as OK does
        contextItem(activity, "day_trips", R.id.action_rename);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.fileEditText);
        name.setText("trips");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(root + "trips").isDirectory());

        contextItem(activity, "a", R.id.action_rename);
        enterName("lake");
        // Renaming keeps the file's .gpx extension, so lake becomes lake.gpx.
        assertTrue(new File(root + "lake.gpx").isFile());
        assertFalse(new File(root + "a.gpx").exists());

        contextItem(activity, "b", R.id.action_delete);
        assertFalse(new File(root + "b.gpx").exists());
        assertEquals(List.of("sub", "trips", "lake"), rows(activity));

        contextItem(activity, "lake", R.id.action_info);
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The info dialog shows the path with the device directory replaced by "Device".
        assertEquals(root.replace(Utils.getDeviceDirectory(ctx, true), "Device") + "lake.gpx", info.getText().toString());

        // elevations from the elevation service, written into the same file
        contextItem(activity, "lake", R.id.action_elevations);
        waitFor(() -> {
            try { return read(new File(root + "lake.gpx")).contains("<ele>"); } catch (IOException e) { return false; }
        });

        // export of a folder to the zip the system picker returns
        contextItem(activity, "sub", R.id.action_export);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri zipUri = document("export.zip");
        AtomicBoolean closed = new AtomicBoolean();  // the zipper closes the archive when it is whole
        ByteArrayOutputStream zip = new ByteArrayOutputStream() {
            @Override public void close() { closed.set(true); }
        };
        // Everything the app writes to zipUri is collected in zip.
        shadowOf(ctx.getContentResolver()).registerOutputStream(zipUri, zip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(zipUri));
        // Done only when the archive is closed and the progress bar is hidden.
        waitFor(() -> closed.get() && activity.findViewById(R.id.percentageProgressBar).getVisibility() == View.GONE);
        // Entry names are relative to the listed root, and the folder itself gets an entry with a
        // trailing slash.
        assertEquals(List.of("sub/", "sub/inner.gpx"), zipEntries(zip));

        // a new file name is the result (EXTRA_FILE), with the filter's extension
        shadowOf(activity).clickMenuItem(R.id.action_new_file);
        enterName("evening ride");
        // In write mode, confirming a new file name ends the activity.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The filter supplies the .gpx extension, and the space becomes an underscore.
        assertEquals(root + "evening_ride.gpx", shadowOf(activity).getResultIntent().getStringExtra(FileSelectActivity.EXTRA_FILE));
    }

    @Test
    public void folderFromTheSystemPickerIsReturnedWithItsName() {
        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class, intent(FileSelectActivity.MODE_FOLDER_READ)).setup().get();
        activity.findViewById(R.id.globalTextView).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The folder row opens the system's tree picker.
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.intent.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Trips");
        // The name is looked up at the tree root's document Uri, so the cursor is registered there
        // rather than on the tree Uri.
        named(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Trips"), "Trips");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("Trips", shadowOf(activity).getResultIntent().getStringExtra(FileSelectActivity.EXTRA_FILE));
        assertEquals(tree, shadowOf(activity).getResultIntent().getParcelableExtra(FileSelectActivity.EXTRA_URI));
    }

    /** Chooses the target in FileCopyActivity as the app starts it, and hands its result back. */
    private void copyOrMove(ActivityController<FileSelectActivity> manager, String row, int action, boolean toDocument) {
        contextItem(manager.get(), row, action);
        FileCopyActivity picker = started(manager.get(), FileCopyActivity.class);
        // FileCopyActivity is started in copy mode to choose a target.
        assertEquals(FileSelectActivity.MODE_FILE_COPY, picker.getIntent().getIntExtra(FileSelectActivity.EXTRA_MODE, 0));
        if (toDocument) {
            // The global row opens the system picker, whose answer is the document big.gpx.
            picker.findViewById(R.id.globalTextView).performClick();
            shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(document("big.gpx")));
        } else {
            ((ListView) picker.findViewById(R.id.fileListView)).performItemClick(null, rows(picker).indexOf("sub"), 0);
            shadowOf(picker).clickMenuItem(R.id.action_ok);
        }
        back(picker, manager.get());
    }

    @Test
    public void copyKeepsAndMoveRemovesTheSourceOnlyAfterACompleteCopy() throws Exception {
        write(root + "a.gpx", GPX, 0);
        write(root + "b.gpx", GPX.replace("<name>T", "<name>B"), 0);
        new File(root + "sub").mkdirs();
        StringBuilder big = new StringBuilder(GPX);
        while (big.length() < 20_000) big.insert(GPX.indexOf("</trkseg>"), "<trkpt lat=\"49.24000\" lon=\"19.05000\"/>");
        File source = write(root + "big.gpx", big.toString(), 0);
        ActivityController<FileSelectActivity> manager =
                Robolectric.buildActivity(FileSelectActivity.class, intent(FileSelectActivity.MODE_FILE_READ)).setup();

        copyOrMove(manager, "a", R.id.action_copy, false);
        // Waits until the copy has reached the full length of the ASCII source.
        waitFor(() -> new File(root + "sub/a.gpx").length() == GPX.length());
        // A copy leaves its source in place.
        assertTrue(new File(root + "a.gpx").exists());

        copyOrMove(manager, "b", R.id.action_move, false);
        // A move removes its source once the copy is done.
        waitFor(() -> !new File(root + "b.gpx").exists());
        assertTrue(read(new File(root + "sub/b.gpx")).contains("<name>B"));

        // a move to a document (EXTRA_URI) cancelled part-way, the manager closed meanwhile, keeps its source
        CountDownLatch written = new CountDownLatch(1), closed = new CountDownLatch(1), go = new CountDownLatch(1);
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(Uri.parse("content://documents/big.gpx"), new OutputStream() {
            @Override public void write(int b) { target.write(b); }
            @Override public void write(byte[] b, int off, int len) {
                target.write(b, off, len);
                written.countDown();
                // Holds the copying thread inside its first chunk until go, keeping the move
                // part-way.
                try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            @Override public void close() { closed.countDown(); }
        });
        copyOrMove(manager, "big", R.id.action_move, true);
        // Registered while the writer is still blocked, so any later deletion is recorded.
        List<String> deleted = deletedDocuments();
        assertTrue(written.await(10, TimeUnit.SECONDS));
        // The manager is destroyed while the copy is held, which cancels the move.
        manager.pause().stop().destroy();
        go.countDown();
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        // Allows up to 1 s for a deletion of the source to show before checking that it stayed.
        for (int i = 0; i < 20 && source.exists(); i++) Thread.sleep(50);
        assertTrue(source.exists());
        assertEquals(big.toString(), read(source));
        // Only part of the source reached the target before cancellation.
        assertTrue(target.size() < source.length());
        assertEquals(List.of("content://documents/big.gpx"), deleted);  // the partial document is removed
    }

    @Test
    public void exportCancelledWithTheManagerRemovesThePartialArchive() throws Exception {
        write(root + "sub/inner.gpx", GPX, 0);
        ActivityController<FileSelectActivity> manager =
                Robolectric.buildActivity(FileSelectActivity.class, intent(FileSelectActivity.MODE_FILE_READ)).setup();
        contextItem(manager.get(), "sub", R.id.action_export);
        ShadowActivity.IntentForResult picker = shadowOf(manager.get()).getNextStartedActivityForResult();
        CountDownLatch written = new CountDownLatch(1), go = new CountDownLatch(1);
        Uri zipUri = document("part.zip");
        // The written bytes are dropped; only the first chunk's arrival and the hold matter here.
        shadowOf(ctx.getContentResolver()).registerOutputStream(zipUri, new OutputStream() {
            @Override public void write(int b) { }
            @Override public void write(byte[] b, int off, int len) {
                written.countDown();
                try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
        });
        List<String> deleted = deletedDocuments();
        shadowOf(manager.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(zipUri));
        assertTrue(written.await(10, TimeUnit.SECONDS));
        manager.pause().stop().destroy();
        go.countDown();
        // Polls up to 2 s for the provider to record the removal of the partial archive.
        for (int i = 0; i < 40 && deleted.isEmpty(); i++) Thread.sleep(50);
        assertEquals(List.of(zipUri.toString()), deleted);
    }
}

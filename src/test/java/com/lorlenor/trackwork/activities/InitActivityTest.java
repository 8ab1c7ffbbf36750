/*
 * Runs the splash activities under Robolectric and checks what their background setup leaves
 * behind: files built in external storage, POI downloads queued with DownloadManager, the version
 * stored in default preferences, and the activities started. Each test first sets a precondition,
 * such as a stored version or a file that blocks a folder. It then runs the activity with
 * runUntilFinished, which pumps the main looper while the work runs on another thread.
 * startedClasses and queuedDownloads turn Robolectric's records into plain strings for the
 * assertions. The InitActivity cases cover a first start, a start with the same version, a failed
 * first start and a failed update; the last test covers WmMainActivity.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    /** Starts the activity and runs the main looper until its background init has finished it. */
    static Activity runUntilFinished(Class<? extends Activity> cls) throws InterruptedException {
        // The loop runs at most 400 rounds of 50 ms, about 20 s. Sleeping lets the background
        // thread make progress, and idle() runs what it posted to the main looper, such as the
        // call to finish(); the loop stops as soon as the activity is finishing.
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the activity has not finished within the limit, the test fails here instead of
        // checking a half-done state.
        assertTrue(activity.isFinishing());
        return activity;
    }

    static List<String> startedClasses(Activity activity) {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop drains the record in
        // start order and a second call returns an empty list.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // The URL extra is appended so that a WebViewActivity entry also shows which page it
            // opens.
            names.add(i.getComponent().getShortClassName() + (i.hasExtra("EXTRA_URL") ? " " + i.getStringExtra("EXTRA_URL") : ""));
        }
        return names;
    }

    /** The FRM POI downloads queued, as "url -> destination". */
    static List<String> queuedDownloads(Context context) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        List<String> list = new ArrayList<>();
        // getRequest finds requests by id, so ids are probed from 0. The scan ends once it has
        // found as many as getRequestCount reports, and the 1000 cap stops it if some ids are
        // missing.
        for (long id = 0; list.size() < dm.getRequestCount() && id < 1000; id++) {
            DownloadManager.Request r = dm.getRequest(id);
            if (r != null) {
                // The URI and destination are read from the request's shadow.
                ShadowDownloadManager.ShadowRequest sr = (ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(r);
                list.add(sr.getUri() + " -> " + new File(sr.getDestination().getPath()).getPath());
            }
        }
        return list;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void firstStartBuildsPagesQueuesPoisSavesVersionAndOpensPages() throws Exception {
        // Nothing is prepared, so no version is stored and the full first-start path runs.
        Activity activity = runUntilFinished(InitActivity.class);
        File ext = activity.getExternalFilesDir(null);

        // Copied assets must be non-empty, not merely present.
        assertTrue(new File(ext, "css/style.css").length() > 0);
        assertTrue(new File(ext, "js/script.js").length() > 0);
        assertTrue(new File(ext, "maps").isDirectory());
        // each trail page, the menu page and the POI page by XSLT, with links to the page bridge
        for (String page : new String[]{"vratna", "diery", "stefanova", "menu", "pois"}) {
            assertTrue(page, new File(ext, "a_terchova/html/" + page + ".html").length() > 0);
        }
        assertTrue(read(new File(ext, "a_terchova/html/vratna.html")).contains("Android.setGpx("));
        assertTrue(read(new File(ext, "a_terchova/html/menu.html")).contains("vratna.html"));
        assertTrue(new File(ext, "a_moje/html/menu.html").length() > 0);
        // menu.xml: menu0.xml with each trail's nodes merged into its polozka
        String menuXml = read(new File(ext, "a_terchova/xml/menu.xml"));
        assertTrue(menuXml.contains("<cislo>1</cislo>") && menuXml.contains("<tagy>Cycling:road, easy</tagy>"));
        // menu.gpx: trail starts as waypoints linking to the trail pages
        String menuGpx = read(new File(ext, "a_terchova/gps/menu.gpx"));
        // The ampersand appears as &amp; because the link sits inside GPX XML; the first argument
        // prints the whole file if the check fails.
        assertTrue(menuGpx, menuGpx.contains("trail_opener.html?reg=terchova&amp;xml=vratna") && menuGpx.contains("1: Cycling"));
        assertTrue(new File(ext, "a_terchova/gps/vratna.gpx").length() > 0);

        List<String> downloads = queuedDownloads(activity);
        // A first start queues 11 POI downloads; each entry pairs a query URL with a FRM_<id>.gpx
        // file under pois.
        assertEquals(11, downloads.size());
        assertTrue(downloads.toString(), downloads.contains("https://www.freemap.sk/api/0.1/poi/list?subcategory_id=151&format=gpx -> "
                + new File(ext, "pois/FRM_151.gpx").getPath()));

        // 193 is the version saved after a successful run; the later tests store 193 or an older
        // 100 to reach the other paths.
        assertEquals(193, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.prefer_lastver), -1));
        // the newsletter opens on top of the region pages
        List<String> started = startedClasses(activity);
        assertEquals(2, started.size());
        // A first start opens news_0, while the update from 100 below opens news_193, so the
        // newsletter chosen depends on whether a version was stored.
        assertTrue(started.get(0), started.get(0).endsWith("WebViewActivity file:///android_asset/html_app/news_0.html"));
        assertTrue(started.get(1).endsWith("MainPagerActivity"));
    }

    @Test
    public void laterStartOfTheSameVersionKeepsTheData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Storing the current version marks the data as up to date; the prepared files hold a
        // marker text that would be lost if they were rebuilt or downloaded again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.prefer_lastver), 193).commit();
        File ext = context.getExternalFilesDir(null);
        File page = new File(ext, "a_terchova/html/vratna.html");
        File poi = new File(ext, "pois/FRM_151.gpx");
        page.getParentFile().mkdirs();
        poi.getParentFile().mkdirs();
        Files.write(page.toPath(), "kept".getBytes());
        Files.write(poi.toPath(), "kept".getBytes());

        Activity activity = runUntilFinished(InitActivity.class);
        assertEquals("kept", read(page));
        assertEquals("kept", read(poi));
        // No downloads and no new menu page show the build step was skipped, and only
        // MainPagerActivity opens, with no newsletter.
        assertEquals(0, queuedDownloads(activity).size());
        assertFalse(new File(ext, "a_terchova/html/menu.html").exists());
        List<String> started = startedClasses(activity);
        assertEquals(1, started.size());
        assertTrue(started.get(0).endsWith("MainPagerActivity"));
    }

    @Test
    public void failedFirstStartSavesNoVersionAndFinishes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a file where the css folder goes makes copying the assets fail
        File ext = context.getExternalFilesDir(null);
        ext.mkdirs();
        Files.write(new File(ext, "css").toPath(), "x".getBytes());

        Activity activity = runUntilFinished(InitActivity.class);
        // The failure toast starts with the connection error text. No version is saved, so a later
        // start still takes the first-start path.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith(activity.getString(R.string.message_init_error_connection)));
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.prefer_lastver), -1));
        // After a failed first start, no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedUpdateKeepsTheOldVersionAndOpensPagesWithItsNewsletter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.prefer_lastver), 100).commit();
        File ext = context.getExternalFilesDir(null);
        ext.mkdirs();
        Files.write(new File(ext, "css").toPath(), "x".getBytes());

        // The loop waits for the first started activity rather than for finishing, with the same
        // limit of about 20 s.
        Activity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The old 100 stays stored after the failed update, yet the newsletter for 193 still opens
        // before the pages.
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.prefer_lastver), -1));
        List<String> started = startedClasses(activity);
        assertEquals(2, started.size());
        assertTrue(started.get(0), started.get(0).endsWith("WebViewActivity file:///android_asset/html_app/news_193.html"));
        assertTrue(started.get(1).endsWith("MainPagerActivity"));
    }

    @Test
    public void mapSplashQueuesPoisSavesVersionAndOpensMap() throws Exception {
        // WmMainActivity goes through the same setup: it queues the same 11 downloads and saves
        // 193, but the last screen it starts is WmMapActivity.
        Activity activity = runUntilFinished(WmMainActivity.class);
        assertEquals(11, queuedDownloads(activity).size());
        assertEquals(193, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.prefer_lastver), -1));
        List<String> started = startedClasses(activity);
        assertTrue(started.toString(), started.get(started.size() - 1).endsWith("WmMapActivity"));
        // the options menu of a splash without help text, as the host prepares it, has no help item
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_help).isVisible());
    }
}

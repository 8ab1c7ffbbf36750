/*
 * Tests the tabbed screen that shows one WebViewFragment page per content folder, and the bridge
 * methods those pages call. These cover opening the map with chosen tracks, editing, deleting and
 * exporting the user's own trails, sharing, and opening web pages and the store. start() keeps the
 * ActivityController, so tests can later call newIntent and recreate on the same activity. tab()
 * selects a page and idles the main looper until the pager has attached the fragment. Results of
 * launched screens are fed back with receiveResult and matched by the intent that was started.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.fragments.WebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class MainPagerActivityTest {

    /**
     * This controller is kept so that newIntent and recreate act on the same activity that start()
     * built.
     */
    private ActivityController<MainPagerActivity> mController;

    @Before
    public void hostHasTheIntroSound() {
        // The host plays media; Robolectric's player needs to be told the sound exists
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private MainPagerActivity start() {
        // setup() runs through to a visible activity, so the tab layout and pager exist when the
        // test reads them.
        mController = Robolectric.buildActivity(MainPagerActivity.class).setup();
        return mController.get();
    }

    private static WebViewFragment tab(MainPagerActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Selecting a tab only posts the page change; idling lets the pager create the fragment
        // before it is looked up under the tag f plus the position.
        shadowOf(Looper.getMainLooper()).idle();
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    @Test
    public void tabsFollowFolderTitlesAndEachLoadsItsPage() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created is recorded, so the test can count them and check that the intro
        // player ends in the END state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainPagerActivity activity = start();
        String ext = "file:///" + activity.getExternalFilesDir(null);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Terchova", tabs.getTabAt(0).getText());
        assertEquals("My trails", tabs.getTabAt(1).getText());
        // The help menu item shows the help text view with the pager's own help string.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        TextView help = activity.findViewById(R.id.helpTextView);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(activity.getString(R.string.help_main_pager), help.getText().toString());
        assertEquals(ext + "/a_terchova/html/menu.html", shadowOf(tab(activity, 0).getWebView()).getLastLoadedUrl());
        assertEquals(ext + "/a_moje/html/menu.html", shadowOf(tab(activity, 1).getWebView()).getLastLoadedUrl());

        // a POI bubble's link opens a page of the visible tab's folder
        tab(activity, 0);
        // With tab 0 visible, EXTRA_HTML names a page that is loaded from that tab's a_terchova
        // folder.
        mController.newIntent(new Intent(activity, MainPagerActivity.class).putExtra("EXTRA_HTML", "vratna"));
        assertEquals(ext + "/a_terchova/html/vratna.html", shadowOf(tab(activity, 0).getWebView()).getLastLoadedUrl());

        // the intro sound's player is released once it has played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // also once the screen is turned
        activity = mController.recreate().get();
        mController.newIntent(new Intent(activity, MainPagerActivity.class).putExtra("EXTRA_HTML", "diery"));
        assertEquals(ext + "/a_terchova/html/diery.html", shadowOf(tab(activity, 0).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void pageChoosesTracksAndOpensTheMap() {
        MainPagerActivity activity = start();
        WebViewFragment page = tab(activity, 0);
        String gps = activity.getExternalFilesDir(null) + "/a_terchova/gps/";
        // The title's underscore becomes a space in EXTRA_TITLE. The empty addGpx adds no file, so
        // only the two named tracks are sent, each as the folder's gps path plus .gpx.
        page.setTitle("Vratna_valley");
        page.setGpx("vratna");
        page.addGpx("diery");
        page.addGpx("");
        page.setScrollName("diery");
        // openMap(null) starts MapActivity for a result, with the collected title, files and
        // scroll name.
        page.openMap(null);
        ShadowActivity.IntentForResult map = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MapActivity.class.getName(), map.intent.getComponent().getClassName());
        assertEquals("Vratna valley", map.intent.getStringExtra("EXTRA_TITLE"));
        assertEquals(Arrays.asList(gps + "vratna.gpx", gps + "diery.gpx"), map.intent.getStringArrayListExtra("EXTRA_GPX_FILES"));
        assertEquals("diery", map.intent.getStringExtra("EXTRA_SCROLL_NAME"));

        // back from the map the scroll name is cleared; the map button opens the visible page's tracks
        shadowOf(activity).receiveResult(map.intent, Activity.RESULT_OK, null);
        activity.findViewById(R.id.mapButton).performClick();
        map = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, map.intent.getStringArrayListExtra("EXTRA_GPX_FILES").size());
        assertNull(map.intent.getStringExtra("EXTRA_SCROLL_NAME"));
    }

    @Test
    public void myTrailsPageEditsDeletesAndExportsTrails() throws Exception {
        MainPagerActivity activity = start();
        WebViewFragment page = tab(activity, 1);
        // A null trail name starts creation of a new trail in a_moje; a given name starts an
        // update of that trail.
        page.editTrail(null, "menu");
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MyTrailActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("ACTION_CREATE", edit.getStringExtra("EXTRA_ACTION"));
        assertEquals("a_moje", edit.getStringExtra("EXTRA_FOLDER"));
        page.editTrail("my1", "menu");
        edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ACTION_UPDATE", edit.getStringExtra("EXTRA_ACTION"));
        assertEquals("my1", edit.getStringExtra("EXTRA_GPX_FILE"));

        // deleting asks first: "No" starts nothing, "Yes" hands the trail to MyTrailActivity
        page.deleteTrail("my1", "menu");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        page.deleteTrail("my1", "menu");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ACTION_DELETE", delete.getStringExtra("EXTRA_ACTION"));
        assertEquals("menu", delete.getStringExtra("EXTRA_MENU_FILE"));
        // the trail screens close (the fragment's results are matched in launch order)
        for (Intent trail : new Intent[]{edit, edit, delete}) {
            shadowOf(activity).receiveResult(trail, Activity.RESULT_CANCELED, null);
        }

        // export: offered once a_moje/html holds more than one page; zips a_moje into the chosen document
        File html = new File(activity.getExternalFilesDir(null), "a_moje/html");
        html.mkdirs();
        Files.write(new File(html, "menu.html").toPath(), "<html/>".getBytes());
        // With only menu.html in the folder, export is not offered; adding a second page makes
        // isExport true.
        assertFalse(page.isExport());
        Files.write(new File(html, "my1.html").toPath(), "<html/>".getBytes());
        assertTrue(page.isExport());
        // export() shows the export toast and asks for a destination with ACTION_CREATE_DOCUMENT.
        page.export();
        assertEquals(activity.getString(R.string.message_export), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        // the document the user picks, as a document provider gives it
        File zip = new File(activity.getCacheDir(), "export.zip");
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.zip");
        // Writes to the picked content URI go to a file in the cache folder, so the archive can be
        // opened afterwards.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(doc, () -> {
            try {
                return new FileOutputStream(zip);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // Zipping runs off the main thread, so the test polls up to 100 rounds of 50 ms, about 5
        // s, for the success toast before it reads the archive.
        for (int i = 0; i < 100 && !activity.getString(R.string.message_file_copy_success).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        try (ZipFile z = new ZipFile(zip)) {
            // The entry name must end with html/my1.html, so the html folder of a_moje is kept
            // inside the archive.
            assertTrue(z.stream().anyMatch(e -> e.getName().endsWith("html/my1.html")));
        }
    }

    @Test
    public void pageSharesOpensPagesAndStoreAndTellsVersion() {
        MainPagerActivity activity = start();
        WebViewFragment page = tab(activity, 0);
        // The page reads the app's version name and its language through the bridge.
        assertEquals("1.9.3", page.getVersionName());
        assertEquals("en", page.getAppLanguage());

        page.share("Vratna trail");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // share wraps an ACTION_SEND carrying the text in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Vratna trail", send.getStringExtra(Intent.EXTRA_TEXT));

        page.webViewActivity("Weather", "https://www.freemap.sk/");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.freemap.sk/", web.getStringExtra("EXTRA_URL"));

        page.googlePlay("com.lorlenor.terchovacyklo");
        // googlePlay opens a market URI built from the given package id.
        assertEquals(Uri.parse("market://details?id=com.lorlenor.terchovacyklo"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(activity.isFinishing());
        // no store app: a toast and the page's activity closes
        shadowOf(activity.getApplication()).checkActivities(true);
        page.googlePlay("com.lorlenor.terchovacyklo");
        assertEquals(activity.getString(R.string.message_google_play_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests of the web view screen. One checks that the intent's title and address are
 * shown and that recreating the screen keeps a single web view fragment. The other feeds a
 * download to the web view's download listener, waits for the map file to be stored under the
 * app's external maps folder, and confirms the dialog. The stored path then becomes the chosen map
 * file and the screen finishes.
 */
package com.lorlenor.trackwork.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsTheUrlOfItsIntent() {
        // as the page bridge's webViewActivity sends it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("EXTRA_TITLE", "Weather").putExtra("EXTRA_URL", "https://www.freemap.sk/");
        // turned once: one page, the one the activity holds
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().recreate().get();
        // After recreate the restored fragment is reused, not added a second time.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(activity.getSupportFragmentManager().findFragmentById(R.id.fragment), activity.getWebViewFragment());
        assertEquals("Weather", activity.getSupportActionBar().getTitle());
        // The web view loaded the address from the intent's EXTRA_URL.
        assertEquals("https://www.freemap.sk/", shadowOf(activity.getWebViewFragment().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void mapDownloadThatThePageStartsIsStoredAndChosen() throws Exception {
        // the host's notification sound, which the finished download plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // as SelectMapWebFragment sends it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("EXTRA_URL", "https://www.openandromaps.org/en/downloads")
                .putExtra("EXTRA_DOWNLOAD_ACTION", "ACTION_DOWNLOAD_MAP").putExtra("EXTRA_DOWNLOAD_I_STORAGE", 0);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.getWebViewFragment().getWebView();
        // Simulates the page starting a download; the stored file keeps the last segment of the
        // download address as its name, and -1 marks an unknown length.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://maps-data.example/maps/mala_fatra_topo.mbtiles",
                "agent", null, "application/octet-stream", -1);
        // Starting a download in map-download mode creates the fragment's map downloader.
        assertNotNull(activity.getWebViewFragment().getMapDownloader());
        // Polls up to 200 times at 50 ms (about 10 s); the dialog appearing marks the finished
        // download.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File map = new File(activity.getExternalFilesDir(null), "maps/mala_fatra_topo.mbtiles");
        assertTrue(map.length() > 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button makes the downloaded file the current map.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen map is stored as the file's path in the map file preference.
        assertEquals(map.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.prefer_mapfile), null));
        assertTrue(activity.isFinishing());
    }
}

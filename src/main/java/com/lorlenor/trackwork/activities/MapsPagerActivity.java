/*
 * Hosts the map choice screen as tabs in a ViewPager2, with one fragment each for stored offline
 * maps, raster and vector downloads, map websites and online map types, each tab shown only when
 * its resource list or preference allows it. The static downLoad starts a MapDownloader, or
 * returns one that is already running, and attaches a FileDownloaderListener that shows progress
 * and, on success, stores the downloaded file as the current offline map. processResult receives a
 * chosen file and writes it to preferences either as the base map or as a toggled overlay, then
 * finishes with RESULT_OK. Back navigation and destruction check for a running download, asking
 * the user first or cancelling it.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.fragments.DownloadMapFragment;
import com.lorlenor.trackwork.fragments.FileSelectFragment;
import com.lorlenor.trackwork.fragments.SelectMapWebFragment;
import com.lorlenor.trackwork.fragments.SelectOfflineFragment;
import com.lorlenor.trackwork.fragments.SelectOnlineFragment;
import com.lorlenor.trackwork.tools.FileDownloader;
import com.lorlenor.trackwork.tools.MapDownloader;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapsPagerActivity extends ActivityBase
        implements FileSelectFragment.Listener {

    /**
     * Built once in onCreate and read by the pager adapter and getRunningMapDownloader; tab
     * positions index both this list and the tab titles, so the two are filled in step.
     */
    private List<Fragment> mFragments;


    /**
     * Receives download callbacks and writes progress into views looked up in the given activity;
     * it works with any activity, skipping each view that activity lacks.
     */
    public static class FileDownloaderListener implements FileDownloader.Listener {
        private Activity mActivity;
        private String mMapFile;
        private TextView mPercentTextView;
        private TextView mProgressTextView;
        private ProgressBar mProgressBar;
        private ProgressBar mPercentageProgressBar;
        private TextView mStatusTextView;


        public FileDownloaderListener(Activity activity, String mapFile) {
            mActivity = activity;
            mMapFile = mapFile;

            // findViewById returns null for ids missing from the current layout, which is why
            // every view use below is null-checked.
            mPercentageProgressBar = mActivity.findViewById(R.id.percentageProgressBar);
            mPercentTextView = mActivity.findViewById(R.id.percentTextView);
            mProgressTextView = mActivity.findViewById(R.id.progressTextView);
            mStatusTextView = mActivity.findViewById(R.id.statusTextView);

            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
        }


        @Override
        public void updateProgress(int max, int progress) {
            if (mPercentageProgressBar != null) {
                if (mProgressBar != null) mProgressBar.setVisibility(ProgressBar.GONE);
                mPercentageProgressBar.setVisibility(ProgressBar.VISIBLE);
                mPercentageProgressBar.setMax(max);
                mPercentageProgressBar.setProgress(progress);
            }
            if (mPercentTextView != null) {
                // With max 200 and progress 50 the text reads "25 %" and the counter below
                // "50/200".
                float percent = (float) progress / max * 100f;
                mPercentTextView.setText(String.format(Locale.getDefault(), "%.0f %%", percent));
            }
            if (mProgressTextView != null) {
                mProgressTextView.setText(String.format(Locale.getDefault(), "%d/%d", progress, max));
            }
        }


        @Override
        public void onSuccess(String message) {
            if (mProgressBar != null) mProgressBar.setVisibility(ProgressBar.GONE);
            if (mStatusTextView != null) mStatusTextView.setText(message);

            // Check if activity is finishing in the meantime
            if (mActivity.isFinishing()) return;

            // Pressing OK decides what the download means: an image just closes the activity,
            // while a map becomes the stored offline map before closing.
            new AlertDialog.Builder(mActivity)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(Utils.extractFilenameWithExt(mMapFile))
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                if (mMapFile.endsWith(".jpg")) {
                    mActivity.finish();
                    return;
                }
                // A zip download is replaced by the path Utils.getLastModifiedFileOrDir returns
                // for its folder with the ".map" suffix, so that path is what gets stored.
                if (mMapFile.endsWith(".zip")) {
                    File lastDir = Utils.getLastModifiedFileOrDir(new File(mMapFile).getParentFile(), ".map");
                    mMapFile = lastDir.getPath();
                }

                String mapFilePrefKey = mActivity.getResources().getString(R.string.prefer_mapfile);
                String mapTypePrefKey = mActivity.getResources().getString(R.string.prefer_maptype);
                // Stores the file as the current offline map and clears nothing else; the map
                // activity reads these keys when it builds its view.
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit()
                        .putString(mapTypePrefKey, "OFFLINE_MAP")
                        .putString(mapFilePrefKey, mMapFile)
                        .apply();
                mActivity.finish();
            }).show();
        }


        @Override
        public void onBackgroundSuccess() { }

        @Override
        public void onError(String message) {
            if (mProgressBar != null) mProgressBar.setVisibility(ProgressBar.GONE);

            // Whatever the error, closing the dialog also closes the activity.
            new AlertDialog.Builder(mActivity)
                    .setIcon(R.drawable.ic_alert)
                    .setTitle(Utils.extractFilenameWithExt(mMapFile))
                    .setMessage(message)
                    .setPositiveButton(R.string.button_close, (dialog, which) -> mActivity.finish())
                    .show();
        }
    }


    /**
     * Start downloading map file
     *
     * @param context Context of activity to call from
     * @param url Url to map
     * @param extStorageIndex External storage index for maps directory
     * @return Map downloader
     */
    public static MapDownloader downLoad(Activity context, String url, int extStorageIndex) {
        // Check if there is already a running map downloader
        MapDownloader mapDownloader = null;
        // Reuses a download already running in this activity or in the web view's fragment, so a
        // second request does not start a parallel download.
        if (context instanceof MapsPagerActivity) {
            mapDownloader = ((MapsPagerActivity) context).getRunningMapDownloader();
        } else if (context instanceof WebViewActivity) {
            mapDownloader = ((WebViewActivity) context).getWebViewFragment().getMapDownloader();
            // A finished downloader held by the web view fragment is treated as absent, so a new
            // download can start.
            if (mapDownloader != null && !mapDownloader.isRunning()) mapDownloader = null;
        }
        if (mapDownloader != null) return mapDownloader;

        File[] directories = context.getExternalFilesDirs(null);

        // Create directory if it doesn't exist
        File mapsDir = new File(directories[extStorageIndex] + context.getResources().getString(R.string.directory_maps));
        if (!mapsDir.exists()) mapsDir.mkdirs();

        String mapFileName = Utils.getFileNameFromUrl(url);
        String mapFile = mapsDir + "/" + mapFileName;

        // Make sure file is deleted before starting download
        File file = new File(mapFile);
        // Any earlier file with the same name is removed, so the download starts from an empty
        // file.
        file.delete();

        mapDownloader = new MapDownloader(context,
                new FileDownloaderListener(context, mapFile), url, mapFile);
        mapDownloader.execute(null);

        // Set preference, so fragment SelectOfflineFragment is listed in tab pager
        String preferDownloadRead = context.getResources().getString(R.string.prefer_download_is_read);
        // Marks that a map has been downloaded, which makes onCreate add the offline map tab the
        // next time it runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(preferDownloadRead, true).apply();

        Log.d("Download", "Download started: " + mapFile);
        // The toast shows at most the first 30 characters of the URL followed by "...", e.g. a
        // 50-character URL is cut to 30, a 10-character one is shown whole.
        Utils.toastPositive(context,
                context.getResources().getString(R.string.message_download_started)
                        + "\n" + url.substring(0, Math.min(30, url.length())) + "...");

        return mapDownloader;
    }


    /**
     * Show dialog to confirm cancel downloading
     *
     * @param context Context of activity to call from
     */
    public static void showCancelDialog(Activity context) {
        // Continue only closes the dialog; stop finishes the activity, whose onDestroy then
        // cancels a download still running there.
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.label_download_map)
                .setMessage(R.string.message_download_progress_cancel)
                .setPositiveButton(R.string.button_continue, (dialog, which) -> { })
                .setNegativeButton(R.string.button_stop, (dialog, which) -> context.finish())
                .show();
    }


    /**
     * Checks both raster and vector download tabs, since both are DownloadMapFragment instances,
     * and returns the first downloader still running, or null.
     */
    public MapDownloader getRunningMapDownloader() {
        for (Fragment fragment : mFragments) {
            if (fragment instanceof DownloadMapFragment) {
                MapDownloader mapDownloader = ((DownloadMapFragment) fragment).getMapDownloader();
                if (mapDownloader != null && mapDownloader.isRunning()) return mapDownloader;
            }
        }
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_pager);

        getSupportActionBar().setTitle(R.string.label_maps);
        mHelpTextView.setText(R.string.help_download_map);

        mFragments = new ArrayList<>();
        List<String> tabTitles = new ArrayList<>();
        String[] tabTexts = getResources().getStringArray(R.array.map_pager_texts);

        // User downloaded or imported map file?
        String preferDownloadRead = getResources().getString(R.string.prefer_download_is_read);
        boolean preferDownloadDflt = getResources().getBoolean(R.bool.prefer_download_is_read_default);
        // The offline map tab appears only after a map was downloaded or imported; until then the
        // help text is shown instead.
        if (mSharedPrefs.getBoolean(preferDownloadRead, preferDownloadDflt)) {
            mFragments.add(new SelectOfflineFragment());
            // Each entry of map_pager_texts holds the tab title before its first ";", with entries
            // 0 to 4 bound to the offline, raster, vector, web and online tabs.
            tabTitles.add(tabTexts[0].split(";")[0]);
        } else {
            mHelpTextView.setVisibility(View.VISIBLE);
        }

        // Add downloadable raster map fragment if map names are available
        if (getResources().getStringArray(R.array.download_map_names).length > 0) {
            mFragments.add(new DownloadMapFragment());
            tabTitles.add(tabTexts[1].split(";")[0]);
        }

        // Add downloadable vector map fragment if map names are available
        if (getResources().getStringArray(R.array.download_vector_map_names).length > 0) {
            // The vector tab uses the same fragment class as the raster one and differs only in
            // this argument.
            Bundle arguments = new Bundle();
            arguments.putBoolean("EXTRA_VECTOR", true);
            Fragment fragment = new DownloadMapFragment();
            fragment.setArguments(arguments);
            mFragments.add(fragment);
            tabTitles.add(tabTexts[2].split(";")[0]);
        }

        // Add map web fragment if map webs are available
        if (getResources().getStringArray(R.array.download_map_webs).length > 0) {
            mFragments.add(new SelectMapWebFragment());
            tabTitles.add(tabTexts[3].split(";")[0]);
        }

        // Add select online fragment if online map types are available
        if (getResources().getStringArray(R.array.online_maptypes).length > 0) {
            mFragments.add(new SelectOnlineFragment());
            tabTitles.add(tabTexts[4].split(";")[0]);
        }

        // View pager for multiple map selection fragments
        ViewPager2 pager = findViewById(R.id.viewPager);
        // The adapter hands out the fragments already in mFragments, so the list must be complete
        // before this line.
        FragmentStateAdapter pagerAdapter = new ViewPageAdapter(this);
        pager.setAdapter(pagerAdapter);

        // Tab layout to select between pages
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        // Titles are looked up by position in the list built alongside mFragments,
                        // so each tab title matches its page.
                        tab.setText(tabTitles.get(position));
                    }
                }
        );
        tabLayoutMediator.attach();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Remove ok button from menu options
        MenuItem menuItemOk = menu.findItem(R.id.action_ok);
        // Selection here happens by tapping an entry, so the OK action is hidden.
        menuItemOk.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The toolbar home button behaves like back: with a running download the user is asked
        // first.
        if (itemId == android.R.id.home) {
            // Warn to cancel downloads if running
            if (getRunningMapDownloader() != null)
                showCancelDialog(this);
            else
                finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void processResult(String result, Uri uri) {
        // Layer activated?
        if (result.contains("layer")) {
            // Missing preferences read as empty strings, so the comparisons below never meet a
            // null.
            String currentMapType = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptype), "");
            String currentMapFile = mSharedPrefs.getString(getResources().getString(R.string.prefer_mapfile), "");
            String currentMapOverlay = mSharedPrefs.getString(getResources().getString(R.string.prefer_mapfile_overlay), "");
            // A layer cannot be laid over a Mapsforge file, so the request is refused with a toast
            // while the activity still finishes below.
            if (currentMapType.equals("OFFLINE_MAP") && currentMapFile.endsWith(MapViewHelper.SUFFIX_MAPSFORGE)) {
                // Selected layer button not applicable
                Utils.toastNegative(this, getResources().getString(R.string.message_layer_not_applicable), null);
            } else {
                // Choosing the overlay already active switches it off by clearing both overlay
                // keys; any other choice makes it the active offline overlay.
                if (currentMapOverlay.equals(result)) {
                    // Deactivate overlay if it is already active
                    mSharedPrefs
                            .edit()
                            .putString(getResources().getString(R.string.prefer_maptype_overlay), null)
                            .putString(getResources().getString(R.string.prefer_mapfile_overlay), null)
                            .apply();
                } else {
                    // Activate selected overlay
                    mSharedPrefs
                            .edit()
                            .putString(getResources().getString(R.string.prefer_maptype_overlay), "OFFLINE_MAP")
                            .putString(getResources().getString(R.string.prefer_mapfile_overlay), result)
                            .apply();
                }
            }
        } else {
            // Save selected map in preferences
            mSharedPrefs
                    .edit()
                    .putString(getResources().getString(R.string.prefer_maptype), "OFFLINE_MAP")
                    .putString(getResources().getString(R.string.prefer_mapfile), result)
                    .putString(getResources().getString(R.string.prefer_maptype_overlay), null)
                    .putString(getResources().getString(R.string.prefer_mapfile_overlay), null)
                    .apply();
        }

        // Set result and return
        setResult(Activity.RESULT_OK, getIntent());
        // Every outcome, including a refused layer, returns RESULT_OK with the starting intent.
        finish();
    }


    @Override
    public void onBackPressed() {
        // When closeHelp() reports true, the back press ends there.
        if (closeHelp()) return;

        // Warn to cancel downloads if running
        if (getRunningMapDownloader() != null)
            showCancelDialog(this);
        else
            super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the downloader getRunningMapDownloader finds is cancelled when the activity is
        // destroyed.
        MapDownloader mapDownloader = getRunningMapDownloader();
        if (mapDownloader != null)
            mapDownloader.cancel();
    }


    /**
     * Serves the prebuilt fragments by position instead of creating new ones, so page count and
     * order follow mFragments.
     */
    class ViewPageAdapter extends FragmentStateAdapter {

        public ViewPageAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getItemCount() {
            return mFragments.size();
        }
    }
}

package com.lorlenor.trackwork.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.MyTrailActivity;
import com.lorlenor.trackwork.activities.WebViewActivity;
import com.lorlenor.trackwork.tools.FileDownloader;
import com.lorlenor.trackwork.tools.FileZipper;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * HTML fragment base parent of other HTML fragments.
 */
public class WebViewFragmentBase extends FragmentBase {

    public static final String EXTRA_FOLDER_TYPE = "EXTRA_FOLDER_TYPE";
    public static final String EXTRA_FOLDER = "EXTRA_FOLDER";

    /**
     * Trail editing and deletion use request code 1000; onActivityResult then reloads the page.
     */
    private static final int REQUEST_MAP = 1;
    private static final int REQUEST_EXPORT_FILE = 2;

    private List<String> mGpxFiles;
    private String mTitle;
    private String mScrollName;

    protected String mFolderType;
    protected String mFolder;

    private AsyncProcess<Void, Integer, Exception> mFileTask;

    /**
     * Gets gpx file path.
     * @param gpxName gpx name without extension
     * @return path including gpx extension.
     */
    private String getGpxPath(String gpxName) {
        // Example: mFolder "walks" and gpxName "loop" give "<external files
        // dir>/walks/gps/loop.gpx".
        return getActivity().getExternalFilesDir(null) + "/" + mFolder + "/gps/" + gpxName + ".gpx";
    }

    /**
     * openMap casts mGpxFiles to ArrayList, so it must stay an ArrayList.
     */
    public WebViewFragmentBase() {
        super();
        mGpxFiles = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and leave all state unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_MAP) {
                // After returning from the map, the scroll name is cleared. The next openMap(null)
                // then passes null unless script sets a new one.
                mScrollName = null;

            } else if (requestCode == REQUEST_EXPORT_FILE) {

                String sourceFile = Utils.getDeviceDirectory(getActivity(), false) + "/a_moje/";
                Uri destinationFile = data.getData();
                // This zips the a_moje folder into the document the user picked. Progress and the
                // outcome are reported through ExportListener.
                mFileTask = new FileZipper(getActivity(), new ExportListener(getActivity(), sourceFile, false), sourceFile, null, destinationFile);

                // Zip files in background thread
                mFileTask.execute(null);
            } else if (requestCode == 1000) {
                // The trail and menu pages were rewritten: show them anew
                ((WebView) getView()).reload();
            }
        }
    }

    /**
     * Gets application version name.
     * @return application version name
     */
    @JavascriptInterface
    public String getVersionName() {
        try {
            // Methods marked @JavascriptInterface are called by page script on a WebView
            // background thread, not on the UI thread. An empty string is returned when package
            // info cannot be found.
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Gets application language to be used in internal HTML files.
     * @return application language
     */
    @JavascriptInterface
    public String getAppLanguage() {
        return getActivity().getResources().getString(R.string.app_lang);
    }

    /**
     * Sets map title.
     * @param title title with underscores standing for spaces
     */
    @JavascriptInterface
    public void setTitle(String title) {
        // Example: "My_Trail" becomes "My Trail".
        mTitle = title.replace("_", " ");
    }

    /**
     * Clears gpx files and sets first gpx file to be displayed on the map.
     * @param filename first gpx name without extension
     */
    @JavascriptInterface
    public void setGpx(String filename) {
        // This starts a new list. The scroll name becomes "*" unless setScrollName is called
        // afterwards.
        mGpxFiles.clear();
        addGpx(filename);
        mScrollName = "*";
    }

    /**
     * Adds gpx file to be displayed on the map.
     * @param filename gpx name without extension
     */
    @JavascriptInterface
    public void addGpx(String filename) {
        // Empty names are skipped, so setGpx("") leaves the list empty.
        if (!filename.isEmpty()) {
            mGpxFiles.add(getGpxPath(filename));
        }
    }

    /**
     * Sets file name to be displayed in the scroll view when map opened.
     * @param scrollName file name to scroll to
     */
    @JavascriptInterface
    public void setScrollName(String scrollName) {
        mScrollName = scrollName;
    }

    /**
     * Open map
     */
    @JavascriptInterface
    public void openMap(String scrollName) {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("EXTRA_TITLE", mTitle);
        intent.putStringArrayListExtra("EXTRA_GPX_FILES", (ArrayList<String>) mGpxFiles);
        // A non-null argument takes precedence over the stored scroll name.
        intent.putExtra("EXTRA_SCROLL_NAME", scrollName == null ? mScrollName : scrollName);
        startActivityForResult(intent, REQUEST_MAP);
    }

    /**
     * Open "My Trail" editor activity.
     * @param filename gpx filename, set null to create new trail
     * @param menuFile menu file
     */
    @JavascriptInterface
    public void editTrail(String filename, String menuFile) {
        Intent intent = new Intent(getActivity(), MyTrailActivity.class);
        // A null filename selects creation; any other value selects an update of that file.
        intent.putExtra("EXTRA_ACTION", filename == null ? "ACTION_CREATE" : "ACTION_UPDATE");
        intent.putExtra("EXTRA_GPX_FILE", filename);
        intent.putExtra("EXTRA_MENU_FILE", menuFile);
        intent.putExtra(EXTRA_FOLDER, mFolder);
        startActivityForResult(intent, 1000);
    }

    /**
     * Delete trail after confirmation.
     * @param file gpx filename
     * @param menuFile menu file
     */
    @JavascriptInterface
    public void deleteTrail(String file, String menuFile) {

        // The delete request is sent only after the user confirms. Choosing "No" just closes the
        // dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(file + " " + getActivity().getResources().getString(R.string.message_trail_delete))
                .setPositiveButton(R.string.button_yes, (DialogInterface dialog, int which) -> {

                    Intent intent = new Intent(getActivity(), MyTrailActivity.class);
                    intent.putExtra("EXTRA_ACTION", "ACTION_DELETE");
                    intent.putExtra("EXTRA_GPX_FILE", file);
                    intent.putExtra("EXTRA_MENU_FILE", menuFile);
                    intent.putExtra(EXTRA_FOLDER, mFolder);
                    startActivityForResult(intent, 1000);
                })
                .setNegativeButton(R.string.button_no, (DialogInterface dialog, int which) -> {
                })
                .show();
    }

    /**
     * Exports internal files.
     */
    @JavascriptInterface
    public void export() {

        Utils.toastNegative(getActivity(), R.string.message_export, null);

        // The user picks the zip destination. The chosen URI arrives in onActivityResult under
        // REQUEST_EXPORT_FILE.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        startActivityForResult(intent, REQUEST_EXPORT_FILE);
    }

    /**
     * Shares text
     * @param text text to share
     */
    @JavascriptInterface
    public void share(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Open Android Google Play store.
     * @param packageName package name
     */
    @JavascriptInterface
    public void googlePlay(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Utils.toastNegative(getActivity(), R.string.message_google_play_error, e);
            // When no app can open the store link, a toast is shown and the hosting activity is
            // finished.
            finish();
        }
    }

    /**
     * Open web view.
     * @param title title of the web view
     * @param webAddress web address to load
     */
    @JavascriptInterface
    public void webViewActivity(String title, String webAddress) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_URL", webAddress);
        startActivity(intent);
    }

    @JavascriptInterface
    public boolean isExport() {
        // Directory containing initial or exported files
        File exportFolder = new File(Utils.getDeviceDirectory(getActivity(), false) + "/a_moje/html");
        String[] files = exportFolder.list();
        // Export counts as present only when the folder holds more than one entry. A missing
        // folder makes list() return null, which gives false.
        return files != null && files.length > 1;
    }

    @JavascriptInterface
    public void finish() {
        getActivity().finish();
    }

    /**
     * Export listener.
     */
    private class ExportListener implements FileDownloader.Listener {

        protected Activity mActivity;
        protected String mSourceFile;
        protected ProgressBar mPercentageProgressBar;

        public ExportListener(Activity activity, String sourceFile, boolean delete) {
            mActivity = activity;
            mSourceFile = sourceFile;
            // The progress bar is looked up in the activity and may be absent, so every callback
            // checks for null.
            mPercentageProgressBar = activity.findViewById(R.id.percentageProgressBar);
        }

        @Override
        public void updateProgress(int maxProgress, int progress) {
            if (mPercentageProgressBar != null) {
                mPercentageProgressBar.setVisibility(View.VISIBLE);
                mPercentageProgressBar.setMax(maxProgress);
                mPercentageProgressBar.setProgress(progress);
            }
        }

        @Override
        public void onSuccess(String localPath) {
            if (mPercentageProgressBar != null) {
                mPercentageProgressBar.setVisibility(View.GONE);
            }

            Utils.toastPositive(mActivity, R.string.message_file_copy_success);
        }

        @Override
        public void onError(String errorMessage) {
            if (mPercentageProgressBar != null) {
                mPercentageProgressBar.setVisibility(View.GONE);
            }

            Utils.toastNegative(mActivity, R.string.message_file_copy_error, null);
        }

        @Override
        public void onBackgroundSuccess() {

        }


    }
}

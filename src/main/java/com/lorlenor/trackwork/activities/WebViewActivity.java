/*
 * Hosts a WebViewFragment that shows either a bundled asset HTML page or a given URL. The download
 * action and storage index are passed through to the fragment as arguments. Home, back and destroy
 * all consult the fragment's MapDownloader. While a download is running, home and back show a
 * cancel dialog instead of leaving, and destroy cancels it. Otherwise back steps through the web
 * history before closing.
 */
package com.lorlenor.trackwork.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.fragments.WebViewFragment;
import com.lorlenor.trackwork.tools.MapDownloader;

public class WebViewActivity extends ActivityBase {
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_HTML = "EXTRA_HTML";
    public static final String EXTRA_DOWNLOAD_ACTION = "EXTRA_DOWNLOAD_ACTION";
    public static final String EXTRA_DOWNLOAD_I_STORAGE = "EXTRA_DOWNLOAD_I_STORAGE";
    public static final String ACTION_DOWNLOAD_MAP = "ACTION_DOWNLOAD_MAP";

    private WebViewFragment mWebViewFragment;

    public WebViewFragment getWebViewFragment() {
        return mWebViewFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        getSupportActionBar().setTitle(title == null ? getResources().getString(R.string.app_name) : title);

        // A new fragment and its arguments are built on every create, even when a restored
        // fragment replaces it below.
        mWebViewFragment = new WebViewFragment();

        // A bundled html page name takes precedence over an explicit url
        String html = getIntent().getStringExtra(EXTRA_HTML);
        String path = null;
        if (html != null) {
            path = "file:///android_asset/html/" + html + ".html";
        } else {
            path = getIntent().getStringExtra(EXTRA_URL);
        }

        String downloadAction = getIntent().getStringExtra(EXTRA_DOWNLOAD_ACTION);
        // Defaults to 0 when the caller passes no storage index.
        int iDownloadStorage = getIntent().getIntExtra(EXTRA_DOWNLOAD_I_STORAGE, 0);

        Bundle args = new Bundle();
        args.putString(EXTRA_URL, path);
        args.putString(EXTRA_DOWNLOAD_ACTION, downloadAction);
        args.putInt(EXTRA_DOWNLOAD_I_STORAGE, iDownloadStorage);
        mWebViewFragment.setArguments(args);

        // After a configuration change the restored fragment is taken over.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, mWebViewFragment).commit();
        } else {
            // After recreation the freshly built fragment is discarded, so the arguments set above
            // are not used.
            mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Neither the help item nor the OK item applies to a web page, so both are hidden.
        menu.findItem(R.id.action_help).setVisible(false);
        menu.findItem(R.id.action_ok).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            MapDownloader mapDownloader = mWebViewFragment.getMapDownloader();

            // A null downloader means no download was started, so the activity closes directly.
            if (mapDownloader != null && mapDownloader.isRunning()) {
                MapsPagerActivity.showCancelDialog(this);
            } else {
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        MapDownloader mapDownloader = mWebViewFragment.getMapDownloader();

        if (mapDownloader != null && mapDownloader.isRunning()) {
            MapsPagerActivity.showCancelDialog(this);
        } else if (mWebViewFragment.getWebView().canGoBack()) {
            mWebViewFragment.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelled after super.onDestroy() so a download still in progress does not outlive the
        // screen.
        if (mWebViewFragment.getMapDownloader() != null) {
            mWebViewFragment.getMapDownloader().cancel();
        }
    }
}

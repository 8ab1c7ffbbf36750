/*
 * Builds the fragment's whole view as a single WebView, configured from the fragment arguments.
 * The WebView gets JavaScript, file access and DOM storage, and this fragment is registered as its
 * script interface. A page with the map download action sends its downloads through
 * MapsPagerActivity.downLoad, and getMapDownloader hands the resulting downloader to other code.
 */
package com.lorlenor.trackwork.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlenor.trackwork.activities.MapsPagerActivity;
import com.lorlenor.trackwork.activities.WebViewActivity;
import com.lorlenor.trackwork.tools.MapDownloader;

/**
 * HTML fragment showing one page in a WebView. The page's JavaScript reaches the bridge methods
 * of WebViewFragmentBase through the interface name JS_INTERFACE ("Android.setGpx(...)").
 */
public class WebViewFragment extends WebViewFragmentBase {
    public static final String JS_INTERFACE = "Android";

    private WebView mWebView;
    private MapDownloader mMapDownloader;

    public WebView getWebView() {
        return mWebView;
    }

    public MapDownloader getMapDownloader() {
        return mMapDownloader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view built by super.onCreateView is not used; the WebView below is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);

        // The fragment must be created with arguments; the folder fields it fills belong to
        // WebViewFragmentBase.
        Bundle args = getArguments();
        mFolder = args.getString(EXTRA_FOLDER);
        mFolderType = args.getString(EXTRA_FOLDER_TYPE);

        mWebView = new WebView(getActivity());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setDomStorageEnabled(true);
        // Links stay in this WebView instead of opening a browser
        mWebView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl, so the interface is present when the page's scripts first
        // run.
        mWebView.addJavascriptInterface(this, JS_INTERFACE);

        // A map page's download link goes to the map downloader of the maps hub
        if (WebViewActivity.ACTION_DOWNLOAD_MAP.equals(args.getString(WebViewActivity.EXTRA_DOWNLOAD_ACTION))) {
            // Storage index passed on to the downloader; 0 when the arguments lack it.
            int iStorage = args.getInt(WebViewActivity.EXTRA_DOWNLOAD_I_STORAGE, 0);
            // Every download replaces mMapDownloader, so getMapDownloader returns the latest one,
            // or null before any download starts.
            mWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                    mMapDownloader = MapsPagerActivity.downLoad(getActivity(), url, iStorage));
        }

        String url = args.getString(WebViewActivity.EXTRA_URL);
        // Without a URL the WebView stays empty.
        if (url != null) mWebView.loadUrl(url);

        return mWebView;
    }
}

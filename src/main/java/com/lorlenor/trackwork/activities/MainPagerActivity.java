/*
 * Shows one web page per folder in a tab bar, building a WebViewFragment for each entry of four
 * parallel string-array resources and serving them through a ViewPager2 adapter. The last shown
 * tab is kept in shared preferences: written on pause and read back on create. New intents and the
 * back key act on whichever page is visible, either reloading it or stepping back in its history,
 * and leaving takes a second back press within two seconds. On create it either starts the map
 * activity or plays an intro sound after a delay, depending on a stored preference.
 */
package com.lorlenor.trackwork.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.fragments.WebViewFragment;
import com.lorlenor.trackwork.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainPagerActivity extends ActivityBase {

    /**
     * Built once in onCreate, one per folder, and the adapter hands out these instances by
     * position.
     */
    private List<Fragment> mFragments;
    private String[] mFolderTitles;
    private String[] mFolderHtmls;
    private String[] mFolderTypes;
    private String[] mFolders;
    private ViewPager2 mViewPager;
    /**
     * Time of the last back press that fell outside the two-second window; it starts at zero, so
     * the first press only shows the toast.
     */
    private long mPrevBackKeyTime;

    private WebViewFragment getVisibleFragment() {
        // The cast assumes every page is a WebViewFragment, which onCreate guarantees. After a
        // restore the adapter keeps its own fragments, tagged "f" + position, not those in the list.
        Fragment f = getSupportFragmentManager().findFragmentByTag("f" + mViewPager.getCurrentItem());
        return (WebViewFragment) (f != null ? f : mFragments.get(mViewPager.getCurrentItem()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pager);

        // The four arrays are read by the same index, so the html, title and type arrays need at
        // least as many entries as folders, or the loop and tab setup index past their end.
        mFolders = getResources().getStringArray(R.array.folders);
        mFolderHtmls = getResources().getStringArray(R.array.folders_html);
        mFolderTitles = getResources().getStringArray(R.array.folders_title);
        mFolderTypes = getResources().getStringArray(R.array.folders_type);

        mFragments = new ArrayList<>();
        for (int i = 0; i < mFolders.length; i++) {

            // Create fragment
            WebViewFragment f = new WebViewFragment();
            Bundle args = new Bundle();
            String url = mFolderHtmls[i];
            // Entries not starting with "http" are treated as paths under the app's external files
            // directory; no separator is inserted, so the entry supplies its own leading slash.
            if (!url.startsWith("http")) {
                url = "file:///" + getExternalFilesDir(null) + url;
            }
            args.putString("EXTRA_URL", url);
            args.putString("EXTRA_FOLDER", mFolders[i]);
            args.putString("EXTRA_FOLDER_TYPE", mFolderTypes[i]);
            f.setArguments(args);
            mFragments.add(f);
        }

        mViewPager = findViewById(R.id.viewPager);

        // Disable view pager swiping
        mViewPager.setUserInputEnabled(false);
        mViewPager.setAdapter(new ViewPageAdapter(this));

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        new TabLayoutMediator(tabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(mFolderTitles[position]);
            }
        }).attach();

        String mainPageKey = getResources().getString(R.string.prefer_main_page);
        // Restores the page saved in onPause, defaulting to the first tab when nothing has been
        // stored yet.
        mViewPager.setCurrentItem(mSharedPrefs.getInt(mainPageKey, 0));

        // Map button opens the map of the visible page
        findViewById(R.id.mapButton).setOnClickListener(view -> {
            getVisibleFragment().openMap(null);
        });

        boolean openMapDirectly = mSharedPrefs.getBoolean(getResources().getString(R.string.prefer_open_map), false);
        if (openMapDirectly) {
            startActivity(new Intent(this, MapActivity.class));
        } else {
            // Play intro audio
            String key = getResources().getString(R.string.prefer_volume);
            String defaultVolume = getResources().getString(R.string.prefer_volume_default);
            // The volume preference is kept as a string and parsed here, so a non-numeric value
            // throws NumberFormatException.
            int volume = Integer.parseInt(mSharedPrefs.getString(key, defaultVolume));
            Runnable r = () -> Utils.playAudio(this, R.raw.intro, volume);
            // The handler is created on the UI thread, so the sound starts about 1.5 s after
            // onCreate, on the main looper.
            new Handler().postDelayed(r, 1500);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WebViewFragment f = getVisibleFragment();
        if (f == null) {
            return;
        }
        // An EXTRA_HTML name wins over EXTRA_URL and is resolved inside the current folder; for
        // example, folder "a" and html "b" give .../a/html/b.html under the external files
        // directory.
        String html = intent.getStringExtra("EXTRA_HTML");
        if (html != null) {
            String folder = mFolders[mViewPager.getCurrentItem()];
            String type = mFolderTypes[mViewPager.getCurrentItem()];
            String url = "file:///" + getExternalFilesDir(null) + "/" + folder + "/html/" + html + ".html";
            f.getWebView().loadUrl(url);
        } else {
            String url = intent.getStringExtra("EXTRA_URL");
            if (url != null) {
                f.getWebView().loadUrl(url);
            }
        }
    }

    @Override
    public void onBackPressed() {

        WebViewFragment webViewFragment = getVisibleFragment();

        // If webview can go back to previous page, move webview to previous url
        if (webViewFragment != null &&
                webViewFragment.getWebView() != null &&
                webViewFragment.getWebView().canGoBack()) {
            webViewFragment.getWebView().goBack();
        } else {
            // Exit by double back-key press
            if (System.currentTimeMillis() - mPrevBackKeyTime > 2000) {
                mPrevBackKeyTime = System.currentTimeMillis();
                Toast.makeText(this, getString(R.string.message_click_again), Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current page
        String mainPageKey = getResources().getString(R.string.prefer_main_page);
        // apply() writes in the background, so saving the page does not block the pause.
        mSharedPrefs.edit().putInt(mainPageKey, mViewPager.getCurrentItem()).apply();
    }

    /**
     * An inner class so it can read mFragments; createFragment returns the prebuilt instances
     * instead of making new ones.
     */
    class ViewPageAdapter extends FragmentStateAdapter {

        public ViewPageAdapter(@NonNull FragmentActivity fragment) {
            super(fragment);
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

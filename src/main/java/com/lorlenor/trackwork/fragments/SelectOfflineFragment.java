/*
 * Shows four map theme choices above an embedded FileSelectFragment for offline map files. Tapping
 * a theme saves its value to preferences and finishes the hosting activity. Before the child
 * fragment is added, settings for the file list are written as extras on the hosting activity's
 * intent: the current offline base and overlay files, allowed extensions, root directory, sort
 * mode and menu flag.
 */
package com.lorlenor.trackwork.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlenor.trackwork.R;

public class SelectOfflineFragment extends FragmentBase {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        View layoutView = layoutInflater.inflate(R.layout.fragment_select_offline, viewGroup, false);

        String title = getResources().getStringArray(R.array.map_pager_texts)[0];
        TextView titleTextView = layoutView.findViewById(R.id.titleTextView);
        titleTextView.setText(title.split(";")[1]);

        String[] entries = getResources().getStringArray(R.array.prefer_maptheme_entries);
        String[] values = getResources().getStringArray(R.array.prefer_maptheme_values);
        int[] themeTextViewIds = new int[]{R.id.themeTextView0, R.id.themeTextView1, R.id.themeTextView2, R.id.themeTextView3};

        String keySelectedTheme = getResources().getString(R.string.prefer_maptheme);
        String defaultSelectedTheme = getResources().getString(R.string.prefer_maptheme_default);
        String selectedTheme = mSharedPrefs.getString(keySelectedTheme, defaultSelectedTheme);
        // The loop is fixed at four, so the entries and values arrays need at least four items to
        // match the four text view ids.
        for (int i = 0; i < 4; i++) {
            TextView themeTextView = layoutView.findViewById(themeTextViewIds[i]);
            themeTextView.setText(entries[i]);
            // Highlights the theme whose value equals the saved one, with a gray background and
            // black text. Others keep their layout style.
            if (values[i].equals(selectedTheme)) {
                themeTextView.setBackgroundResource(R.color.gray_light);
                themeTextView.setTextColor(Color.BLACK);
            }
            // Copies the loop index into a final local so each click lambda saves its own theme
            // value.
            final int index = i;
            themeTextView.setOnClickListener(v -> {
                mSharedPrefs.edit().putString(keySelectedTheme, values[index]).apply();
                getActivity().finish();
            });
        }

        String mapFileKey = getResources().getString(R.string.prefer_mapfile);
        String mapFile = mSharedPrefs.getString(mapFileKey, null);
        String mapTypeKey = getResources().getString(R.string.prefer_maptype);
        String mapType = mSharedPrefs.getString(mapTypeKey, null);
        // The current base map file is passed only when the saved map type is OFFLINE_MAP;
        // otherwise no EXTRA_FILE is added here.
        if ("OFFLINE_MAP".equals(mapType)) {
            getActivity().getIntent().putExtra("EXTRA_FILE", mapFile);
        }

        String mapFileSecondKey = getResources().getString(R.string.prefer_mapfile_overlay);
        String mapFileSecond = mSharedPrefs.getString(mapFileSecondKey, null);
        String mapTypeSecondKey = getResources().getString(R.string.prefer_maptype_overlay);
        String mapTypeSecond = mSharedPrefs.getString(mapTypeSecondKey, null);
        // The overlay file follows the same rule, using the overlay map type.
        if ("OFFLINE_MAP".equals(mapTypeSecond))
            getActivity().getIntent().putExtra("EXTRA_FILE_SECOND", mapFileSecond);

        // Limits the listed files to these extensions, under the maps directory given next.
        getActivity().getIntent().putExtra("EXTRA_FILE_FILTER", new String[]{"mbtiles", "sqlitedb", "map"});
        getActivity().getIntent().putExtra("EXTRA_ROOT_PATH", getResources().getString(R.string.directory_maps));

        getActivity().getIntent().putExtra("EXTRA_SORT", 1);
        getActivity().getIntent().putExtra("EXTRA_MENU", false);
        // A restored fragment already holds its restored child.
        if (savedInstanceState == null) {
            FileSelectFragment fileSelectFragment = new FileSelectFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fileSelectFragment, fileSelectFragment).commit();
        }

        return layoutView;
    }
}

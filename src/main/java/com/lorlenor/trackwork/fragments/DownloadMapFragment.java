/*
 * Lists downloadable maps, raster or vector as chosen by EXTRA_VECTOR, with checkboxes that act as
 * a single choice, and starts a download of the chosen map to the device or to the SD card.
 * mCheckBoxValues is shared by the item click listener, the adapter and download, and exactly one
 * entry is true from onCreateView onward. The URL is taken from a resource array at the same index
 * as the checked name, so the name and URL arrays must line up. The resulting MapDownloader is
 * kept for getMapDownloader.
 */
package com.lorlenor.trackwork.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.MapsPagerActivity;
import com.lorlenor.trackwork.tools.MapDownloader;
import com.lorlenor.trackwork.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class DownloadMapFragment extends FragmentBase {
    public static final String EXTRA_VECTOR = "EXTRA_VECTOR";
    /**
     * Separates the fields in resource strings. For example, a map entry "name;left;right" fills
     * the main, left and right texts of a row.
     */
    public static final String DELIMITER_MAP_FILE = ";";

    private View mLayoutView;

    private boolean mVector;
    private boolean[] mCheckBoxValues;
    private MapDownloader mMapDownloader;

    /**
     * iStorage is 0 for the device and 1 for the SD card, and it is passed unchanged to
     * MapsPagerActivity.downLoad.
     */
    private void download(int iStorage) {
        // Finds the first checked row. That is the only checked row, because the click listener
        // clears all the others.
        int i = -1;
        for (int j = 0; j < mCheckBoxValues.length; j++) {
            if (mCheckBoxValues[j]) {
                i = j;
                break;
            }
        }

        String[] urlSplit;
        if (!mVector) {
            // Alternate between the two URL lists on each download
            String mapUrlCounterKey = getResources().getString(R.string.prefer_download_map_counter);
            int counter = mSharedPrefs.getInt(mapUrlCounterKey, 0);
            // The counter's parity picks the list: 0 uses urls0, 1 uses urls1, 2 uses urls0 again.
            // It is incremented on every raster download, and apply writes it asynchronously.
            if (counter % 2 == 0) {
                urlSplit = getResources().getStringArray(R.array.download_map_urls0);
            } else {
                urlSplit = getResources().getStringArray(R.array.download_map_urls1);
            }
            mSharedPrefs.edit().putInt(mapUrlCounterKey, counter + 1).apply();
        } else {
            urlSplit = getResources().getStringArray(R.array.download_vector_map_urls);
        }
        mMapDownloader = MapsPagerActivity.downLoad(getActivity(), urlSplit[i], iStorage);
    }

    /**
     * Returns null until a download button has been tapped.
     */
    public MapDownloader getMapDownloader() {
        return mMapDownloader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, mVector stays false and the raster lists are used.
        if (args != null) {
            mVector = args.getBoolean(DownloadMapFragment.EXTRA_VECTOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mLayoutView = inflater.inflate(R.layout.fragment_download_map, container, false);

        // Entry 1 of map_pager_texts titles the raster page and entry 2 the vector page. The text
        // after the first delimiter becomes the title.
        String title = getResources().getStringArray(R.array.map_pager_texts)[1];
        if (mVector) {
            title = getResources().getStringArray(R.array.map_pager_texts)[2];
        }
        TextView titleTextView = mLayoutView.findViewById(R.id.titleTextView);
        titleTextView.setText(title.split(DELIMITER_MAP_FILE)[1]);

        ListView listView = mLayoutView.findViewById(R.id.mapListView);
        String[] maps = getResources().getStringArray(R.array.download_map_names);
        if (mVector) {
            maps = getResources().getStringArray(R.array.download_vector_map_names);
        }
        mCheckBoxValues = new boolean[maps.length];
        // Preselects the first map, so the names array must hold at least one entry.
        mCheckBoxValues[0] = true;
        MapAdapter mapAdapter = new MapAdapter(getActivity(), Arrays.asList(maps));
        listView.setAdapter(mapAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Clears every flag and then sets the tapped one, which gives radio-button behavior.
            // notifyDataSetChanged redraws the checkboxes.
            for (int i = 0; i < mCheckBoxValues.length; i++) mCheckBoxValues[i] = false;
            mCheckBoxValues[position] = true;
            mapAdapter.notifyDataSetChanged();
        });

        Button deviceButton = mLayoutView.findViewById(R.id.downloadDeviceButton);
        deviceButton.setOnClickListener(v -> download(0));

        // The SD card button is shown and wired only when Utils returns an SD card directory.
        if (Utils.getSdCardDirectory(getActivity(), true) != null) {
            Button sdCardButton = mLayoutView.findViewById(R.id.downloadSdCardButton);
            sdCardButton.setVisibility(View.VISIBLE);
            sdCardButton.setOnClickListener(v -> download(1));
        }

        return mLayoutView;
    }

    private class MapAdapter extends ArrayAdapter<String> {
        public MapAdapter(Context context, List<String> maps) {
            super(context, 0, maps);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
            }

            CheckBox checkBox = view.findViewById(R.id.checkBox);
            TextView textView = view.findViewById(R.id.textView);
            TextView leftTextView = view.findViewById(R.id.leftTextView);
            TextView rightTextView = view.findViewById(R.id.rightTextView);

            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(mCheckBoxValues[position]);

            // Each entry needs at least two fields. A two-field entry such as "A;B" hides the
            // right text, and a third field fills it.
            String[] mapSplit = getItem(position).split(DELIMITER_MAP_FILE);
            textView.setText(mapSplit[0]);
            leftTextView.setVisibility(View.VISIBLE);
            leftTextView.setText(mapSplit[1]);
            if (mapSplit.length == 3) {
                rightTextView.setVisibility(View.VISIBLE);
                rightTextView.setText(mapSplit[2]);
            } else {
                rightTextView.setVisibility(View.GONE);
            }

            return view;
        }
    }
}

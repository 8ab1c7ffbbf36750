/*
 * Shows the online map types from a string array as a list, where each entry is either "label;key"
 * or a bare label acting as a section divider, and highlights the stored base and overlay keys.
 * Clicking a keyed entry does one of two things depending on the host. Under SelectOnlineActivity
 * it stores the key in shared preferences and finishes with RESULT_OK. Under MapsPagerActivity it
 * starts CreateMapActivity with the key plus the host intent's center, zoom and GPX extras. The
 * stored keys are read into fields before the adapter is set, because getView compares each row's
 * key against them.
 */
package com.lorlenor.trackwork.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.CreateMapActivity;
import com.lorlenor.trackwork.activities.MapsPagerActivity;
import com.lorlenor.trackwork.activities.SelectOnlineActivity;
import com.lorlenor.trackwork.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Online map selection fragment.
 */
public class SelectOnlineFragment extends FragmentBase {

    /**
     * Splits a row into its display label (index 0) and its map type key (index 1); entries
     * without it are section dividers.
     */
    public static final String DELIMITER_MAP_TYPE = ";";

    /**
     * Current base map key, read from preferences in onCreateView; null when none is stored.
     */
    private String mMapType;
    /**
     * Current overlay key, compared alongside mMapType to decide which rows are highlighted.
     */
    private String mMapTypeOverlay;

    private View mLayoutView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mLayoutView = inflater.inflate(R.layout.fragment_list, container, false);

        if (getActivity() instanceof MapsPagerActivity) {
            TextView textView = mLayoutView.findViewById(R.id.titleTextView);
            // The fifth pager text entry must contain the delimiter, since its part after the
            // delimiter becomes the title; the title is only shown in the pager host.
            textView.setText(getResources().getStringArray(R.array.map_pager_texts)[4].split(DELIMITER_MAP_TYPE)[1]);
            textView.setVisibility(View.VISIBLE);
        }

        final List<String> tileSources = Arrays.asList(getResources().getStringArray(R.array.online_maptypes));
        final ListView listView = mLayoutView.findViewById(R.id.listView);

        listView.setOnItemClickListener((adapter, view, position, id) -> {

            // Divider rows have no key, so clicks on them do nothing.
            if (tileSources.get(position).contains(DELIMITER_MAP_TYPE)) {
                String destinationMapType = tileSources.get(position).split(DELIMITER_MAP_TYPE)[1];

                if (getActivity() instanceof SelectOnlineActivity) {

                    // A key containing "layer" is stored as the overlay and leaves the base
                    // untouched. A base key also clears the overlay, because putString with null
                    // removes that preference.
                    if (destinationMapType.contains("layer")) { // Overlay map type
                        mSharedPrefs.edit().putString(getResources().getString(R.string.prefer_maptype_overlay),
                                destinationMapType).apply();

                    } else { // Base map type

                        mSharedPrefs.edit().putString(getResources().getString(R.string.prefer_maptype),
                                destinationMapType).apply();

                        mSharedPrefs.edit().putString(getResources().getString(R.string.prefer_maptype_overlay),
                                null).apply();
                    }

                    getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                    getActivity().finish();

                } else if (getActivity() instanceof MapsPagerActivity) {

                    // While the pager reports a running map downloader, clicks are ignored and the
                    // pager stays open.
                    if (((MapsPagerActivity) getActivity()).getRunningMapDownloader() != null) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), CreateMapActivity.class);
                    intent.putExtra("EXTRA_MAP_TYPE", destinationMapType);
                    intent.putExtra("EXTRA_CENTER", (Parcelable) getActivity().getIntent().getParcelableExtra("EXTRA_CENTER"));
                    // Zoom falls back to 1.0 when the host intent carries no EXTRA_ZOOM.
                    intent.putExtra("EXTRA_ZOOM", getActivity().getIntent().getDoubleExtra("EXTRA_ZOOM", 1.0));
                    intent.putExtra("EXTRA_GPX_FILE", getActivity().getIntent().getStringExtra("EXTRA_GPX_FILE"));
                    startActivity(intent);

                    getActivity().finish();
                }
            }
        });

        // Current base and overlay map types to be highlighted

        String preference = getResources().getString(R.string.prefer_maptype);
        mMapType = mSharedPrefs.getString(preference, null);

        preference = getResources().getString(R.string.prefer_maptype_overlay);
        mMapTypeOverlay = mSharedPrefs.getString(preference, null);

        listView.setAdapter(new OnlineMapsAdapter(getActivity(), tileSources));

        // Make list scroll in view
        String selectedMapType = Utils.getTileSourceName(getActivity(), mMapType) + DELIMITER_MAP_TYPE + mMapType;
        // The target is rebuilt as label + ";" + key so that it matches the array entry exactly;
        // if no entry matches (for example when no base key is stored), indexOf gives -1. Posting
        // defers the scroll until the list's message queue reaches it, after the adapter has been
        // set.
        listView.post(() -> listView.smoothScrollToPosition(tileSources.indexOf(selectedMapType)));

        return mLayoutView;
    }

    /**
     * Builds each row from the shared string list; the resource id passed to super is 0 because
     * getView inflates item_list itself.
     */
    private class OnlineMapsAdapter  extends ArrayAdapter<String> {

        OnlineMapsAdapter(Context context, List<String> tileSources) {
            super(context, 0, tileSources);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Rows are recycled, so every branch below resets the background and text color to
            // stop a previous row's highlight from carrying over.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
            }

            ImageView imageView = convertView.findViewById(R.id.imageView);
            imageView.setVisibility(View.GONE);

            ViewGroup layout = convertView.findViewById(R.id.textViewLayout);
            TextView textView = convertView.findViewById(R.id.textView);

            // Example: "Label;key" shows "Label" in blue, on gray_light when key equals mMapType
            // or mMapTypeOverlay and with no background otherwise; a divider shows its whole text
            // in black on olive_light.
            if (!getItem(position).contains(DELIMITER_MAP_TYPE)) { // Section divider
                layout.setBackgroundResource(R.color.olive_light);
                textView.setTextColor(Color.BLACK);

            } // Current base or overlay map type (key)
            else if (getItem(position).split(DELIMITER_MAP_TYPE)[1].equals(mMapType) || getItem(position).split(DELIMITER_MAP_TYPE)[1].equals(mMapTypeOverlay)) {
                layout.setBackgroundResource(R.color.gray_light);
                textView.setTextColor(Color.BLUE);

            } else {
                layout.setBackgroundResource(0);
                textView.setTextColor(Color.BLUE);
            }

            // Display associated map type (value)
            textView.setText(getItem(position).split(DELIMITER_MAP_TYPE)[0]);

            return convertView;
        }
    }
}

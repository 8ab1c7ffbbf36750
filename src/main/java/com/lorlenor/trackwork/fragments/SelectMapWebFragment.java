/*
 * Lists map web pages from a resource array, and opens the chosen page in WebViewActivity to
 * download a map to the device or the SD card. Entries without the delimiter are header rows,
 * drawn differently and never selectable. mCheckBoxValues holds a single choice shared by the
 * click listener, the adapter and openWebPage. Before opening, an explanatory dialog appears
 * unless a preference marks it as read. The chosen storage index is saved and sent with the
 * intent, and the hosting activity is then finished.
 */
package com.lorlenor.trackwork.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.WebViewActivity;
import com.lorlenor.trackwork.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class SelectMapWebFragment extends FragmentBase {
    public static final String DELIMITER_MAP_PAGE = ";";

    private View mLayoutView;
    private DownloadManager mDownloadManager;

    private boolean[] mCheckBoxValues;

    /**
     * When the is-read preference is true the page opens at once. Otherwise OK in the help dialog
     * opens it and Cancel does nothing; nothing here sets that preference.
     */
    private void openWebPageWithDialog(int iStorage, String[] webs) {
        String isReadKey = getResources().getString(R.string.prefer_download_is_read);
        boolean isReadDefault = getResources().getBoolean(R.bool.prefer_download_is_read_default);
        if (mSharedPrefs.getBoolean(isReadKey, isReadDefault)) {
            openWebPage(iStorage, webs);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.label_vector_maps)
                    .setMessage(R.string.help_select_map_page)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> openWebPage(iStorage, webs))
                    .setNeutralButton(R.string.button_cancel, (dialog, which) -> {
                    }).show();
        }
    }

    private void openWebPage(int iStorage, String[] webs) {
        String iStorageKey = getResources().getString(R.string.prefer_download_i_storage);
        // Stores the storage choice, 0 for device and 1 for SD card, in preferences as well as in
        // the intent extra.
        mSharedPrefs.edit().putInt(iStorageKey, iStorage).apply();

        // Finds the single checked row, which the preselection and click listener keep on a
        // selectable entry.
        int i = -1;
        for (int j = 0; j < mCheckBoxValues.length; j++) {
            if (mCheckBoxValues[j]) {
                i = j;
                break;
            }
        }
        // A selectable entry reads "label;url", and the part after the first delimiter is the
        // address shown in the toast and loaded.
        String webUrl = webs[i].split(DELIMITER_MAP_PAGE)[1];
        Utils.toastPositive(getActivity(), webUrl);
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("EXTRA_URL", webUrl);
        intent.putExtra("EXTRA_DOWNLOAD_ACTION", "ACTION_DOWNLOAD_MAP");
        intent.putExtra("EXTRA_DOWNLOAD_I_STORAGE", iStorage);
        startActivity(intent);
        // Finishes the hosting activity right after starting the web view, so this screen is
        // closed behind it.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mLayoutView = inflater.inflate(R.layout.fragment_download_map, container, false);

        // Entry 3 of map_pager_texts titles this page, using the text after the first delimiter.
        String title = getResources().getStringArray(R.array.map_pager_texts)[3];
        TextView titleTextView = mLayoutView.findViewById(R.id.titleTextView);
        titleTextView.setText(title.split(DELIMITER_MAP_PAGE)[1]);

        mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        ListView listView = mLayoutView.findViewById(R.id.mapListView);
        String[] webs = getResources().getStringArray(R.array.download_map_webs);
        // The preselection falls on the second entry when the first is a header, so in that case
        // the second entry must be selectable.
        mCheckBoxValues = new boolean[webs.length];
        // Entries without a delimiter are section headers and cannot be selected
        if (webs[0].contains(DELIMITER_MAP_PAGE)) mCheckBoxValues[0] = true;
        else mCheckBoxValues[1] = true;
        MapAdapter mapAdapter = new MapAdapter(getActivity(), Arrays.asList(webs));
        listView.setAdapter(mapAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Taps on header rows return early and leave the current selection unchanged.
            if (!webs[position].contains(DELIMITER_MAP_PAGE)) return;

            for (int i = 0; i < mCheckBoxValues.length; i++) mCheckBoxValues[i] = false;
            mCheckBoxValues[position] = true;
            mapAdapter.notifyDataSetChanged();
        });

        Button deviceButton = mLayoutView.findViewById(R.id.downloadDeviceButton);
        deviceButton.setOnClickListener(v -> openWebPageWithDialog(0, webs));

        if (Utils.getSdCardDirectory(getActivity(), true) != null) {
            Button sdCardButton = mLayoutView.findViewById(R.id.downloadSdCardButton);
            sdCardButton.setVisibility(View.VISIBLE);
            sdCardButton.setOnClickListener(v -> openWebPageWithDialog(1, webs));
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
            ViewGroup textViewLayout = view.findViewById(R.id.textViewLayout);
            TextView textView = view.findViewById(R.id.textView);
            // Header rows hide the checkbox and use a light olive background with black text.
            // Selectable rows reset all three, because reused views may come from a header.
            if (!getItem(position).contains(DELIMITER_MAP_PAGE)) {
                checkBox.setVisibility(View.GONE);
                textViewLayout.setBackgroundResource(R.color.olive_light);
                textView.setTextColor(Color.BLACK);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                textViewLayout.setBackgroundResource(0);
                textView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.tab_indicator_text));
            }
            checkBox.setChecked(mCheckBoxValues[position]);
            // Only the label before the delimiter is displayed; a header shows its whole text.
            textView.setText(getItem(position).split(DELIMITER_MAP_PAGE)[0]);

            return view;
        }
    }
}

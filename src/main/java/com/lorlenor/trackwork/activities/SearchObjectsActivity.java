/*
 * Runs an address search and lets the user choose which results to return. onCreate rejects an
 * empty address, stores it in shared preferences as the last searched object, and starts a
 * GpxProvider search whose post-runnable reads the TrkPoi results, closes with a toast when they
 * are null or empty, and otherwise shows them through PoiAdapter. The click listener, menu
 * callbacks and actionSearch share mTrkPois and mIsSelected; actionSearch collects the checked
 * results into a parcelable list extra and returns it with RESULT_OK.
 */
package com.lorlenor.trackwork.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxProvider;
import com.lorlenor.trackwork.tools.GpxViewer.TrkPoi;
import com.lorlenor.trackwork.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchObjectsActivity extends ActivityBase
{
    /**
     * Key of the search text extra; an empty value closes the activity with a toast.
     */
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

    /**
     * Result extra holding the chosen TrkPoi objects.
     */
    public static final String EXTRA_POIS = "EXTRA_POIS";

    /**
     * Null until the search's post-runnable assigns it; onPrepareOptionsMenu checks it for null
     * before use.
     */
    private List<TrkPoi> mTrkPois;

    private ListView mListView;

    private boolean mIsSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        String address = getIntent().getStringExtra(EXTRA_ADDRESS);
        if (address.isEmpty())
        {
            Utils.toastNegative(this, R.string.message_no_address, null);
            finish();
            return;
        }

        // set window title
        getSupportActionBar().setTitle(R.string.label_objects_found);

        // set help text
        mHelpTextView.setText(R.string.help_found_objects);

        // handle list view
        mListView = findViewById(R.id.listView);
        mListView.setOnItemClickListener((parent, viewClicked, position, id) ->
        {
            TrkPoi trkPoi = mTrkPois.get(position);

            CheckBox checkBox = viewClicked.findViewById(R.id.checkBox);
            checkBox.setChecked(!checkBox.isChecked());
            trkPoi.isSelected = checkBox.isChecked();

            // When there is exactly one result, checking it returns that result at once without
            // waiting for ok.
            if (mTrkPois.size() == 1 && trkPoi.isSelected)
            { // direct ok when one selected
                actionSearch();
                return;
            }

            // Checking sets the flag directly; unchecking rescans, because other results may still
            // be checked.
            if (trkPoi.isSelected)
            {
                mIsSelected = true;
            }
            else
            {
                enableCleanButt();
            }
            invalidateOptionsMenu();
        });

        // save as last searched object
        String key = getResources().getString(R.string.prefer_searched_object);
        // apply() stores the address without waiting for the write to finish.
        mSharedPrefs.edit().putString(key, address).apply();

        // execute starts the search; results are handled only inside the post-runnable.
        GpxProvider gpxProvider = new GpxProvider(this, null, null);
        gpxProvider.setGpxRequest(new GpxProvider.SearchRequest(address))
                .setPostRunnable(() ->
                {
                    mTrkPois = gpxProvider.getTrkPois();

                    // Null is reported as a service error and an empty list as no data; both close
                    // the activity.
                    if (mTrkPois == null)
                    {
                        Utils.toastNegative(this, R.string.message_search_service_error, null);
                        finish();
                        return;
                    }

                    if (mTrkPois.size() == 0)
                    {
                        Utils.toastNegative(this, R.string.message_search_service_no_data, null);
                        finish();
                        return;
                    }

                    // display POI list
                    mListView.setAdapter(new PoiAdapter(this));
                    enableCleanButt();
                    // Runs onPrepareOptionsMenu again so that select all appears now that results
                    // exist.
                    invalidateOptionsMenu();
                })
                .execute(null);

    }

    /**
     * Only recomputes mIsSelected; callers invalidate the menu themselves.
     */
    private void enableCleanButt()
    {
        for (TrkPoi trkPoi : mTrkPois)
        {
            if (trkPoi.isSelected)
            {
                mIsSelected = true;
                return;
            }
        }
        mIsSelected = false;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem itemUnSelect = menu.findItem(R.id.action_unselect);
        itemUnSelect.setVisible(mIsSelected);
        MenuItem itemSelectAll = menu.findItem(R.id.action_select_all);
        // Select all stays hidden until the search has returned at least one result.
        itemSelectAll.setVisible(mTrkPois != null && !mTrkPois.isEmpty());
        MenuItem itemOk = menu.findItem(R.id.action_ok);
        itemOk.setVisible(mIsSelected);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_unselect)
        {
            for (int i = 0; i < mListView.getAdapter().getCount(); ++i)
            {
                View viewClicked = mListView.getChildAt(i);
                if (viewClicked != null)
                {
                    ((CheckBox) viewClicked.findViewById(R.id.checkBox)).setChecked(false);
                }
                mTrkPois.get(i).isSelected = false;
            }
            mIsSelected = false;
            invalidateOptionsMenu();
        }
        else if (item.getItemId() == R.id.action_select_all)
        {
            // Select all checks every result in both view and model and then returns them all at
            // once through actionSearch.
            for (int i = 0; i < mListView.getAdapter().getCount(); ++i)
            {
                View viewClicked = mListView.getChildAt(i);
                if (viewClicked != null)
                {
                    ((CheckBox) viewClicked.findViewById(R.id.checkBox)).setChecked(true);
                }
                mTrkPois.get(i).isSelected = true;
            }
            mIsSelected = true;
            invalidateOptionsMenu();
            actionSearch();
        }
        else if (item.getItemId() == R.id.action_ok)
        {
            actionSearch();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class PoiAdapter extends ArrayAdapter<TrkPoi>
    {
        public PoiAdapter(Context context)
        {
            // The adapter is backed by mTrkPois itself, so isSelected changes made elsewhere show
            // when rows are bound again.
            super(context, 0, mTrkPois);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TrkPoi trkPoi = getItem(position);
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
            }
            CheckBox checkBox = convertView.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
            // The checkbox is bound from the model so that recycled views show the right state.
            checkBox.setChecked(trkPoi.isSelected);
            convertView.findViewById(R.id.imageView).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.textView)).setText(Html.fromHtml("<b>" + trkPoi.name + "</b>, " + trkPoi.cmt));
            return convertView;
        }
    }

    /**
     * Collects checked results in list order and returns them in the launching intent.
     */
    private void actionSearch()
    {
        ArrayList<TrkPoi> pois = new ArrayList<>();
        for (TrkPoi trkPoi : mTrkPois)
        {
            if (trkPoi.isSelected)
            {
                pois.add(trkPoi);
            }
        }
        getIntent().putParcelableArrayListExtra(EXTRA_POIS, pois);

        // return result to caller
        setResult(RESULT_OK, getIntent());
        finish();
    }
}

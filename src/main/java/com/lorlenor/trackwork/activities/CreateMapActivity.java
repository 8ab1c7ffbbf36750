/*
 * Lets the user choose a map area and zoom range and then downloads its tiles into a map file, or
 * renders one JPG at a single zoom. The map view, an optional GPX track, the max-zoom radio
 * buttons and two checkboxes all call updateUi, which recomputes the max zoom, the size estimate
 * and the OK action's visibility. Choosing OK opens a file picker. Its result builds a MapCreator
 * whose borders come from either the visible map or the GPX track, and starts it. Once mMapCreator
 * is non-null, OK stays hidden and back/home ask before leaving while it runs.
 */
package com.lorlenor.trackwork.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tilesources.BaseTileSource;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.tools.MapCreator;
import com.lorlenor.trackwork.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;

@SuppressWarnings("WeakerAccess")
public class CreateMapActivity extends MapActivityBase
{
    /**
     * Request code that pairs the file picker with its result in onActivityResult.
     */
    private static final int REQUEST_MAPFILE = 1;

    /**
     * Intent extra keys; onCreate reads the map type, center, zoom and GPX path.
     */
    public static final String EXTRA_MAP_TYPE = "EXTRA_MAP_TYPE";
    public static final String EXTRA_CENTER = "EXTRA_CENTER";
    public static final String EXTRA_ZOOM = "EXTRA_ZOOM";
    public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
    public static final String EXTRA_MAP_FILE = "EXTRA_MAP_FILE";

    /**
     * Size limits in MB, compared with mSize. JPG output gets the lower limit and MAPFORMAT_FILES
     * multiplies either one by 10.
     */
    private static final float MAX_SIZE = 2048;
    private static final float MAX_SIZE_JPG = 48; // 48 for JPG
    /**
     * Estimated MB per tile, so 5000 tiles come to about 50 MB.
     */
    private static final float TILE_SIZE = 0.01f;

    private String mMapType;
    private String mMapFormat;
    private String mMapFile;
    private String mGpxFile;

    /**
     * True when setMapView reported a positive result; only used to colour the source text.
     */
    private boolean mIsMapError;
    /**
     * Null until a download starts; while it is set, OK stays hidden.
     */
    private MapCreator mMapCreator;
    private BaseTileSource mBaseTileSource;

    private TextView mSourceTextView;
    private TextView mMaxZoomTextView;
    private TextView mSizeTextView;
    private TextView mZoomTextView;
    private ViewGroup mOptionsLayout;
    private ViewGroup mProgressLayout;

    /**
     * Written by showMapSize and read by onPrepareOptionsMenu; both start at 0, so OK is hidden
     * until the first estimate.
     */
    private float mSize;
    private float mMaxSize;

    /**
     * Seven buttons, index 0 for zoom 10 through index 6 for zoom 16.
     */
    private RadioButton[] mMaxZoomRadioButtons;
    private CheckBox mGpxCheckBox;
    private CheckBox mJpgCheckBox;
    private GpxViewer mGpxViewer;

    private RadioButton getMaxZoomRadioButton (int zoom)
    {
        // Maps a zoom onto the button array and returns null outside 10..16; zoom 13 gives index
        // 3.
        return zoom < 10 || zoom > 16 ? null : mMaxZoomRadioButtons[zoom - 10];
    }

    private void setCheckedMaxZoom()
    {
        // Clamps the saved preference (default 13) to at least the current zoom, then to at most
        // the tile source maximum and 16. A saved 13 with current zoom 14 becomes 14.
        String key = getResources().getString (R.string.prefer_max_zoom);
        int maxZoom = mSharedPrefs.getInt (key, 13);

        if (maxZoom < mBaseTileSource.getCurrZoom())
            maxZoom = mBaseTileSource.getCurrZoom(); // max_zoom < zoom is wrong
        if (maxZoom > mBaseTileSource.getMaximumZoomLevel())
            maxZoom = mBaseTileSource.getMaximumZoomLevel(); // max_zoom > max_zoom_tile is wrong
        if (maxZoom > 16)
            maxZoom = 16;

        setCheckedMaxZoom (maxZoom);
    }

    private void setCheckedMaxZoom (int maxZoom)
    {
        RadioButton button = getMaxZoomRadioButton (maxZoom);
        if (button != null)
            button.setChecked (true);
    }

    /**
     * Returns the first checked zoom, or the sentinel 99 when none is checked, which onPause uses
     * to skip saving.
     */
    private int getCheckedMaxZoom ()
    {
        for (int i = 10; i <= 16; i++)
            if (getMaxZoomRadioButton (i).isChecked())
                return i;
        return 99;
    }

    private int getMaxZoom()
    {
        // The checked zoom wins if it is not below the current zoom. Otherwise it falls back to
        // the current zoom, capped at the tile source maximum.
        int checkedMaxZoom = getCheckedMaxZoom();
        if (mBaseTileSource.getCurrZoom() <= checkedMaxZoom)
            return checkedMaxZoom;

        return mBaseTileSource.getCurrZoom() <= mBaseTileSource.getMaximumZoomLevel() ?
                mBaseTileSource.getCurrZoom() :
                mBaseTileSource.getMaximumZoomLevel();
    }

    private void enableViews()
    {
        // Only zooms between the current zoom and the tile source maximum can be chosen.
        int maxTileZoom = mBaseTileSource.getMaximumZoomLevel();
        int currZoom = mBaseTileSource.getCurrZoom();

        for (int i = 10; i <= 16; i++)
        {
            RadioButton button = getMaxZoomRadioButton (i);
            button.setEnabled (i >= currZoom && i <= maxTileZoom);
        }

        // Makes onPrepareOptionsMenu re-evaluate OK against the mSize just computed.
        invalidateOptionsMenu();
    }

    private int[] getJpgResolution (int currZoom, int maxZoom, int mapWidth, int mapHeight)
    {
        // Rounds each dimension down to whole 256-pixel tiles and adds two tiles of margin, then
        // doubles once per zoom level above currZoom. A width of 1080 from zoom 12 to 14 gives
        // (4+2)*256 = 1536, then 6144.
        int resultWidth = (mapWidth / 256 + 2) * 256;
        int resultHeight = (mapHeight / 256 + 2) * 256;

        for (int i = currZoom + 1; i <= maxZoom; i++)
        {
            resultWidth *= 2;
            resultHeight *= 2;
        }

        return new int[] { resultWidth, resultHeight };
    }

    /**
     * Counts tiles from real borders, using a throwaway MapCreator with no context, listener, file
     * or format. lastZoomOnly collapses the range to maxZoom alone.
     */
    private int getExactNumberOfTiles (int currZoom, int maxZoom, boolean lastZoomOnly)
    {
        if (lastZoomOnly)
            currZoom = maxZoom;

        MapCreator mapCreator = new MapCreator (null, null, null, null, mBaseTileSource, currZoom, maxZoom, -1, -1, -1, -1, false);
        if (mGpxCheckBox.isChecked())
            mapCreator.setMapBorders (mGpxViewer);
        else
            mapCreator.setMapBorders (mMapView);

        return mapCreator.getNumberOfTiles();
    }

    private void showCancelDialog()
    {
        // Continue just dismisses; Stop finishes the activity, and onDestroy then cancels the
        // creator.
        new AlertDialog.Builder (this)
            .setTitle (Utils.extractFilenameWithExt (mMapFile))
            .setMessage (R.string.message_download_progress_cancel)
            .setPositiveButton (R.string.button_continue, (DialogInterface dialog, int which) -> {})
            .setNegativeButton (R.string.button_stop, (DialogInterface dialog, int which) -> finish())
            .show();
    }

    private void showMapSize (int currZoom, int maxZoom, int mapWidth, int mapHeight, boolean useGpx, boolean lastZoomOnly)
    {
        // With GPX the count comes from the track borders; otherwise it is derived from the view's
        // pixel size.
        if (useGpx)
            mSize = getExactNumberOfTiles (currZoom, maxZoom, lastZoomOnly) * TILE_SIZE;
        else
            mSize = MapCreator.getNumberOfTiles (currZoom, maxZoom, mapWidth, mapHeight, lastZoomOnly) * TILE_SIZE;

        // Limit is 48 for JPG and 2048 otherwise; MAPFORMAT_FILES raises these to 480 or 20480.
        mMaxSize = mJpgCheckBox.isChecked() ? MAX_SIZE_JPG : MAX_SIZE;
        if (mMapFormat.equals ("MAPFORMAT_FILES"))
            mMaxSize *= 10;

        if (mSize <= mMaxSize)
        {
            // A JPG over the visible area shows its pixel resolution instead of megabytes.
            if (lastZoomOnly && !useGpx)
            {
                int[] resolution = getJpgResolution (currZoom, maxZoom, mapWidth, mapHeight);
                mSizeTextView.setText (String.format (Locale.getDefault(), "%d x %d", resolution[0], resolution[1]));
            }
            else if (mSize < 5)
                mSizeTextView.setText (String.format (Locale.getDefault(), "cca %.1f MB", mSize));
            else
                mSizeTextView.setText (String.format (Locale.getDefault(), "cca %.0f MB", mSize));
        }
        else
            mSizeTextView.setText (R.string.message_too_big_area);

        // Runs after mSize and mMaxSize are set, so the menu refresh sees current values.
        enableViews();
    }

    private void updateUi()
    {
        // Central refresh called by the zoom listener, the buttons, the checkboxes and the GPX
        // loader.
        double zoom = mMapView.getZoomLevelDouble();
        mSourceTextView.setText (mBaseTileSource.getCopyrightNotice() + " " + String.format ("%.1f", zoom));
        mSourceTextView.setTextColor (Utils.getTileSourceColor (mIsMapError, mMapType));

        int maxZoom = getMaxZoom();
        mMaxZoomTextView.setText (String.valueOf (maxZoom));
        // JPG renders only the max zoom, so the zoom range is hidden.
        if (!mJpgCheckBox.isChecked())
        {
            mZoomTextView.setVisibility (View.VISIBLE);
            mZoomTextView.setText (String.format (Locale.getDefault(), "zoom %d-%d", mBaseTileSource.getCurrZoom(), maxZoom));
        }
        else
            mZoomTextView.setVisibility (View.INVISIBLE);

        // Rechecks the button because getMaxZoom may have fallen back from the user's choice.
        setCheckedMaxZoom (maxZoom);
        showMapSize (mBaseTileSource.getCurrZoom(), maxZoom, mMapView.getWidth(), mMapView.getHeight(),
                mGpxCheckBox.isChecked(), mJpgCheckBox.isChecked());
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_create_map);

        String key = getResources().getString (R.string.prefer_mapformat);
        String defval = getResources().getString (R.string.prefer_mapformat_default);
        // Later compared with MAPFORMAT_FILES, MAPFORMAT_MBTILES and MAPFORMAT_RMAPS.
        mMapFormat = mSharedPrefs.getString (key, defval);
        mMapType = getIntent().getStringExtra (EXTRA_MAP_TYPE);
        IGeoPoint center = getIntent().getParcelableExtra (EXTRA_CENTER);
        // Defaults to 1 and is truncated to an int when stored on the tile source.
        double zoom = getIntent().getDoubleExtra (EXTRA_ZOOM, 1);
        mGpxFile = getIntent().getStringExtra (EXTRA_GPX_FILE);

        getSupportActionBar().setTitle (R.string.label_download_map);
        mHelpTextView.setText (R.string.help_create_map);

        RadioButton[] allbuttons = new RadioButton[]
        {
            findViewById (R.id.zoom10RadioButton),
            findViewById (R.id.zoom11RadioButton),
            findViewById (R.id.zoom12RadioButton),
            findViewById (R.id.zoom13RadioButton),
            findViewById (R.id.zoom14RadioButton),
            findViewById (R.id.zoom15RadioButton),
            findViewById (R.id.zoom16RadioButton)
        };

        mMaxZoomRadioButtons = allbuttons;
        mGpxCheckBox = findViewById (R.id.gpxCheckBox);
        mJpgCheckBox = findViewById (R.id.jpgCheckBox);
        mSourceTextView = findViewById (R.id.sourceTextView);
        mMaxZoomTextView = findViewById (R.id.maxZoomTextView);
        mZoomTextView = findViewById (R.id.zoomTextView);
        mSizeTextView = findViewById (R.id.sizeTextView);
        mOptionsLayout = findViewById (R.id.optionsLayout);
        mProgressLayout = findViewById (R.id.progressLayout);

        // Every button and both checkboxes rerun the whole refresh.
        for (int i = 0; i < mMaxZoomRadioButtons.length; i++)
            allbuttons[i].setOnClickListener ((View v) -> updateUi());

        mGpxCheckBox.setOnClickListener ((View v) -> updateUi());
        mJpgCheckBox.setOnClickListener ((View v) -> updateUi());

        mMapView = findViewById (R.id.mapView);
        // Only zoom changes the estimate; scrolling leaves width, height and zoom unchanged.
        mMapView.addMapListener (new MapListener()
        {
            @Override
            public boolean onZoom (ZoomEvent event)
            {
                updateUi();
                return false;
            }

            @Override
            public boolean onScroll (ScrollEvent event)
            {
                return false;
            }
        });

        mMapViewHelper = new MapViewHelper (this, mMapView, mMapType, null, null, null);
        // Any positive return value is treated as a map error.
        mIsMapError = mMapViewHelper.setMapView (0) > 0;
        mBaseTileSource = mMapViewHelper.getBaseTileSource();
        // The current zoom lives on the tile source and is read by all the zoom and size methods.
        mBaseTileSource.setCurrZoom ((int) zoom);

        // Without a GPX file the max zoom is set at once. The location is applied after first
        // layout, when the view has its size.
        if (mGpxFile == null)
        {
            setCheckedMaxZoom();
            mMaxZoomTextView.setText (String.valueOf (getMaxZoom()));
            mMapView.addOnFirstLayoutListener ((View v, int left, int top, int right, int bottom) -> mMapViewHelper.setLocationValid (zoom, center));
        }
        else
        {
            // The stream is opened now but parsed after first layout. On failure a toast is shown
            // and GPX mode is never enabled.
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream (mGpxFile);
            } catch (IOException e) {
                Utils.toastNegative (this, mGpxFile + ": " + getResources().getString (R.string.message_gpx_error), e);
            }

            if (inputStream != null)
            {
                // Effectively final copy so the lambda can capture it.
                FileInputStream inputStreamFinal = inputStream;
                mMapView.addOnFirstLayoutListener ((View v, int left, int top, int right, int bottom) -> {
                    mGpxViewer = new GpxViewer (this, mMapView, "*", mGpxFile);
                    // After parsing, GPX mode is enabled and checked so the borders follow the
                    // track, then the UI is refreshed.
                    mGpxViewer.setPostRunnable (() -> {
                        setCheckedMaxZoom();
                        mGpxCheckBox.setEnabled (true);
                        mGpxCheckBox.setChecked (true);
                        updateUi();
                    }).execute (inputStreamFinal);
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate (R.menu.options_common_light, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // OK needs the estimate strictly below the limit and no download started yet.
        menu.findItem (R.id.action_ok).setVisible (mSize < mMaxSize && mMapCreator == null);
        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home)
        {
            // While a download runs, home asks first instead of leaving.
            if (mMapCreator != null && mMapCreator.isRunning())
                showCancelDialog();
            else
                finish();
            return true;
        }

        else if (item.getItemId() == R.id.action_ok)
        {
            Intent intent = new Intent (this, FileSelectActivity.class);
            intent.putExtra ("EXTRA_TITLE", getResources().getString (R.string.label_download_map));
            intent.putExtra ("EXTRA_HELP_ID", R.string.help_create_map_file);
            // Other formats, such as MAPFORMAT_FILES, pass a null filter.
            String[] fileFilter = null;
            if (mJpgCheckBox.isChecked())
                fileFilter = new String[]{ "jpg" };
            else if (mMapFormat.equals ("MAPFORMAT_MBTILES"))
                fileFilter = new String[]{ "mbtiles" };
            else if (mMapFormat.equals ("MAPFORMAT_RMAPS"))
                fileFilter = new String[]{ "sqlitedb" };
            intent.putExtra ("EXTRA_FILE_FILTER", fileFilter);
            intent.putExtra ("EXTRA_ROOT_PATH", getResources().getString (R.string.directory_maps));
            intent.putExtra ("EXTRA_MODE", FileSelectActivity.MODE_FILE_WRITE);
            startActivityForResult (intent, REQUEST_MAPFILE);
        }

        else
            return super.onOptionsItemSelected (item);

        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
        // A cancelled picker leaves everything unchanged.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == REQUEST_MAPFILE)
        {
            mMapFile = data.getStringExtra ("EXTRA_FILE");

            int currZoom = mBaseTileSource.getCurrZoom();

            // JPG switches the format for the rest of this activity and starts at the max zoom, so
            // only one level is rendered.
            if (mJpgCheckBox.isChecked())
            {
                mMapFormat = "MAPFORMAT_JPG";
                currZoom = getMaxZoom();
            }

            if (mMapFormat.equals ("MAPFORMAT_FILES"))
            {
                // Turns "/maps/topo/" into "/maps/#topo"; a path already containing "/#" is kept.
                if (mMapFile.endsWith ("/"))
                    mMapFile = mMapFile.substring (0, mMapFile.length() - 1); // Remove '/' at the end

                if (!mMapFile.contains ("/#"))
                {
                    // Prefix the last segment of the dir name with '#'
                    String lastSegment = mMapFile.substring (mMapFile.lastIndexOf ("/") + 1);
                    mMapFile = mMapFile.substring (0, mMapFile.lastIndexOf ("/") + 1) + "#" + lastSegment;
                }
            }

            // Swaps the options for the progress view; they are not restored here.
            mOptionsLayout.setVisibility (View.GONE);
            mProgressLayout.setVisibility (View.VISIBLE);

            // The last argument is true when the visible map, not the GPX track, defines the area.
            mMapCreator = new MapCreator (this,
                    new MapsPagerActivity.FileDownloaderListener (this, mMapFile),
                    mMapFile,
                    mMapFormat,
                    mBaseTileSource,
                    currZoom,
                    getMaxZoom(),
                    -1, -1, -1, -1, // do not preset borders
                    !mGpxCheckBox.isChecked());

            if (mGpxCheckBox.isChecked())
                mMapCreator.setMapBorders (mGpxViewer);
            else
                mMapCreator.setMapBorders (mMapView);

            // Started only after the borders are set.
            mMapCreator.execute (null);

            // Hides OK now that mMapCreator is set.
            invalidateOptionsMenu();
            String key = getResources().getString (R.string.prefer_download_is_read);
            mSharedPrefs.edit().putBoolean (key, true).apply();

            Log.d ("Download", "Download started: " + mMapFile);
        }
    }

    @Override
    public void onBackPressed()
    {
        // An open help panel consumes back first.
        if (closeHelp())
            return;

        if (mMapCreator != null && mMapCreator.isRunning())
            showCancelDialog();
        else
            super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the checked zoom so the next setCheckedMaxZoom starts from it.
        int maxZoom = getCheckedMaxZoom();
        if (maxZoom != 99)
        {
            String key = getResources().getString (R.string.prefer_max_zoom);
            mSharedPrefs.edit().putInt (key, maxZoom).apply();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops a running download when the activity goes away, including after Stop in the cancel
        // dialog.
        if (mMapCreator != null)
            mMapCreator.cancel();
    }
}

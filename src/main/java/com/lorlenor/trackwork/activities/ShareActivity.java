/*
 * Shows a summary screen for one GPX track. The track is read from a content Uri or a file path
 * passed in the intent, then drawn on the map after the map's first layout. A completion runnable
 * fills in the date, distance, ascent, time and speed fields and then renders an elevation
 * profile. The OK action restyles the action bar and sets mIsTakingScreenShot, which
 * onPrepareOptionsMenu reads to hide the menu items. After the user confirms, the whole window is
 * saved as a PNG to the gallery and the activity finishes.
 */
package com.lorlenor.trackwork.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxDrawer;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.osmdroid.views.MapView;

public class ShareActivity extends MapActivityBase {
    /**
     * The file path extra is read even when a Uri is given, because the displayed name and the
     * screenshot title come from it.
     */
    public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
    public static final String EXTRA_GPX_URI = "EXTRA_GPX_URI";
    /**
     * Optional. When it is absent the track color passed to the viewer stays null, which keeps it
     * distinct from an explicit color 0.
     */
    public static final String EXTRA_COLOR = "EXTRA_COLOR";

    private TextView mFileTextView;
    private TextView mDateTextView;
    private TextView mDistanceTextView;
    private TextView mAscentTextView;
    private TextView mTotalTimeTextView;
    private TextView mAvgSpeedTextView;
    private TextView mMaxSpeedTextView;
    private ImageView mProfileImageView;

    private String mGpxFile;
    private Uri mGpxUri;
    private String mUnits;
    /**
     * Set to true by the OK action so that onPrepareOptionsMenu hides the help and OK items before
     * the window is captured. The shown code never sets it back to false.
     */
    private boolean mIsTakingScreenShot;

    /**
     * Draws the elevation profile of the first track only, and does nothing when the viewer found
     * no tracks. The first track's own color is used for the line, and the image view is updated
     * only if the drawer produced a bitmap.
     */
    private void showProfile(GpxViewer gpxViewer) {
        if (gpxViewer.getTrkGeoPoints().size() > 0) {
            final GpxDrawer gpxDrawer = new GpxDrawer(this, gpxViewer.getTrkGeoPoints().get(0), false, false);
            gpxDrawer.setColors(gpxViewer.getTrkProperties().get(0).color, 0x99e9eeda, 0xcc5a6046)
                    .setPostRunnable(() -> {
                        Bitmap eleBitmap = gpxDrawer.getEleBitmap();
                        if (eleBitmap != null) {
                            mProfileImageView.setImageBitmap(eleBitmap);
                        }
                    }).execute();
        }
    }

    /**
     * Copies the whole decor view through its drawing cache, which is turned on only for the copy.
     * The track name shown on screen becomes the image title, and a failed save is reported with a
     * toast instead of being thrown.
     */
    private void takeScreenShot() {
        View rootView = getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        try {
            Utils.putImageToGallery(this, bitmap, Bitmap.CompressFormat.PNG, "image/png", mFileTextView.getText().toString());
        } catch (IOException e) {
            Utils.toastNegative(this, getResources().getString(R.string.message_image_error), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        String tileSrc = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptype), null);
        String mapDir = mSharedPrefs.getString(getResources().getString(R.string.prefer_mapfile), null);
        mGpxFile = getIntent().getStringExtra(EXTRA_GPX_FILE);
        // When this Uri is non-null it takes precedence over the file path when the stream is
        // opened below.
        mGpxUri = getIntent().getParcelableExtra(EXTRA_GPX_URI);

        Integer trackColor = null;
        if (getIntent().hasExtra(EXTRA_COLOR)) {
            // The default of 0 is never used, because hasExtra was checked first.
            trackColor = getIntent().getIntExtra(EXTRA_COLOR, 0);
        }

        getSupportActionBar().setTitle(R.string.label_share);
        mHelpTextView.setText(R.string.help_share);
        mFileTextView = findViewById(R.id.fileTextView);
        mDateTextView = findViewById(R.id.dateTextView);
        mDistanceTextView = findViewById(R.id.distanceTextView);
        mAscentTextView = findViewById(R.id.ascentTextView);
        mTotalTimeTextView = findViewById(R.id.totalTimeTextView);
        mAvgSpeedTextView = findViewById(R.id.avgSpeedTextView);
        mMaxSpeedTextView = findViewById(R.id.maxSpeedTextView);
        mProfileImageView = findViewById(R.id.profileImageView);
        TextView sourceTextView = findViewById(R.id.sourceTextView);

        String defUnits = getResources().getString(R.string.prefer_units);
        // Only the exact value "UNITS_IMPER" changes the speed labels. Any other stored value
        // leaves the layout's labels as they are.
        mUnits = mSharedPrefs.getString(defUnits, "UNITS_METRIC");
        if (mUnits.equals("UNITS_IMPER")) {
            ((TextView) findViewById(R.id.avgSpeedLabelTextView)).setText("mph");
            ((TextView) findViewById(R.id.maxSpeedLabelTextView)).setText("mph");
        }

        mFileTextView.setText(Utils.extractFilenameWoExt(mGpxFile));

        mMapView = findViewById(R.id.mapView);
        String defMagnification = getResources().getString(R.string.prefer_magnification);
        String defMagnificationValue = getResources().getString(R.string.prefer_magnification_default);
        // The preference is stored as a string and parsed here, so a non-numeric stored value
        // throws.
        int magnification = Integer.parseInt(mSharedPrefs.getString(defMagnification, defMagnificationValue));
        mMapViewHelper = new MapViewHelper(this, mMapView, tileSrc, mapDir, null, null);
        int mapError = mMapViewHelper.setMapView(magnification);
        sourceTextView.setText(mMapViewHelper.getTileSource().getCopyrightNotice());
        // The notice color depends on whether setMapView reported an error and on the tile
        // source.
        sourceTextView.setTextColor(Utils.getTileSourceColor(mapError > 0, tileSrc));

        InputStream inputStream = null;
        try {
            if (mGpxUri == null) {
                inputStream = new FileInputStream(mGpxFile);
            } else {
                inputStream = getContentResolver().openInputStream(mGpxUri);
            }
        } catch (IOException e) {
            Utils.toastNegative(this, mGpxFile + ": " + getResources().getString(R.string.message_gpx_error), e);
            // On failure the map stays visible, but no track is drawn and no statistics are filled
            // in.
            return;
        }

        // Effectively final copies so the layout listener lambda can capture them.
        Integer finalTrackColor = trackColor;
        InputStream finalInputStream = inputStream;
        // The stream is opened now but handed to the viewer only when the map first lays out.
        mMapView.addOnFirstLayoutListener((v, left, top, right, bottom) -> {
            final GpxViewer gpxViewer = new GpxViewer(this, mMapView, "*",
                    Utils.extractFilenameWoExt(mGpxFile));
            gpxViewer.setDrawArrows(false)
                    .setTrackColor(finalTrackColor)
                    .setTrackColor1(finalTrackColor)
                    .setTrackWidth(10)
                    .setPostRunnable(() -> {
                        // The date comes from the first point of the first track. If that point's
                        // time is zero or negative, the date field keeps its layout text.
                        if (gpxViewer.getTrkGeoPoints().size() > 0
                                && gpxViewer.getTrkGeoPoints().get(0).size() > 0) {
                            long time = gpxViewer.getTrkGeoPoints().get(0).get(0).getTime();
                            if (time > 0) {
                                Date date = new Date(time);
                                mDateTextView.setText(String.format("%s %s",
                                        DateFormat.getDateInstance(DateFormat.SHORT).format(date),
                                        DateFormat.getTimeInstance(DateFormat.SHORT).format(date)));
                            }
                        }
                        // All statistics use track index 0. The average speed is derived from the
                        // total distance and this same total time.
                        long totalTime = gpxViewer.getTotalOrCalculatedTime(0);
                        DashboardActivity.showTotalTime(totalTime, mTotalTimeTextView);
                        DashboardActivity.showDistance(gpxViewer.getTotalDistance(0), mDistanceTextView, mUnits);
                        DashboardActivity.showAltitude(gpxViewer.getTotalAscent(0), mAscentTextView, mUnits);
                        DashboardActivity.showSpeed(gpxViewer.getTotalDistance(0), totalTime, mAvgSpeedTextView, mUnits);
                        DashboardActivity.showMaxSpeed(gpxViewer.getMaxSpeed(0), mMaxSpeedTextView, mUnits);
                        showProfile(gpxViewer);
                    }).execute(finalInputStream);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_common_light, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_help).setVisible(!mIsTakingScreenShot);
        menu.findItem(R.id.action_ok).setVisible(!mIsTakingScreenShot);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Order matters: restyle the bar and set the flag, then invalidate the menu so the items
        // are hidden, then ask for confirmation. If the dialog is dismissed without OK, the bar
        // stays restyled and the items stay hidden.
        if (item.getItemId() == R.id.action_ok) {
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.olive_dark, null)));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);
            mIsTakingScreenShot = true;
            invalidateOptionsMenu();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_share)
                    .setMessage(getResources().getString(R.string.message_share))
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        // The screenshot is taken before finish() so the activity window is still
                        // intact.
                        takeScreenShot();
                        finish();
                    }).show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

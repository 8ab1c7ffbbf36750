/*
 * Renders a GPX track's elevation profile, and optionally its speed profile, into fixed-size
 * bitmaps with achartengine. The constructor reads the unit preference and sets default colors,
 * and the chained setters may override line width and colors. execute then runs processData to
 * build distance-based datasets, and each draw method passes its dataset with a configured
 * renderer to drawProfile. The bitmaps are kept in fields for the getters, and an optional
 * runnable is called once drawing is done. All work happens inside execute on the calling thread.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.Utils;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer.FillOutsideLine;

public class GpxDrawer {
    // image size
    private static final int IMAGE_WIDTH = 960;
    private static final int IMAGE_HEIGHT = 720;

    // default drawing settings
    private static final int DEFAULT_LINE_WIDTH = 6;
    private static final int DEFAULT_LINE_COLOR = Color.RED;
    /**
     * Full-alpha ARGB values, used for the area under the elevation line and for the chart
     * background and margins.
     */
    private static final int DEFAULT_FILL_COLOR = 0xFF5A6046;
    private static final int DEFAULT_BACK_COLOR = 0xFFE9EEDA;

    private Context mContext;

    private int mLineWidth;
    private int mLineColor;
    private int mFillColor;
    private int mBackColor;

    /**
     * Read in order by processData; each point supplies a distance in metres used as the x value,
     * an altitude, and a time in milliseconds.
     */
    private List<GpxViewer.TrkGeoPoint> mTrkGeoPoints;
    /**
     * When false, execute skips the speed chart and getSpeedBitmap keeps its earlier value, which
     * is null on a new instance.
     */
    private boolean mDrawSpeedProfile;
    /**
     * Controls the titles and axis labels of both charts.
     */
    private boolean mEnableText;

    /**
     * Only the exact string UNITS_METRIC selects km, km/h and metres; any other stored value gives
     * miles, mph and feet.
     */
    private String mUnits;
    private XYMultipleSeriesDataset mSpeedDataset;
    private XYMultipleSeriesDataset mEleDataset;
    private Bitmap mSpeedBitmap;
    private Bitmap mEleBitmap;

    private Runnable mPostRunnable;

    public GpxDrawer(Context context, List<GpxViewer.TrkGeoPoint> trkGeoPoints,
                     boolean drawSpeedProfile, boolean enableText) {
        mContext = context;

        mTrkGeoPoints = trkGeoPoints;
        mDrawSpeedProfile = drawSpeedProfile;
        mEnableText = enableText;

        // determine the measurement system to use
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no stored preference the default UNITS_METRIC applies.
        mUnits = prefs.getString(mContext.getResources().getString(R.string.prefer_units),
                "UNITS_METRIC");

        // set up default drawing values - can be overridden by caller
        mLineWidth = DEFAULT_LINE_WIDTH;
        mLineColor = DEFAULT_LINE_COLOR;
        mFillColor = DEFAULT_FILL_COLOR;
        mBackColor = DEFAULT_BACK_COLOR;
    }

    // draw a speed or elevation profile to a bitmap
    private Bitmap drawProfile(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        renderer.setBackgroundColor(mBackColor);
        renderer.setApplyBackgroundColor(true);

        // set some chart margins to improve chart rendering
        renderer.setMargins(new int[] { 50, 60, 0, 0 });
        // The margins share the background color, so the whole bitmap has one background.
        renderer.setMarginsColor(mBackColor);

        // grid must be shown to force labels to think they have space (e.g., horz. axis labels)
        renderer.setGridColor(Color.GRAY);
        renderer.setShowGrid(true);
        renderer.setShowAxes(false);

        // no legend
        renderer.setShowLegend(false);

        // text turns on/off a lot of chart sub-elements
        if (mEnableText) {
            renderer.setChartTitleTextSize(50);
            // Labels use a color that contrasts with mBackColor, so they stay readable when
            // setColors changes the background.
            renderer.setLabelsColor(Utils.getContrastColor(mBackColor));
            renderer.setLabelsTextSize(40);
            renderer.setXLabelsColor(Utils.getContrastColor(mBackColor));
            renderer.setYLabelsColor(0, Utils.getContrastColor(mBackColor));
        } else {
            // Zero label counts hide the axis labels when text is off.
            renderer.setXLabels(0);
            renderer.setYLabels(0);
        }

        // get bitmap from achartengine library chart (custom view)
        GraphicalView chartView = ChartFactory.getCubeLineChartView(mContext, dataset, renderer, 0.3f);
        // Each call creates a new 960x720 bitmap and draws the chart view straight into it through
        // a Canvas.
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        chartView.draw(new Canvas(bitmap));
        return bitmap;
    }

    // create distance-based datasets
    private void processData() {
        // Both series have empty titles because the legend is hidden.
        XYSeries speedSeries = new XYSeries("");
        XYSeries eleSeries = new XYSeries("");

        // lastDistance and lastTime start at 0, so the first point's deltas are measured from
        // zero.
        double lastDistance = 0, currDistance, plotDistance, distanceDelta, altitude;
        double averageSpeed;
        long lastTime = 0, currTime, timeDelta;

        for (GpxViewer.TrkGeoPoint geoPoint : mTrkGeoPoints) {
            currDistance = geoPoint.getDistance();
            distanceDelta = currDistance - lastDistance;
            altitude = geoPoint.getAltitude();

            currTime = geoPoint.getTime();
            timeDelta = currTime - lastTime;

            // convert delta time from ms to hours
            double deltaHrs = timeDelta * 0.001 / 3600.0;

            // Every value is converted from metres on each pass, while the raw distance is kept
            // for the next delta.
            if (mUnits.equals("UNITS_METRIC")) {
                // convert distances from m to km
                plotDistance = currDistance * 0.001;
                distanceDelta *= 0.001;
            } else {
                // convert distances from m to mi
                plotDistance = GpsUtils.mToMi(currDistance);
                distanceDelta = GpsUtils.mToMi(distanceDelta);

                // convert altitude from m to ft
                altitude = GpsUtils.mToFt(altitude);
            }

            // Speed is the distance covered since the previous point divided by the time between
            // them; 500 m in 60000 ms gives deltaHrs 0.016667, and 0.5 km / 0.016667 h = 30 km/h.
            // Points with equal times get 0 instead of a division by zero.
            averageSpeed = deltaHrs == 0f ? 0 : distanceDelta / deltaHrs;

            // save distances in km/mi
            speedSeries.add(plotDistance, averageSpeed);
            eleSeries.add(plotDistance, altitude);

            // keep last distance in m
            lastDistance = currDistance;
            // Time stays in milliseconds; only each delta is converted to hours.
            lastTime = currTime;
        }

        // Each dataset holds one series and is replaced on every processData call.
        mSpeedDataset = new XYMultipleSeriesDataset();
        mSpeedDataset.addSeries(speedSeries);
        mEleDataset = new XYMultipleSeriesDataset();
        mEleDataset.addSeries(eleSeries);
    }

    private void drawSpeedProfile() {
        // init the renderer
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setLineWidth(mLineWidth);
        seriesRenderer.setColor(mLineColor);

        XYMultipleSeriesRenderer multRenderer = new XYMultipleSeriesRenderer();
        multRenderer.addSeriesRenderer(seriesRenderer);

        if (mEnableText) {
            // The title is shown only with text enabled, and its unit follows the same rule as
            // processData.
            if (mUnits.equals("UNITS_METRIC"))
                multRenderer.setChartTitle("Speed [km/h]");
            else
                multRenderer.setChartTitle("Speed [mph]");
        }

        mSpeedBitmap = drawProfile(mSpeedDataset, multRenderer);
    }

    private void drawElevationProfile() {
        // init the renderer
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setLineWidth(mLineWidth);
        seriesRenderer.setColor(mLineColor);
        // The area below the elevation line is filled with mFillColor; the speed chart has no
        // fill.
        FillOutsideLine fill = new FillOutsideLine(FillOutsideLine.Type.BELOW);
        fill.setColor(mFillColor);
        seriesRenderer.addFillOutsideLine(fill);

        XYMultipleSeriesRenderer multRenderer = new XYMultipleSeriesRenderer();
        multRenderer.addSeriesRenderer(seriesRenderer);

        if (mEnableText) {
            if (mUnits.equals("UNITS_METRIC"))
                multRenderer.setChartTitle("Elevation [m]");
            else
                multRenderer.setChartTitle("Elevation [ft]");
        }

        mEleBitmap = drawProfile(mEleDataset, multRenderer);
    }

    /**
     * Returns a new array on every call, so callers may change it freely.
     */
    public static int[] getMarginParams() {
        return new int[] { 60, 50, 60, 96 };
    }

    /**
     * The setters return this for chaining and only affect bitmaps drawn by a later execute.
     */
    public GpxDrawer setLineWidth(int width) {
        mLineWidth = width;
        return this;
    }

    public GpxDrawer setLineColor(int color) {
        mLineColor = color;
        return this;
    }

    /**
     * One call replaces all three colors, including the background that drawProfile also uses for
     * margins and label contrast.
     */
    public GpxDrawer setColors(int lineColor, int fillColor, int backColor) {
        mLineColor = lineColor;
        mFillColor = fillColor;
        mBackColor = backColor;

        return this;
    }

    public GpxDrawer setPostRunnable(Runnable runnable) {
        mPostRunnable = runnable;
        return this;
    }

    public Bitmap getSpeedBitmap() {
        return mSpeedBitmap;
    }

    public Bitmap getEleBitmap() {
        return mEleBitmap;
    }

    /**
     * processData must run first because both draw methods read the datasets it builds; the post
     * runnable runs after the bitmaps are set, so it can read them through the getters.
     */
    public void execute() {
        processData();
        if (mDrawSpeedProfile)
            drawSpeedProfile();
        drawElevationProfile();

        if (mPostRunnable != null)
            mPostRunnable.run();
    }
}

// Small stand-in for the AChartEngine library (org.achartengine, not served by any registry),
// written from its callers in this app: the look of a whole chart (background, margins, grid,
// axes, title and labels) and the renderers of its series.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    // top, left, bottom, right
    private int[] mMargins = { 20, 30, 10, 20 };
    private int mMarginsColor = Color.TRANSPARENT;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private boolean mShowGrid;
    private boolean mShowAxes = true;
    private int mAxesColor = Color.LTGRAY;
    private boolean mShowLegend = true;
    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private int mLabelsColor = Color.LTGRAY;
    private float mLabelsTextSize = 10;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;
    private int mXLabels = 5;
    private int mYLabels = 5;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public int[] getMargins() {
        return mMargins;
    }

    /**
     * @param margins top, left, bottom and right margin in pixels
     */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }

    public boolean isShowAxes() {
        return mShowAxes;
    }

    public void setShowAxes(boolean showAxes) {
        mShowAxes = showAxes;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
    }

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setChartTitleTextSize(float textSize) {
        mChartTitleTextSize = textSize;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    /**
     * The scale argument is ignored in this stub, so every scale gets the same color; AChartEngine
     * keeps one color per y scale and reads the entry at that index.
     */
    public int getYLabelsColor(int scale) {
        return mYLabelsColor;
    }

    /**
     * @param scale index of the y scale; this chart has one
     */
    public void setYLabelsColor(int scale, int color) {
        // The scale is ignored and this one color serves all scales, unlike AChartEngine, which
        // sets only the entry of the given scale.
        mYLabelsColor = color;
    }

    public int getXLabels() {
        return mXLabels;
    }

    /**
     * @param xLabels approximate number of x labels and grid lines; 0 hides them
     */
    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }
}

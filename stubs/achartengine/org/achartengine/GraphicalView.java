// Small stand-in for the AChartEngine library (org.achartengine, not served by any registry),
// written from its callers in this app: a view drawing a cubic line chart with its fills, grid,
// labels and title. It also draws into a plain Canvas (view.draw(new Canvas(bitmap))) without
// being laid out, then taking the canvas size.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer.FillOutsideLine;

import java.util.Locale;

/**
 * This stub has no touch handling, unlike AChartEngine's GraphicalView, which pans and zooms on
 * touch when the renderer allows it.
 */
public class GraphicalView extends View {
    // Space between a label and the plot edge
    private static final float LABEL_PADDING = 6;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final float mSmoothness;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mLeft, mTop, mRight, mBottom;
    private double mMinX, mMaxX, mMinY, mMaxY;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mSmoothness = smoothness;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No legend is ever drawn here, whatever the renderer says, unlike AChartEngine, which
        // draws one below the chart when the legend is shown.
        int width = getWidth() > 0 ? getWidth() : canvas.getWidth();
        int height = getHeight() > 0 ? getHeight() : canvas.getHeight();
        int[] margins = mRenderer.getMargins();
        mTop = margins[0];
        mLeft = margins[1];
        mBottom = height - margins[2];
        mRight = width - margins[3];

        mPaint.setStyle(Paint.Style.FILL);
        if (mRenderer.isApplyBackgroundColor()) {
            mPaint.setColor(mRenderer.getMarginsColor());
            canvas.drawRect(0, 0, width, height, mPaint);
            mPaint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(mLeft, mTop, mRight, mBottom, mPaint);
        }

        if (setRanges()) {
            drawGrid(canvas, false);
            canvas.save();
            canvas.clipRect(mLeft, mTop, mRight, mBottom);
            for (int i = 0; i < mDataset.getSeriesCount(); i++) {
                int count = mRenderer.getSeriesRendererCount();
                if (count > 0) drawSeries(canvas, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i % count));
            }
            canvas.restore();
            drawGrid(canvas, true);
        }

        if (mRenderer.isShowAxes()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1);
            mPaint.setColor(mRenderer.getAxesColor());
            canvas.drawLine(mLeft, mTop, mLeft, mBottom, mPaint);
            canvas.drawLine(mLeft, mBottom, mRight, mBottom, mPaint);
        }

        String title = mRenderer.getChartTitle();
        if (title != null && !title.isEmpty()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mRenderer.getLabelsColor());
            mPaint.setTextSize(mRenderer.getChartTitleTextSize());
            mPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = Math.max(mTop - mPaint.descent(), -mPaint.ascent());
            canvas.drawText(title, width / 2f, baseline, mPaint);
        }
    }

    /**
     * Sets the value ranges from the data; y gets 5 % room above and below.
     * @return false when there are no points
     */
    private boolean setRanges() {
        // Ranges always come from the data here, unlike AChartEngine, which uses the renderer's
        // axis minimum and maximum where they are set.
        mMinX = mMinY = Double.MAX_VALUE;
        mMaxX = mMaxY = -Double.MAX_VALUE;
        int points = 0;

        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                mMinX = Math.min(mMinX, series.getX(j));
                mMaxX = Math.max(mMaxX, series.getX(j));
                mMinY = Math.min(mMinY, series.getY(j));
                mMaxY = Math.max(mMaxY, series.getY(j));
                points++;
            }
        }
        if (points == 0) return false;

        if (mMaxX == mMinX) {
            mMinX -= 1;
            mMaxX += 1;
        }
        if (mMaxY == mMinY) {
            mMinY -= 1;
            mMaxY += 1;
        }
        double pad = (mMaxY - mMinY) * 0.05;
        mMinY -= pad;
        mMaxY += pad;
        return true;
    }

    private float toPixelX(double x) {
        return (float) (mLeft + (x - mMinX) / (mMaxX - mMinX) * (mRight - mLeft));
    }

    private float toPixelY(double y) {
        return (float) (mBottom - (y - mMinY) / (mMaxY - mMinY) * (mBottom - mTop));
    }

    /**
     * Grid lines (under the series) or labels (over them) at round values; a label count of 0
     * leaves that axis bare. Labels stay inside the plot area, x labels along its bottom and y
     * labels along its left side, and get a halo of the background colour.
     */
    private void drawGrid(Canvas canvas, boolean labels) {
        float textSize = mRenderer.getLabelsTextSize();
        mPaint.setTextSize(textSize);

        if (mRenderer.getXLabels() > 0) {
            double step = getStep(mMaxX - mMinX, mRenderer.getXLabels());
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (long k = (long) Math.ceil(mMinX / step); k * step <= mMaxX; k++) {
                float x = toPixelX(k * step);
                if (!labels) {
                    drawGridLine(canvas, x, mTop, x, mBottom);
                    continue;
                }
                String text = format(k * step, step);
                float half = mPaint.measureText(text) / 2;
                x = Math.max(mLeft + half, Math.min(mRight - half, x));
                // Drawn inside the plot area here, unlike AChartEngine, which puts axis labels in
                // the margins outside the axes.
                drawLabel(canvas, text, x, mBottom - LABEL_PADDING, mRenderer.getXLabelsColor());
            }
        }

        if (mRenderer.getYLabels() > 0) {
            double step = getStep(mMaxY - mMinY, mRenderer.getYLabels());
            mPaint.setTextAlign(Paint.Align.LEFT);
            for (long k = (long) Math.ceil(mMinY / step); k * step <= mMaxY; k++) {
                float y = toPixelY(k * step);
                if (!labels) drawGridLine(canvas, mLeft, y, mRight, y);
                // No y label where the x labels are
                else if (y < mBottom - textSize - 2 * LABEL_PADDING)
                    drawLabel(canvas, format(k * step, step), mLeft + LABEL_PADDING, y - LABEL_PADDING, mRenderer.getYLabelsColor(0));
            }
        }
    }

    private void drawLabel(Canvas canvas, String text, float x, float y, int color) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mPaint.getTextSize() / 6);
        mPaint.setColor(mRenderer.getBackgroundColor());
        canvas.drawText(text, x, y, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        canvas.drawText(text, x, y, mPaint);
    }

    private void drawGridLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        if (!mRenderer.isShowGrid()) return;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(mRenderer.getGridColor());
        canvas.drawLine(x1, y1, x2, y2, mPaint);
    }

    /**
     * Round step (1, 2 or 5 times a power of ten) giving about count steps over range.
     */
    private static double getStep(double range, int count) {
        double raw = range / count;
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / power;
        double nice = fraction < 1.5 ? 1 : fraction < 3 ? 2 : fraction < 7 ? 5 : 10;
        return nice * power;
    }

    private static String format(double value, double step) {
        if (step >= 1) return String.valueOf(Math.round(value));
        int decimals = (int) Math.ceil(-Math.log10(step));
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * The points are joined by cubic curves whose control points follow the direction from the
     * previous to the next point, scaled by the smoothness.
     */
    private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer renderer) {
        int n = series.getItemCount();
        if (n == 0) return;

        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = toPixelX(series.getX(i));
            ys[i] = toPixelY(series.getY(i));
        }

        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        float s = mSmoothness / 2;
        for (int i = 0; i < n - 1; i++) {
            int prev = Math.max(i - 1, 0);
            int next = Math.min(i + 2, n - 1);
            path.cubicTo(xs[i] + (xs[i + 1] - xs[prev]) * s, ys[i] + (ys[i + 1] - ys[prev]) * s,
                    xs[i + 1] - (xs[next] - xs[i]) * s, ys[i + 1] - (ys[next] - ys[i]) * s,
                    xs[i + 1], ys[i + 1]);
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (FillOutsideLine fill : renderer.getFillOutsideLine()) {
            float edge = fill.getType() == FillOutsideLine.Type.BELOW ? mBottom : mTop;
            Path area = new Path(path);
            area.lineTo(xs[n - 1], edge);
            area.lineTo(xs[0], edge);
            area.close();
            mPaint.setColor(fill.getColor());
            canvas.drawPath(area, mPaint);
        }

        mPaint.setColor(renderer.getColor());
        if (n == 1) {
            canvas.drawCircle(xs[0], ys[0], renderer.getLineWidth(), mPaint);
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(renderer.getLineWidth());
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(path, mPaint);
    }
}

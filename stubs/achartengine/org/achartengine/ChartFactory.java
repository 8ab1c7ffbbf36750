// Small stand-in for the AChartEngine library (org.achartengine, not served by any registry),
// written from its callers in this app: makes the chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /**
     * Line chart whose points are joined by cubic curves.
     * @param smoothness 0 gives straight segments; larger values give rounder curves
     */
    public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                     XYMultipleSeriesRenderer renderer, float smoothness) {
        // Unlike AChartEngine, nothing throws here for a null or mismatched dataset and renderer.
        return new GraphicalView(context, dataset, renderer, smoothness);
    }
}

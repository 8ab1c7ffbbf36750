// Small stand-in for the AChartEngine library (org.achartengine, not served by any registry),
// written from its callers in this app: how one series is drawn (line and fills).
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private final List<FillOutsideLine> mFills = new ArrayList<>();

    /**
     * Area filled between the line and an edge of the chart.
     */
    public static class FillOutsideLine {
        /**
         * Only BELOW and ABOVE exist in this stub; AChartEngine's Type also has NONE and the
         * BOUNDS_ALL, BOUNDS_BELOW and BOUNDS_ABOVE kinds.
         */
        public enum Type { BELOW, ABOVE }

        private final Type mType;
        private int mColor = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            mType = type;
        }

        public Type getType() {
            return mType;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        mFills.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return mFills.toArray(new FillOutsideLine[0]);
    }
}

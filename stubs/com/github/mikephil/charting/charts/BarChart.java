/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a bar chart. Each entry is a
 * bar at its x from 0 to its value; a stacked entry piles its values up (positives above 0,
 * negatives below). The colour of each drawn piece is the data set's colour at the running piece
 * index, so a one-value bar takes the colour of its entry index.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitBars(boolean enabled) {
    }

    @Override
    float[] xRange() {
        float[] r = super.xRange();
        return new float[]{r[0] - 0.5f, r[1] + 0.5f};
    }

    @Override
    float[] lowHigh(Entry e) {
        float low = 0;
        float high = 0;
        for (float v : ((BarEntry) e).getYVals()) {
            if (v < 0) {
                low += v;
            } else {
                high += v;
            }
        }
        return new float[]{low, high};
    }

    @Override
    void drawData(Canvas canvas, RectF c, float[] xr, float[] leftRange, float[] rightRange) {
        if (data == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        float half = Math.max(0.5f, c.width() / (xr[1] - xr[0]) * 0.4f);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<?> set = data.getSet(s);
            float[] yr = set.getAxisDependency() == axisLeft.getAxisDependency() ? leftRange : rightRange;
            int piece = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = (BarEntry) set.getEntryForIndex(i);
                float x = px(e.getX(), c, xr);
                float pos = 0;
                float neg = 0;
                for (float v : e.getYVals()) {
                    paint.setColor(set.getColor(piece++));
                    float from = v < 0 ? neg : pos;
                    float to = from + v;
                    if (v < 0) {
                        neg = to;
                    } else {
                        pos = to;
                    }
                    float top = py(Math.max(from, to), c, yr);
                    float bottom = py(Math.min(from, to), c, yr);
                    canvas.drawRect(x - half, top, x + half, Math.max(bottom, top + 1), paint);
                }
            }
        }
    }
}

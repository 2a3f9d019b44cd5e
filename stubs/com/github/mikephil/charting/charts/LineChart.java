/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a line chart. Each data set is
 * a polyline through its entries on its own axis, in its colour and width, filled below when asked.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void drawData(Canvas canvas, RectF c, float[] xr, float[] leftRange, float[] rightRange) {
        if (data == null) {
            return;
        }
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = (LineDataSet) data.getSet(s);
            float[] yr = set.getAxisDependency() == axisLeft.getAxisDependency() ? leftRange : rightRange;
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(px(e.getX(), c, xr), py(e.getY(), c, yr));
                } else {
                    path.lineTo(px(e.getX(), c, xr), py(e.getY(), c, yr));
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(px(set.getEntryForIndex(set.getEntryCount() - 1).getX(), c, xr), c.bottom);
                fill.lineTo(px(set.getEntryForIndex(0).getX(), c, xr), c.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
            // Only the line path and the optional fill are drawn; the library also draws a circle
            // at each entry by default, which this stub never does.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth(1);
        }
    }
}

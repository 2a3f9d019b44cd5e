/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts): a stick chart with moving-average
 * lines drawn over the sticks, one point per bar at its centre, each in its line's colour.
 */
package cn.limc.androidcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.LineEntity;

import java.util.List;

public class MAStickChart extends StickChart {
    List<LineEntity<DateValueEntity>> linesData;

    public MAStickChart(Context context) {
        super(context);
    }

    public MAStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MAStickChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLinesData(List<LineEntity<DateValueEntity>> linesData) {
        this.linesData = linesData;
    }

    @Override
    double[] valueRange() {
        double[] range = super.valueRange();
        if (linesData != null) {
            for (LineEntity<DateValueEntity> line : linesData) {
                List<DateValueEntity> data = line.getLineData();
                for (int i = 0; data != null && i < Math.min(count(), data.size()); i++) {
                    range[0] = Math.min(range[0], data.get(i).getValue());
                    range[1] = Math.max(range[1], data.get(i).getValue());
                }
            }
        }
        return range;
    }

    @Override
    void drawSticks(Canvas canvas, double min, double max) {
        super.drawSticks(canvas, min, max);
        drawLines(canvas, min, max);
    }

    void drawLines(Canvas canvas, double min, double max) {
        if (linesData == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        for (LineEntity<DateValueEntity> line : linesData) {
            List<DateValueEntity> data = line.getLineData();
            if (data == null) {
                continue;
            }
            paint.setColor(line.getLineColor());
            for (int i = 1; i < Math.min(count(), data.size()); i++) {
                canvas.drawLine(xCenterOf(i - 1), yOf(data.get(i - 1).getValue(), min, max),
                        xCenterOf(i), yOf(data.get(i).getValue(), min, max), paint);
            }
        }
        paint.setStrokeWidth(1);
    }
}

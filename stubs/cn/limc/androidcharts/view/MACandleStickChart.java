/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts): a candlestick chart with moving-average
 * lines. A candle is red when it closes at or above its open and green otherwise, with a wick from
 * low to high.
 */
package cn.limc.androidcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import cn.limc.androidcharts.entity.OHLCEntity;

public class MACandleStickChart extends MAStickChart {
    public MACandleStickChart(Context context) {
        super(context);
    }

    public MACandleStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MACandleStickChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void drawSticks(Canvas canvas, double min, double max) {
        float width = Math.max(1, barWidth() * 0.8f);
        for (int i = 0; i < count(); i++) {
            OHLCEntity candle = (OHLCEntity) stickData.get(i);
            paint.setColor(candle.getClose() >= candle.getOpen() ? Color.RED : Color.GREEN);
            float x = xCenterOf(i);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x, yOf(candle.getHigh(), min, max), x, yOf(candle.getLow(), min, max), paint);
            paint.setStyle(Paint.Style.FILL);
            float top = yOf(Math.max(candle.getOpen(), candle.getClose()), min, max);
            float bottom = yOf(Math.min(candle.getOpen(), candle.getClose()), min, max);
            canvas.drawRect(x - width / 2, top, x + width / 2, Math.max(bottom, top + 1), paint);
        }
        drawLines(canvas, min, max);
    }
}

/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no reachable registry
 * serves: the part that bar and line charts share. It really draws: the content area inside the
 * view-port offsets, the left and right axes with their grid and labels, x labels through the
 * formatter, limit lines of every axis, the legend, and the data (drawn by the subclass). A tap
 * selects the entry nearest to it and tells the listener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    T data;
    /**
     * The description is kept but never drawn by this stub, unlike the library, which draws its
     * text in a corner of the chart.
     */
    final Description description = new Description();
    final Legend legend = new Legend();
    final XAxis xAxis = new XAxis();
    final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    float[] viewPortOffsets;
    boolean touchEnabled = true;
    OnChartValueSelectedListener selectionListener;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final float density;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * Empty in this stub, since onDraw recomputes every range anyway; in the library this call
     * recalculates the axis minimum, maximum and offsets from the data.
     */
    public void notifyDataSetChanged() {
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortOffsets = new float[]{left, top, right, bottom};
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /**
     * From here through setDragDecelerationFrictionCoef each setter ignores its argument, so zoom,
     * drag, borders, grid background and value-count limits have no effect, whereas the library
     * applies every one of them.
     */
    public void setMaxVisibleValueCount(int count) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** The area the data is drawn in. */
    RectF content() {
        if (viewPortOffsets != null) {
            return new RectF(viewPortOffsets[0], viewPortOffsets[1],
                    getWidth() - viewPortOffsets[2], getHeight() - viewPortOffsets[3]);
        }
        // Without explicit offsets the stub uses a fixed 8 dp padding, plus extra room at the
        // bottom for the legend; the library computes its offsets from axis label widths and
        // legend size.
        float pad = 8 * density;
        float bottom = legend.isEnabled() ? 3 * pad : pad;
        return new RectF(pad, pad, getWidth() - pad, getHeight() - bottom);
    }

    /** x range of the data, widened by the subclass where its marks need room. */
    float[] xRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
            DataSet<?> set = data.getSet(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getX());
                max = Math.max(max, set.getEntryForIndex(i).getX());
            }
        }
        return min > max ? new float[]{0, 1} : new float[]{min, Math.max(max, min + 1)};
    }

    /** y range of the sets that belong to an axis (low and high of each entry). */
    float[] yRange(YAxis axis) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
            DataSet<?> set = data.getSet(s);
            if (set.getAxisDependency() != axis.getAxisDependency()) {
                continue;
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                float[] lowHigh = lowHigh(set.getEntryForIndex(i));
                min = Math.min(min, lowHigh[0]);
                max = Math.max(max, lowHigh[1]);
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        return axis.range(min, max);
    }

    float[] lowHigh(Entry e) {
        return new float[]{e.getY(), e.getY()};
    }

    float px(float x, RectF c, float[] xr) {
        return c.left + c.width() * (x - xr[0]) / (xr[1] - xr[0]);
    }

    float py(float y, RectF c, float[] yr) {
        return c.bottom - c.height() * (y - yr[0]) / (yr[1] - yr[0]);
    }

    abstract void drawData(Canvas canvas, RectF c, float[] xr, float[] leftRange, float[] rightRange);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF c = content();
        float[] xr = xRange();
        float[] leftRange = yRange(axisLeft);
        float[] rightRange = yRange(axisRight);

        drawAxis(canvas, c, axisLeft, leftRange, true);
        drawAxis(canvas, c, axisRight, rightRange, false);
        drawData(canvas, c, xr, leftRange, rightRange);

        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() && data != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize() * density);
            int n = xAxis.getLabelCount();
            for (int i = 0; i < n; i++) {
                float x = xr[0] + (xr[1] - xr[0]) * i / (n - 1);
                String label = xAxis.getFormattedLabel(x);
                float left = Math.min(Math.max(c.left, px(x, c, xr) - paint.measureText(label) / 2),
                        c.right - paint.measureText(label));
                canvas.drawText(label, left, c.bottom - 2, paint);
            }
        }
        for (LimitLine line : xAxis.getLimitLines()) {
            float x = px(line.getLimit(), c, xr);
            drawLimitLine(canvas, line, x, c.top, x, c.bottom);
        }
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = py(line.getLimit(), c, leftRange);
            drawLimitLine(canvas, line, c.left, y, c.right, y);
        }
        for (LimitLine line : axisRight.getLimitLines()) {
            float y = py(line.getLimit(), c, rightRange);
            drawLimitLine(canvas, line, c.left, y, c.right, y);
        }
        drawLegend(canvas);
    }

    void drawAxis(Canvas canvas, RectF c, YAxis axis, float[] range, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setTextSize(axis.getTextSize() * density);
        int n = axis.getLabelCount();
        for (int i = 0; i < n; i++) {
            float value = range[0] + (range[1] - range[0]) * i / (n - 1);
            float y = py(value, c, range);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                // Grid lines take the axis line colour here; the library draws them in the axis's
                // separate grid colour.
                paint.setColor(axis.getAxisLineColor());
                paint.setPathEffect(axis.getGridDashPathEffect());
                canvas.drawLine(c.left, y, c.right, y, paint);
                paint.setPathEffect(null);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(axis.getTextColor());
                String label = axis.getFormattedLabel(value);
                float x = left ? c.left + 2 : c.right - paint.measureText(label) - 2;
                canvas.drawText(label, x, Math.max(c.top + paint.getTextSize(), y - 2), paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axis.getAxisLineColor());
            paint.setPathEffect(axis.getAxisLineDashPathEffect());
            float x = left ? c.left : c.right;
            canvas.drawLine(x, c.top, x, c.bottom, paint);
            paint.setPathEffect(null);
        }
    }

    void drawLimitLine(Canvas canvas, LimitLine line, float x0, float y0, float x1, float y1) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(line.getLineColor());
        paint.setStrokeWidth(Math.max(1, line.getLineWidth() * density));
        paint.setPathEffect(line.getDashPathEffect());
        canvas.drawLine(x0, y0, x1, y1, paint);
        paint.setPathEffect(null);
        paint.setStrokeWidth(1);
        if (line.getLabel() != null && line.getLabel().length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getTextColor());
            paint.setTextSize(line.getTextSize() * density);
            boolean right = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            boolean top = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
            float x = right ? x1 - paint.measureText(line.getLabel()) - 2 : x0 + 2;
            float y = top ? y0 - 2 : y1 + paint.getTextSize();
            canvas.drawText(line.getLabel(), x, y, paint);
        }
    }

    void drawLegend(Canvas canvas) {
        if (!legend.isEnabled() || data == null) {
            return;
        }
        paint.setTextSize(legend.getTextSize() * density);
        float x = 8 * density;
        float y = getHeight() - 6 * density;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<?> set = data.getSet(s);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor());
            float size = paint.getTextSize();
            if (legend.getForm() == Legend.LegendForm.LINE) {
                canvas.drawRect(x, y - size / 2 - density, x + size, y - size / 2 + density, paint);
            } else {
                canvas.drawRect(x, y - size, x + size, y, paint);
            }
            x += size * 1.3f;
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x, y, paint);
            x += paint.measureText(set.getLabel()) + size;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        // Each down or move reports the entry with the nearest x across all sets and draws no
        // highlight, and onNothingSelected fires only when no entries exist; the library draws the
        // highlight and calls onNothingSelected when a tap on the highlighted value clears it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            RectF c = content();
            float[] xr = xRange();
            float x = xr[0] + (event.getX() - c.left) / c.width() * (xr[1] - xr[0]);
            Entry nearest = null;
            int nearestSet = -1;
            for (int s = 0; s < data.getDataSetCount(); s++) {
                DataSet<?> set = data.getSet(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                        nearest = e;
                        nearestSet = s;
                    }
                }
            }
            if (selectionListener != null) {
                if (nearest != null) {
                    selectionListener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY(), nearestSet));
                } else {
                    selectionListener.onNothingSelected();
                }
            }
        }
        return true;
    }
}

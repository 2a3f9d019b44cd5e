/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no reachable registry
 * serves: an axis: labels through its formatter, grid lines, a fixed or data-driven range, limit lines.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps axis settings in plain fields, with some setters doing less than the library's.
 */
public abstract class AxisBase extends ComponentBase {
    boolean drawGridLines = true;
    boolean drawAxisLine = true;
    boolean drawLabels = true;
    int axisLineColor = Color.GRAY;
    DashPathEffect axisLineDashPathEffect;
    DashPathEffect gridDashPathEffect;
    int labelCount = 6;
    boolean customMaximum;
    boolean customMinimum;
    float axisMaximum;
    float axisMinimum;
    IAxisValueFormatter valueFormatter;
    final List<LimitLine> limitLines = new ArrayList<LimitLine>();

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineDashedLine(DashPathEffect effect) {
        axisLineDashPathEffect = effect;
    }

    public DashPathEffect getAxisLineDashPathEffect() {
        return axisLineDashPathEffect;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public void setLabelCount(int count) {
        // Only the lower bound of 2 applies here; the library also caps the count at 25.
        labelCount = Math.max(2, count);
    }

    /**
     * The force flag is ignored here; the library records it to draw exactly that many labels.
     */
    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    /** The range to draw: the set ends where given, else the data's, always non-empty. */
    public float[] range(float dataMin, float dataMax) {
        float min = customMinimum ? axisMinimum : dataMin;
        float max = customMaximum ? axisMaximum : dataMax;
        if (max <= min) {
            max = min + 1;
        }
        return new float[]{min, max};
    }

    /**
     * Empty in this stub; the library stores this flag.
     */
    public void setGranularityEnabled(boolean enabled) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this)
                : String.valueOf(Math.round(value));
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeLimitLine(LimitLine line) {
        limitLines.remove(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}

/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no reachable registry
 * serves: entries with a label, colours and the axis they belong to.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps entries, colours, a label and an axis side.
 */
public abstract class DataSet<T extends Entry> {
    protected List<Integer> mColors = new ArrayList<Integer>();
    protected List<T> mValues;
    final String label;
    YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> values, String label) {
        mValues = values;
        this.label = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public String getLabel() {
        return label;
    }

    public void setValues(List<T> values) {
        mValues = values;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(int... colors) {
        mColors.clear();
        for (int c : colors) {
            mColors.add(c);
        }
    }

    public int getColor() {
        return mColors.get(0);
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    /**
     * Ignored here; the library stores whether values are drawn.
     */
    public void setDrawValues(boolean enabled) {
    }

    /**
     * Ignored here; the library stores the highlight colour.
     */
    public void setHighLightColor(int color) {
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }
}

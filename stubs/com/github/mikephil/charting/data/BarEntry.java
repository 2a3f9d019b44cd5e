/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no reachable registry
 * serves: one bar: a stack of values, its y their sum.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        yVals = vals;
    }

    private static float sum(float[] vals) {
        float s = 0;
        for (float v : vals) {
            s += v;
        }
        return s;
    }

    public float[] getYVals() {
        return yVals;
    }
}

/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no reachable registry
 * serves: a data set of a line.
 */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}

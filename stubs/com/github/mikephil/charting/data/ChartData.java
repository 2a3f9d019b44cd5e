/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no reachable registry
 * serves: the data sets a chart draws.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {
    final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = new ArrayList<T>(dataSets);
    }

    public void setValueTextColor(int color) {
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** The sets as the entries-holding data sets that they are. */
    public DataSet<?> getSet(int index) {
        return (DataSet<?>) dataSets.get(index);
    }

    public void notifyDataChanged() {
    }
}

/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * a titled, coloured line over the sticks (lineData may be null: nothing is drawn).
 */
package cn.limc.androidcharts.entity;

import java.util.List;

public class LineEntity<T> {
    private String title;
    private int lineColor;
    private List<T> lineData;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineData(List<T> lineData) {
        this.lineData = lineData;
    }

    public List<T> getLineData() {
        return lineData;
    }
}

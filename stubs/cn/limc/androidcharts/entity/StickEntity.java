/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * a stick from low to high.
 */
package cn.limc.androidcharts.entity;

public class StickEntity implements IStickEntity {
    private final double high;
    private final double low;
    private final int date;

    public StickEntity(double high, double low, int date) {
        this.high = high;
        this.low = low;
        this.date = date;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public int getDate() {
        return date;
    }
}

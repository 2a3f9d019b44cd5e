/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * one candle: open, high, low, close.
 */
package cn.limc.androidcharts.entity;

public class OHLCEntity extends StickEntity {
    private final double open;
    private final double close;

    public OHLCEntity(double open, double high, double low, double close, int date) {
        super(high, low, date);
        this.open = open;
        this.close = close;
    }

    public double getOpen() {
        return open;
    }

    public double getClose() {
        return close;
    }
}

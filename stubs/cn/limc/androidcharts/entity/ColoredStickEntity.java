/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * a stick drawn in its own colour.
 */
package cn.limc.androidcharts.entity;

public class ColoredStickEntity extends StickEntity {
    private final int color;

    public ColoredStickEntity(double high, double low, int date, int color) {
        super(high, low, date);
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}

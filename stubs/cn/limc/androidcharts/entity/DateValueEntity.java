/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * one point of a line.
 */
package cn.limc.androidcharts.entity;

public class DateValueEntity implements IHasDate {
    private final float value;
    private final int date;

    public DateValueEntity(float value, int date) {
        this.value = value;
        this.date = date;
    }

    public float getValue() {
        return value;
    }

    public int getDate() {
        return date;
    }
}

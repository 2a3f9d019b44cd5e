/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * a value with a high and a low end.
 */
package cn.limc.androidcharts.entity;

public interface IMeasurable {
    double getHigh();

    double getLow();
}

/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * the sticks a chart shows.
 */
package cn.limc.androidcharts.entity;

public interface IChartData<T> {
    int size();

    T get(int index);
}

/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * the area inside a chart's paddings where the data is drawn.
 */
package cn.limc.androidcharts.common;

public interface IQuadrant {
    float getQuadrantPaddingWidth();
}

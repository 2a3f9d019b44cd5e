/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * a value that belongs to a date (yyyyMMdd as an int).
 */
package cn.limc.androidcharts.entity;

public interface IHasDate {
    int getDate();
}

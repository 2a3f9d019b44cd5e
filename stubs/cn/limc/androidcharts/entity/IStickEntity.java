/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * one stick (bar) of a stick chart.
 */
package cn.limc.androidcharts.entity;

public interface IStickEntity extends IMeasurable, IHasDate {
}

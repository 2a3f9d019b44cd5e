/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * chart data over a copy of a list.
 */
package cn.limc.androidcharts.entity;

import java.util.ArrayList;
import java.util.List;

public class ListChartData<T> implements IChartData<T> {
    private final List<T> datas;

    public ListChartData(List<T> datas) {
        this.datas = new ArrayList<T>(datas);
    }

    public int size() {
        return datas.size();
    }

    public T get(int index) {
        return datas.get(index);
    }
}

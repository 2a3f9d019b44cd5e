/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts): a stick chart of signed values: each
 * stick is given from zero up to a positive value or down to a negative one.
 */
package cn.limc.androidcharts.view;

import android.content.Context;

public class MinusStickChart extends StickChart {
    public MinusStickChart(Context context) {
        super(context);
    }
}

/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * a chart that takes touch points.
 */
package cn.limc.androidcharts.event;

import android.graphics.PointF;

public interface ITouchable {
    void touchDown(PointF pt);

    void touchMoved(PointF pt);

    void touchUp(PointF pt);
}

/*
 * Draws the three institutional investors' daily net trades as one coloured stick per row, plus
 * three per-investor series that only feed the labels. onCreateView must run first, because it
 * creates mschart, which remakeData fills and refreshlbl uses through chart. newInstance wires the
 * index and the screen callback, and only the index is saved with the instance state.
 */
package com.ralleZa.twstock;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.limc.androidcharts.entity.ColoredStickEntity;
import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.entity.ListChartData;
import cn.limc.androidcharts.view.MinusStickChart;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Net buy (red, up) or sell (green, down) of the three institutional investors per row: one stick
 * of fundshare + fundshare2 + fundshare3 from zero, with each investor's figure in the labels.
 */
public class FundVolChart extends fragchart {
    /**
     * Sets the fields directly; onSaveInstanceState keeps only index, not pvc.
     */
    static FundVolChart newInstance(int index, IsubchartPVC pvc) {
        FundVolChart f = new FundVolChart();
        f.index = index;
        f.pvc = pvc;
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", index);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Built with the application context and stored in chart too, so the shared refreshlbl
            // can move the touch line.
            mschart = new MinusStickChart(pvc.getApp());
            mschart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            chart = mschart;
            llmain.addView(mschart);
            return llmain;
        } catch (Exception ee) {
            // A failed build gives no view at all.
            return null;
        }
    }

    @Override
    public void remakeData(JSONArray arrdata) {
        this.arrdata = arrdata;
        // Clears the sticks of the previous data so that a second call does not append to them.
        vol.removeAll(vol);
        try {
            List<DateValueEntity> foreign = new ArrayList<DateValueEntity>();
            List<DateValueEntity> trust = new ArrayList<DateValueEntity>();
            List<DateValueEntity> dealer = new ArrayList<DateValueEntity>();
            for (int i = 0; i < arrdata.length(); i++) {
                JSONObject data = arrdata.getJSONObject(i);
                // The first eight characters of ddate become an integer date, so ddate must start
                // with eight digits.
                int date = Integer.parseInt(data.getString("ddate").substring(0, 8));
                long v = data.getLong("fundshare") + data.getLong("fundshare2") + data.getLong("fundshare3");
                // Example: 1200 + (-300) + (-100) = 800 gives a red stick from 0 up to 800; a
                // total of -500 gives a green stick from 0 down to -500, and 0 is green with no
                // height.
                vol.add(new ColoredStickEntity(Math.max(v, 0), Math.min(v, 0), date, v > 0 ? Color.RED : Color.GREEN));
                foreign.add(new DateValueEntity(data.getLong("fundshare"), date));
                trust.add(new DateValueEntity(data.getLong("fundshare2"), date));
                dealer.add(new DateValueEntity(data.getLong("fundshare3"), date));
            }
            // These series are never handed to the chart; they only back the three labels.
            MV1 = new LineEntity<DateValueEntity>();
            MV1.setLineData(foreign);
            MV5 = new LineEntity<DateValueEntity>();
            MV5.setLineData(trust);
            MV20 = new LineEntity<DateValueEntity>();
            MV20.setLineData(dealer);

            stylesubchart(mschart);
            mschart.setAxisYDecimalFormat("###,###");
            mschart.setStickData(new ListChartData<IStickEntity>(vol));
            mschart.invalidate();
        } catch (Exception ee) {
        }
    }

    @Override
    public void refreshlbl(int currentIndex) {
        try {
            pvc.makelbl(MV1, currentIndex, 0, lblmv1, "外資", ivmv1);
            pvc.makelbl(MV5, currentIndex, 0, lblmv5, "投信", ivmv5);
            pvc.makelbl(MV20, currentIndex, 0, lblmv20, "自營商", ivmv20);
            // Repeats the touch at the screen's current x, with y fixed at 20, so the crosshair
            // follows the selected index.
            chart.touchMoved(new PointF(pvc.getEventX(), 20));
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}

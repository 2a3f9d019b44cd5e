/*
 * Computes K, D and J from each row's high, low and close, and draws them as three lines on an
 * MAStickChart. Invisible sticks carry the dates so the x axis matches the other charts.
 * onCreateView must run before remakeData, which rebuilds everything from the rows, and refreshlbl
 * updates the three labels for the selected index.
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
import cn.limc.androidcharts.view.MAStickChart;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * KD(9) stochastic lines K, D and J = 3K - 2D, computed here from each row's high, low and close,
 * one value per row so that index i is the candle at i.
 */
public class KdjChart extends fragchart {
    /**
     * Length of the high/low window; refreshlbl also passes PERIOD - 1 = 8, the index of the first
     * full window.
     */
    static final int PERIOD = 9;

    static KdjChart newInstance(int index, IsubchartPVC pvc) {
        KdjChart f = new KdjChart();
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
            volchart = new MAStickChart(pvc.getApp());
            volchart.isDrawHorizontalLineAlphaTextBox = false;
            volchart.isDrawVerticalLineAlphaTextBox = false;
            volchart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            chart = volchart;
            llmain.addView(volchart);
            return llmain;
        } catch (Exception ee) {
            return null;
        }
    }

    /**
     * RSV = (close - lowest low) / (highest high - lowest low) * 100 over the last 9 rows (50 when
     * they are equal); K = 2/3 K' + 1/3 RSV and D = 2/3 D' + 1/3 K, both starting at 50.
     */
    static List<List<DateValueEntity>> kdj(JSONArray rows) throws Exception {
        List<DateValueEntity> k = new ArrayList<DateValueEntity>();
        List<DateValueEntity> d = new ArrayList<DateValueEntity>();
        List<DateValueEntity> j = new ArrayList<DateValueEntity>();
        // Both smoothed values start at 50, so the first row still yields a K and a D.
        double kv = 50, dv = 50;
        for (int i = 0; i < rows.length(); i++) {
            double high = -Double.MAX_VALUE, low = Double.MAX_VALUE;
            // The first eight rows use a shorter window; for example, at i = 3 rows 0 to 3 are
            // scanned.
            for (int n = Math.max(0, i - PERIOD + 1); n <= i; n++) {
                high = Math.max(high, rows.getJSONObject(n).getDouble("highp"));
                low = Math.min(low, rows.getJSONObject(n).getDouble("lowp"));
            }
            JSONObject row = rows.getJSONObject(i);
            // Example: high 110, low 100, close 106 gives RSV 60; from 50 this makes K = 53.33,
            // then D = 51.11 and J = 57.78.
            double rsv = high == low ? 50 : (row.getDouble("closep") - low) / (high - low) * 100;
            kv = kv * 2 / 3 + rsv / 3;
            // Must follow the K update, because D smooths the new K.
            dv = dv * 2 / 3 + kv / 3;
            // The date is the first eight characters of ddate as an integer, so ddate must start
            // with eight digits.
            int date = Integer.parseInt(row.getString("ddate").substring(0, 8));
            k.add(new DateValueEntity((float) kv, date));
            d.add(new DateValueEntity((float) dv, date));
            j.add(new DateValueEntity((float) (3 * kv - 2 * dv), date));
        }
        List<List<DateValueEntity>> kdj = new ArrayList<List<DateValueEntity>>();
        kdj.add(k);
        kdj.add(d);
        kdj.add(j);
        return kdj;
    }

    @Override
    public void remakeData(JSONArray arrdata) {
        this.arrdata = arrdata;
        // Drops the previous sticks so a refresh does not append to them.
        vol.removeAll(vol);
        try {
            List<List<DateValueEntity>> kdj = kdj(arrdata);
            List<LineEntity<DateValueEntity>> lines = new ArrayList<LineEntity<DateValueEntity>>();
            MV1 = new LineEntity<DateValueEntity>();
            MV1.setTitle("K");
            MV1.setLineColor(Color.BLUE);
            MV1.setLineData(kdj.get(0));
            lines.add(MV1);
            MV5 = new LineEntity<DateValueEntity>();
            MV5.setTitle("D");
            MV5.setLineColor(Color.rgb(165, 42, 42));
            MV5.setLineData(kdj.get(1));
            lines.add(MV5);
            MV20 = new LineEntity<DateValueEntity>();
            MV20.setTitle("J");
            MV20.setLineColor(Color.rgb(255, 165, 0));
            MV20.setLineData(kdj.get(2));
            lines.add(MV20);
            // The sticks only carry the dates; the lines are the chart.
            for (DateValueEntity point : kdj.get(0)) {
                vol.add(new ColoredStickEntity(0, 0, point.getDate(), Color.TRANSPARENT));
            }

            stylesubchart(volchart);
            // Axis labels are whole numbers.
            volchart.setAxisYDecimalFormat("#");
            volchart.setLinesData(lines);
            volchart.setStickData(new ListChartData<IStickEntity>(vol));
            volchart.invalidate();
        } catch (Exception ee) {
        }
    }

    @Override
    public void refreshlbl(int currentIndex) {
        try {
            // Each label gets PERIOD - 1 as its mindex, where FundVolChart passes 0.
            pvc.makelbl(MV1, currentIndex, PERIOD - 1, lblmv1, "K", ivmv1);
            pvc.makelbl(MV5, currentIndex, PERIOD - 1, lblmv5, "D", ivmv5);
            pvc.makelbl(MV20, currentIndex, PERIOD - 1, lblmv20, "J", ivmv20);
            // Moves the touch line to the screen's current x, with y fixed at 20.
            chart.touchMoved(new PointF(pvc.getEventX(), 20));
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}

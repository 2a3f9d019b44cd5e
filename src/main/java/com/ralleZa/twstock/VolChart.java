/*
 * Draws per-row trading volume as colored sticks with 5- and 20-row moving average lines, using
 * the inherited vol list and a MAStickChart created in onCreateView. remakeData turns each JSON
 * row into a stick colored by the sign of diff. initVolChart then computes the averages from vol
 * and sets the chart's look and data, so vol must be filled before the averages are built.
 * refreshlbl reads the row at the presenter's index for the volume label, hands the average lines
 * to the presenter for their labels, and moves the chart to the presenter's x position.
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

import java.util.ArrayList;
import java.util.List;

public class VolChart extends fragchart {
    /**
     * Unlike SSChart's factory, this one sets no page index; valindex is fixed at 5.
     */
    static VolChart newInstance(int index,IsubchartPVC subchartPresenter) {
        VolChart f = new VolChart();
        f.index=index;
        f.valindex=5;
        f.pvc=subchartPresenter;
        return f;
    }
    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onResume() { super.onResume();    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", index); //saving index
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's returned view is not used; only the inherited llmain is filled and
        // returned.
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            volchart = new MAStickChart(pvc.getApp());
            volchart.isDrawHorizontalLineAlphaTextBox=false;
            volchart.isDrawVerticalLineAlphaTextBox=false;

            volchart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
            // Also stored in the shared chart field, which refreshlbl uses for touchMoved.
            chart=volchart;
            llmain.addView(volchart);
            return llmain;
        }catch(Exception ee) {
            // Failure returns a null view.
            return null;
        }
    }

    @Override
    public void remakeData(org.json.JSONArray arrdata) {
        this.arrdata=arrdata;
        // Clears vol so each call starts from an empty list.
        vol.removeAll(vol);

        try {
            for (int i=0;i<arrdata.length();i++) {
                org.json.JSONObject data= arrdata.getJSONObject(i);
                // The first eight characters of ddate must be digits; otherwise parsing throws,
                // the loop stops, and the exception is dropped.
                int date=Integer.parseInt(data.getString("ddate").substring(0,8));
                // A negative diff gives a green stick, a positive one red and zero white; share
                // sets the stick height.
                if(data.getDouble("diff")<0)
                    vol.add(new ColoredStickEntity(data.getLong("share"), 0, date, Color.GREEN));
                else if(data.getDouble("diff")>0)
                    vol.add(new ColoredStickEntity(data.getLong("share"), 0, date, Color.RED));
                else
                    vol.add(new ColoredStickEntity(data.getLong("share"), 0, date, Color.WHITE));
            }
            initVolChart();
            volchart.invalidate();
        }catch(Exception ee) {
        }
    }
    private List<DateValueEntity> initVMA(int days) {
        // Windows under 2 return null, so initVMA(1) yields no data.
        if (days < 2)
            return null;
        List<DateValueEntity> aveLineList = new ArrayList<DateValueEntity>();
        long totalVolume = 0;
        long aveVolume = 0;
        // Each stick's high value is taken as its volume; totals are long, and averages use
        // integer division.
        for (int i = 0; i < vol.size(); i++) {
            long v = (long) vol.get(i).getHigh();
            // fewer samples than the window size so far: average over what exists
            if (i < days) {
                totalVolume += v;
                aveVolume = totalVolume / (i + 1);
            } else {
                // Once i reaches days, the stick leaving the window is subtracted, so with days 5,
                // i = 5 drops stick 0. For i < days the average is over i + 1 sticks: volumes 10,
                // 20, 30 give 10, 15, 20.
                totalVolume += v
                        - (long) vol.get(i - days).getHigh();
                aveVolume = totalVolume / days;
            }
            // Each average takes the date of its stick, so the lines line up with vol.
            aveLineList.add(new DateValueEntity(aveVolume, vol.get(i)
                    .getDate()));
        }
        return aveLineList;
    }
    private void initVolChart() {
        List<LineEntity<DateValueEntity>> lines = new ArrayList<LineEntity<DateValueEntity>>();

        MV1 = new LineEntity<DateValueEntity>();
        MV1.setTitle("MA1");
        // MV1 gets null data and is not added to lines, so only MA5 and MA20 are drawn.
        MV1.setLineData(initVMA(1));

        MV5 = new LineEntity<DateValueEntity>();
        MV5.setTitle("MA5");
        MV5.setLineColor(Color.BLUE);
        MV5.setLineData(initVMA(5));
        lines.add(MV5);

        MV20 = new LineEntity<DateValueEntity>();
        MV20.setTitle("MA20");
        MV20.setLineColor(Color.rgb(165, 42, 42));
        MV20.setLineData(initVMA(20));
        lines.add(MV20);


        volchart.setAxisXColor(Color.BLACK);
        volchart.setAxisYColor(Color.BLACK);
        volchart.setLatitudeColor(Color.GRAY);
        volchart.setLongitudeColor(Color.GRAY);
        volchart.setBorderColor(Color.BLACK);
        volchart.setLongitudeFontColor(Color.BLACK);
        volchart.setLatitudeFontColor(Color.BLACK);

        // All rows are shown at once.
        volchart.setDisplayNumber(arrdata.length());
        volchart.setLatitudeNum(2);
        volchart.setLongitudeNum(3);
        volchart.setDisplayLongitudeTitle(true);
        volchart.setDisplayLatitudeTitle(true);
        volchart.setDisplayLatitude(true);
        volchart.setDisplayLongitude(false);
        volchart.setBackgroundColor(Color.WHITE);
        volchart.setCrossLinesColor(Color.BLUE);
        // Font sizes are 10 sp converted to pixels by the app.
        volchart.setLatitudeFontSize(app.spToPx(10));
        volchart.setLongitudeFontSize(app.spToPx(10));
        volchart.setDataQuadrantPaddingTop(5);
        volchart.setDataQuadrantPaddingBottom(0);
        volchart.setDataQuadrantPaddingLeft(0);
        volchart.setDataQuadrantPaddingRight(5);
        volchart.setAxisYTitleQuadrantWidth(2);
        volchart.setAxisXTitleQuadrantHeight(2);
        volchart.setAxisXPosition(1);
        volchart.setAxisYPosition(MAStickChart.AXIS_Y_POSITION_LEFT);
        volchart.setAxisYDecimalFormat("###,###");
        volchart.setLinesData(lines);
        // Both the lines and the sticks come from vol as filled in this call.
        volchart.setStickData(new ListChartData<IStickEntity>(vol));

    }
    @Override
    public void refreshlbl(int currentIndex){
        try {
            org.json.JSONObject  data=arrdata.getJSONObject(currentIndex);
            // The volume label is read from the JSON row directly, with grouping separators:
            // 1234567 gives "成交量 1,234,567".
            lblmv1.setText(String.format("成交量 %,d",data.getLong("share")));
            // The window sizes 5 and 20 passed here match those initVMA used for MV5 and MV20.
            pvc.makelbl(MV5,currentIndex,5,lblmv5,"MV5",ivmv5);
            pvc.makelbl(MV20,currentIndex,20,lblmv20,"MV20",ivmv20);

            // Feeds the presenter's x position in as a touch move with a fixed y of 20, so this
            // chart follows the same x the presenter reports.
            chart.touchMoved(new PointF(pvc.getEventX(),20));
        } catch(Exception ee) {
            ee.printStackTrace();
        }
    }
}

/*
 * Builds a bar chart of running totals per data entry for one of three series (tse, otc or their
 * sum), and hides it behind a rewarded video ad with a seven-day window. init must run first. It
 * inflates the layout, restores the chosen series from preferences, sets up the chart and wires
 * the series buttons. remakeData then takes a JSON array, accumulates the totals, feeds the bars
 * and the min/max limit lines through dodivide, and redraws through initchart. The series buttons
 * store the new choice and rerun remakeData on the stored array, refreshlbl recolours the labels
 * to match, and onRewarded restarts the unlock window and shows the chart.
 */
package com.ralleZa.twstock;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.view.StickChart;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class bgtrendVC extends templatevc implements RewardedVideoAdListener {

    /**
     * Last array passed to remakeData; the series buttons rebuild from it, and the x-axis
     * formatter reads its ts values by bar index.
     */
    JSONArray arrdata;
    /**
     * Parent that supplies the app object; it must be set before init, which dereferences it
     * first.
     */
    Ibgvc pvc;
    public int index;
    public int pageindex;
    public LinearLayout llmain, llinfo_bgtrend;
    public LinearLayout llinfo;
    public StickChart chart;
    /**
     * One bar entry per array element, at x equal to its index; remakeData clears and refills it,
     * and initchart hands it to the data set.
     */
    ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
    List<IStickEntity> vol;
    public BarChart barchart;
    LimitLine llx;
    /**
     * Largest positive and smallest negative running total of the selected series in the last
     * rebuild; maxvol never drops below zero and minvol never rises above it, because each entry
     * feeds only one of them.
     */
    long maxvol, minvol;
    Button btnUnlock;
    View view;
    /**
     * One Bundle per array element, holding the running tseotc, tse and otc totals at that point.
     */
    ArrayList<Bundle> arrsum=new ArrayList<Bundle>();

    TextView lbltseotc, lbltse, lblotc;
    Button btntseotc, btntse, btnotc;
    /**
     * Series selector. The key indexes getColors and picks the highlighted label, and the field
     * names the Bundle entry to plot; the pairs are 1/tseotc, 2/tse and 3/otc.
     */
    String currentkey = "2";
    String currentkeyfield = "tse";
    /**
     * Preference key holding the timestamp that starts the seven-day unlock window.
     */
    String unlockID = "last_reward_bgvc_trend";

    /**
     * Preferences are read before the chart is built, so the first remakeData plots the saved
     * series. Registering this object with requestGADR lets onRewarded run when the ad pays out.
     * Any exception skips the rest of the setup, leaving later fields null.
     */
    public void init() {
        try {
            app = pvc.getApp();
            LayoutInflater inflater = (LayoutInflater) app.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.fragchart, null);
            currentkey = app.appnd.getString("bgtrend_currentkey", "2");
            currentkeyfield = app.appnd.getString("bgtrend_currentkeyfield", "tse");
            app.requestGADR(bgtrendVC.this);

            // BAR chart
            barchart = new BarChart(app);
            barchart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            barchart.setMaxVisibleValueCount(271);
            barchart.setPinchZoom(false);
            barchart.getLegend().setEnabled(false);
            barchart.setTouchEnabled(false);

            XAxis xAxis = barchart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawLabels(false);
            xAxis.setLabelCount(0, true);
            xAxis.setValueFormatter(new MyXAxisValueFormatter());
            xAxis.setTextSize(12);

            xAxis.removeAllLimitLines();
            // Vertical guides at x = 60, 120, 180, 240 and 300, labelled 10 to 14; x is the entry
            // index, so each guide sits on that element's bar.
            for (int i = 1; i <= 5; i++) {
                LimitLine ll = new LimitLine(i * 60, String.format("%d", i + 9));
                ll.setLineWidth(0.5f);
                ll.enableDashedLine(10f, 10f, 0f);
                ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                ll.setTextSize(12f);
                ll.setTextColor(Color.GRAY);
                ll.setLineColor(Color.GRAY);
                xAxis.addLimitLine(ll);
            }

            YAxis leftAxis = barchart.getAxisLeft();
            leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawAxisLine(false);

            leftAxis.setDrawLabels(false);
            leftAxis.setLabelCount(0, true);
            leftAxis.setTextSize(12);

            leftAxis.setValueFormatter(new MyYAxisValueFormatter());
            barchart.getAxisRight().setEnabled(false);

            vol = new ArrayList<IStickEntity>();

            llmain = (LinearLayout) view.findViewById(R.id.mainLayout);
            llinfo = (LinearLayout) view.findViewById(R.id.llinfo);
            // Height 0 with weight 1 lets mainLayout take the space left over in its parent.
            llmain.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            btnUnlock = new Button(app);
            btnUnlock.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            btnUnlock.setGravity(Gravity.CENTER);
            btnUnlock.setText("取得七天使用權限");
            btnUnlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // If the ad has not finished loading, the tap only shows a toast and nothing
                    // is retried.
                    if (app.gadr.isLoaded()) {
                        app.gadr.show();
                    } else {
                        Toast.makeText(app, "Oops! 廣告載入中，請稍候再試", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            llmain.addView(btnUnlock);
            llmain.addView(barchart);
            llinfo.setVisibility(View.GONE);
            llinfo_bgtrend = (LinearLayout) view.findViewById(R.id.llinfo_bgtrend);

            // On first use the window starts now, so a fresh install gets seven days before the
            // check below can show the unlock button.
            if (!app.appnd.contains(unlockID)) {
                app.appndeditor.putLong(unlockID, System.currentTimeMillis());
                app.appndeditor.apply();
            }

            // 7*24*60*60*1000 is 604,800,000 ms, which fits in an int; a stored time older than
            // that shows the button, otherwise the chart.
            if (System.currentTimeMillis() - app.appnd.getLong(unlockID, 0) > 7 * 24 * 60 * 60 * 1000) {
                barchart.setVisibility(View.GONE);
                btnUnlock.setVisibility(View.VISIBLE);
            } else {
                barchart.setVisibility(View.VISIBLE);
                btnUnlock.setVisibility(View.GONE);
            }
            // These run after the check above, so the chart ends up visible and the button hidden
            // whichever branch ran.
            barchart.setVisibility(View.VISIBLE);
            btnUnlock.setVisibility(View.GONE);

            // The info row copies the chart's visibility, which is visible at this point.
            llinfo_bgtrend.setVisibility(barchart.getVisibility());

            lbltseotc = (TextView) view.findViewById(R.id.lbltseotc);
            lbltse = (TextView) view.findViewById(R.id.lbltse);
            lblotc = (TextView) view.findViewById(R.id.lblotc);
            btntseotc = (Button) view.findViewById(R.id.btntseotc);
            btntseotc.setOnClickListener(new btnfundsum_listener());
            btntse = (Button) view.findViewById(R.id.btntse);
            btntse.setOnClickListener(new btnfundsum_listener());
            btnotc = (Button) view.findViewById(R.id.btnotc);
            btnotc.setOnClickListener(new btnfundsum_listener());
            refreshlbl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared by the three series buttons. It matches the clicked view by identity to choose the
     * key/field pair; any other view keeps the current pair but still saves and rebuilds.
     */
    class btnfundsum_listener implements View.OnClickListener {
        public void onClick(View v) {
            Button btn = (Button) v;
            if (btn == btntseotc) {
                currentkey = "1";
                currentkeyfield = "tseotc";
            } else if (btn == btntse) {
                currentkey = "2";
                currentkeyfield = "tse";
            } else if (btn == btnotc) {
                currentkey = "3";
                currentkeyfield = "otc";
            }
            app.appndeditor.putString("bgtrend_currentkey", currentkey);
            app.appndeditor.putString("bgtrend_currentkeyfield", currentkeyfield);
            // commit writes synchronously, so the choice is stored before the chart is rebuilt.
            app.appndeditor.commit();
            // Rebuilds from the stored array; if none has been passed yet, the null array throws
            // inside remakeData's try and is caught there.
            remakeData(arrdata);
            refreshlbl();
        }
    }

    /**
     * Rebuilds every derived list from scratch, so repeat calls with the same array give the same
     * chart. Every element needs numeric tse and otc, future ones included, because both are read
     * before the future check. A missing key throws into the empty catch, and the chart is then
     * not redrawn.
     */
    public void remakeData(JSONArray arrdata) {
        this.arrdata = arrdata;

        // removeAll on itself empties each list but keeps the same list object.
        vol.removeAll(vol);
        yVals1.removeAll(yVals1);
        arrsum.removeAll(arrsum);
        long tseotc=0;
        long tse=0;
        long otc=0;
        try {
            for (int i = 0; i < arrdata.length(); i++) {
                JSONObject jo = arrdata.getJSONObject(i);

                long tseotcfff=     jo.getLong("tse")+jo.getLong("otc") ;
                long tsefff=     jo.getLong("tse");
                long otcfff=     jo.getLong("otc");
               // running totals restart at each "future" entry
               if(jo.has("future"))
               {
                   // The reset entry itself stores zeros, so its bar has height 0 and its own
                   // tse/otc values are not added.
                   tseotc=0;
                   tse=0;
                   otc=0;
               }else{
                   tseotc+=tseotcfff;
                   tse+=tsefff;
                   otc+=otcfff;
               }

                Bundle bd=new Bundle();

                bd.putLong("tseotc",tseotc);
                    bd.putLong("tse",tse);
                bd.putLong("otc",otc);
                arrsum.add(bd);

                // Bar height is the running total of the selected field; for example, tse values
                // 5, -8 and 4 give bars 5, -3 and 1.
                float val = bd.getLong(currentkeyfield);
                yVals1.add(new BarEntry(i, new float[]{val}));

                // Only one of posval and negval is nonzero per entry; a zero or negative total
                // goes to negval.
                long posval = 0;
                long negval = 0;
                if(bd.getLong(currentkeyfield)>0) {
                    posval += bd.getLong(currentkeyfield);
                }
                else{
                    negval+=bd.getLong(currentkeyfield);

                }

                // The first entry seeds the extremes; running totals 50, -30 and 120 give maxvol
                // 120 and minvol -30. With an empty array the loop never runs, and the previous
                // extremes are reused.
                if (i == 0) {
                    maxvol = posval;
                    minvol = negval;
                } else {
                    if (posval > maxvol) {
                        maxvol = posval;
                    }
                    if (negval < minvol) {
                        minvol = negval;
                    }
                }
            }
            YAxis leftAxis = barchart.getAxisLeft();
            // The limit lines mark the two extremes at their value, labelled with the rounded unit
            // text from dodivide; getLong truncates the stored value to a whole number.
            JSONObject jomin = dodivide(minvol);
            JSONObject jomax = dodivide(maxvol);

            LimitLine ll1 = new LimitLine(jomin.getLong("val"), jomin.getString("str"));
            ll1.setLineWidth(0.5f);
            ll1.enableDashedLine(10f, 10f, 0f);
            ll1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
            ll1.setLineColor(Color.GRAY);
            ll1.setTextSize(12f);

            LimitLine ll2 = new LimitLine(jomax.getLong("val"), jomax.getString("str"));
            ll2.setLineWidth(0.5f);
            ll2.enableDashedLine(10f, 10f, 0f);
            ll2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
            ll2.setLineColor(Color.GRAY);
            ll2.setTextSize(12f);

            // Old extreme lines are removed first, so each rebuild shows only the current pair.
            leftAxis.removeAllLimitLines();
            leftAxis.addLimitLine(ll1);
            leftAxis.addLimitLine(ll2);

            initchart();
            barchart.invalidate();
        } catch (Exception ex) {
        }
    }

    /**
     * Index 0 is the gray for unselected labels. Indexes 1 to 3 match the currentkey values and
     * colour both the bars and the selected label.
     */
    private int[] getColors() {
        return new int[]{Color.rgb(190, 190, 190), Color.rgb(7, 157, 230), Color.rgb(120, 217, 217),// #079DE6 ,#78D9D9
                Color.rgb(255, 180, 99), Color.rgb(96, 96, 96)};
    }

    /**
     * When the chart already has data, the first data set is updated in place, so repeated
     * rebuilds keep a single set; otherwise a new set is created around yVals1. currentkey must
     * parse to 0-4, or parseInt or the array index throws into remakeData's catch.
     */
    private void initchart() {
        barchart.setViewPortOffsets(10, 0, 10, 0);
        barchart.getDescription().setText("");
        if (barchart.getData() != null && barchart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) barchart.getData().getDataSetByIndex(0);
            set1.setColor(getColors()[Integer.parseInt(currentkey)]);
            set1.setValues(yVals1);
            set1.setDrawValues(false);
            barchart.getData().notifyDataChanged();
            barchart.notifyDataSetChanged();
        } else {
            BarDataSet set1 = new BarDataSet(yVals1, "");
            set1.setColor(getColors()[Integer.parseInt(currentkey)]);
            set1.setDrawValues(false);
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            BarData data = new BarData(dataSets);
            data.setValueTextColor(Color.WHITE);
            barchart.setData(data);
        }
        barchart.setFitBars(true);
        barchart.invalidate();
    }

    /**
     * Resets every label and button to gray, then highlights only the selected pair: the label
     * takes the bar colour and the button text turns black. A key outside 1-3 leaves everything
     * gray.
     */
    public void refreshlbl() {
        try {
            lbltseotc.setTextColor(getColors()[0]);
            lbltse.setTextColor(getColors()[0]);
            lblotc.setTextColor(getColors()[0]);
            btntseotc.setTextColor(getColors()[0]);
            btntse.setTextColor(getColors()[0]);
            btnotc.setTextColor(getColors()[0]);


            switch (Integer.parseInt(currentkey)) {
                case 1:
                    lbltseotc.setTextColor(getColors()[1]);
                    btntseotc.setTextColor(Color.BLACK);
                    break;
                case 2:
                    lbltse.setTextColor(getColors()[2]);
                    btntse.setTextColor(Color.BLACK);
                    break;
                case 3:
                    lblotc.setTextColor(getColors()[3]);
                    btnotc.setTextColor(Color.BLACK);
                    break;
            }

            btntseotc.setText("全部     ");
            btntse.setText("上市      ");
            btnotc.setText("上櫃     ");


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Labels an x position with ts/100 when that entry's ts is a multiple of 100; ts 1000 gives
     * 10, and 1030 gives nothing. An index outside arrdata or a missing ts is logged and gives an
     * empty label.
     */
    public class MyXAxisValueFormatter implements IAxisValueFormatter {
        public MyXAxisValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            int index = (int) value;

            String s = "";
            try {
                JSONObject jo = arrdata.getJSONObject(index);
                long lngts = jo.getLong("ts");
                if (lngts % 100 == 0) {
                    s = String.format("%d", lngts / 100);
                }
            } catch (Exception e) {
                Log.wtf("", e.getLocalizedMessage());
            }
            return s;
        }

    }
    /**
     * Formats y values with the same unit text used for the limit lines.
     */
    public class MyYAxisValueFormatter implements IAxisValueFormatter {
        public MyYAxisValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String s = "";
                   try {
                JSONObject jotemp = dodivide(value);
                s = jotemp.getString("str");

            } catch (Exception e) {
                Log.wtf("", e.getLocalizedMessage());
            }
            return s;
        }

    }
    /**
     * Picks a unit by magnitude. The last branch prints the raw value with 萬, and the thresholds
     * 100, 1000 and 10000 pair with the larger suffixes: 23000 gives 2億, -1200 gives -1千萬, 42
     * gives 42萬 and 0 gives 0. %.0f rounds half up, so 150 gives 2百萬. If a put fails, an empty
     * object comes back, and the caller's getLong/getString then throw.
     */
    JSONObject dodivide(float val) {
        JSONObject jo = new JSONObject();

        String label = "";
        if (Math.abs(val) >= 10000) {
            label = String.format("%.0f億", val / 10000);
            // Dividing and multiplying back in float leaves val at about the same number, so a
            // limit line stays at the real extreme and only its label is rounded.
            val = val / 10000;
            val = val * 10000;
        } else if (Math.abs(val) >= 1000) {
            label = String.format("%.0f千萬", val / 1000);
            val = val / 1000;
            val = val * 1000;
        } else if (Math.abs(val) >= 100) {
            label = String.format("%.0f百萬", val / 100);
            val = val / 100;
            val = val * 100;
        } else if (Math.abs(val) == 0) {
            label = String.format("0");
        } else {
            label = String.format("%.0f萬", val);
        }
        try {
            jo.put("str", label);
            jo.put("val", val);
        } catch (Exception e) {
            Log.wtf("", e.getLocalizedMessage());
            return new JSONObject();
        }
        return  jo;
    }



    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    /**
     * Storing the reward time restarts the seven-day window checked in init; lastgadi records the
     * same moment under a separate key.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        Long curtime = System.currentTimeMillis();
        //紀錄最後觀看廣告時間

        try {
            app.logTrace("解鎖大單進出買賣超走勢圖");
            app.appndeditor.putLong(unlockID, curtime);
            Date d2 = new Date();
            long lastgadi = d2.getTime();
            app.appndeditor.putLong("lastgadi", lastgadi);
            app.appndeditor.apply();

            // Shows the chart at once instead of waiting for the next init.
            btnUnlock.setVisibility(View.GONE);
            barchart.setVisibility(View.VISIBLE);
            llinfo_bgtrend.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {
    }

}

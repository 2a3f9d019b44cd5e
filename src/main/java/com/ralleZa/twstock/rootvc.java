/*
 * Shows a stock's candlestick chart with 5-, 20- and 60-bar moving averages above a stack of
 * swipeable sub-chart pagers, and keeps one selected bar in sync across all of them. getdata
 * builds a quote request from the app's code and interval and shows a progress dialog. The loading
 * callback turns the JSON rows into candle entities and per-bar changes, rebuilds the main chart,
 * and then calls refreshAdapter, which gives every pager a fresh adapter whose fragments pull the
 * rows back through fragready. Chart touches and the press-and-hold arrow buttons move the
 * selection; each move updates currentindex and eventx and redraws the price labels and every live
 * sub-chart fragment for that bar. The code, name, interval, sub-chart count and each pager's page
 * are written through app.appndeditor, so they are restored on the next load.
 */
package com.ralleZa.twstock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.entity.ListChartData;
import cn.limc.androidcharts.entity.OHLCEntity;
import cn.limc.androidcharts.event.ITouchable;
import cn.limc.androidcharts.event.OnTouchGestureListener;
import cn.limc.androidcharts.view.MACandleStickChart;

import com.github.mikephil.charting.data.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity behind the chart screen. It answers the URL-connection callbacks and serves sub-chart
 * fragments through IsubchartPVC. The rows in arrdata and the candles in ohlc are filled in the
 * same order, so one index picks the same bar in both.
 */
public class rootvc extends templatevc implements ViewPager.OnPageChangeListener, Imizurlconnection, IsubchartPVC {
    private FragmentManager fm;
    private ArrayList<ViewPager> arrpager;
    private ArrayList<fragAdapter> arrfragadapter;
    /**
     * Sub-chart page sets, one per interval group. fragAdapter.getCount picks one of them, and
     * getItem turns each name into a fragment.
     */
    private String[] arrfragminute = new String[] { "vol", "kdj" };
    private String[] arrfragday = new String[] { "vol", "fundvol", "fundsum", "kdj", "ss" };
    private String[] arrfragweek = new String[] { "vol", "fundvol", "fundsum", "kdj", "major", "ss" };
    /**
     * The page set that getCount chose most recently. getItem reads it, so it relies on getCount
     * having run first.
     */
    private String[] arrcurrentfrag;

    MACandleStickChart macandlestickchart;
    LineEntity<DateValueEntity> MA5;
    TextView btncode, lblopen, lblhigh, lbllow, lblclose, lblvol, lbldiff, lblma5, lblma20, lblma60;
    ImageView ivma5, ivma20, ivma60;
    EditText txtinterval, txtcode;
    Dialog dginterval, dgcode;
    ImageButton btnleft, btnright;
    ProgressDialog lblactivity;
    mizurlconnection getdatatask;
    FrameLayout flcandle;
    int totalpage = 5;
    List<IStickEntity> ohlc, vol;
    /**
     * Running totals for the averages (the rows themselves are kept in arrdata).
     */
    Long maxvol = (long) 0, minvol = (long) 0;
    LinearLayout llpager;
    LinearLayout svcode;
    JSONArray arrdata;
    JSONObject ndchartindex;

    fragchart currentfg;
    AlertDialog levelDialog;// 選項
    Bundle pvcbundle;

    /**
     * Screen x of the last selection, in pixels. The arrow buttons step from it, and sub-charts
     * read it through getEventX.
     */
    public float eventx;
    LineEntity<DateValueEntity> MA20;
    LineEntity<DateValueEntity> MA60;
    LineEntity<DateValueEntity> MV5;
    LineEntity<DateValueEntity> MV20;
    LineEntity<DateValueEntity> MV1;
    /**
     * -99 means that no bar has been selected yet. The first successful load replaces it with the
     * chart's selected index.
     */
    int currentindex = -99;
    /**
     * Fixed y coordinate for simulated touches. Only x decides which bar is selected.
     */
    final int DUMMY_Y_VALUE = 20;

    @Override
    public ApplicationBanner getApp() {
        return app;
    }

    @Override
    public int getCurrentIndex() {
        return currentindex;
    }

    @Override
    public float getEventX() {
        return eventx;
    }

    /**
     * Pager adapter for one sub-chart row. It keeps weak references to the fragments it has
     * created, so the touch handlers can reach the live ones without keeping destroyed ones in
     * memory.
     */
    public class fragAdapter extends FragmentStatePagerAdapter {
        private final SparseArray<WeakReference<Fragment>> instantiatedFragments = new SparseArray<>();
        protected transient Activity activity;
        /**
         * Row position of this adapter in the pager stack. It is passed to the fragments that need
         * to know which row they sit in.
         */
        public int pageIndex;

        public fragAdapter(FragmentManager fm, Activity a) {
            super(fm);
            activity = a;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass creates or restores the fragment; this override only records it by
            // position.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            instantiatedFragments.put(position, new WeakReference<Fragment>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Removing the entry first means getFragment returns null for pages the pager has
            // dropped.
            instantiatedFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Nullable
        public Fragment getFragment(final int position) {
            // Returns null if the position was never created, was destroyed, or has been
            // garbage-collected.
            final WeakReference<Fragment> wr = instantiatedFragments.get(position);
            if (wr != null) {
                return wr.get();
            } else {
                return null;
            }
        }

        /**
         * Besides counting pages, this sets arrcurrentfrag. A weekly chart ("w") has 6 pages, the
         * 5m, 10m and 30m charts have 2, and every other type, including "d" and "m", has 5.
         */
        @Override
        public int getCount() {
            if (app.charttype.equals("w")) {
                arrcurrentfrag = arrfragweek;
            } else if (app.charttype.equals("5m") || app.charttype.equals("10m") || app.charttype.equals("30m")) {
                arrcurrentfrag = arrfragminute;
            } else {
                arrcurrentfrag = arrfragday;
            }
            return arrcurrentfrag.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Maps the page name at this position to its chart fragment. Fund-sum and "ss" pages
            // also receive the row index of the adapter.
            String currentfgstring = arrcurrentfrag[position];
            Fragment fg = null;
            if (currentfgstring.equals("vol")) {
                fg = VolChart.newInstance(position, rootvc.this);
            } else if (currentfgstring.equals("fundvol")) {
                fg = FundVolChart.newInstance(position, rootvc.this);
            } else if (currentfgstring.equals("fundsum")) {
                fg = FundSumChart.newInstance(position, rootvc.this, pageIndex);
            } else if (currentfgstring.equals("kdj")) {
                fg = KdjChart.newInstance(position, rootvc.this);
            } else if (currentfgstring.equals("ss")) {
                fg = SSChart.newInstance(position, rootvc.this, pageIndex);
            } else if (currentfgstring.equals("major")) {
                fg = MajorChart.newInstance(position, rootvc.this);
            } else if (currentfgstring.equals("minor")) {
                fg = MinorChart.newInstance(position, rootvc.this);
            }
            return fg;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Saves the current page of every pager under the chart type plus the row index, for
        // example "d0" and "d1". refreshAdapter reads these keys back, so each interval remembers
        // its own pages. Errors are ignored.
        try {
            // 記錄目前子圖的頁別
            for (int i = 0; i < arrpager.size(); i++) {
                int currentpage = arrpager.get(i).getCurrentItem();// 目前子圖的Index
                app.appndeditor.putInt(String.format("%s%d", app.charttype, i), currentpage);
            }
            app.appndeditor.commit();
        } catch (Exception ex) {}
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {}

    /**
     * Called by a sub-chart fragment once it is ready. If data has already loaded, the fragment is
     * filled now and its labels point at the selected bar. Otherwise nothing happens, and the
     * fragment gets data when refreshAdapter replaces the adapters after the load.
     */
    @Override
    public void fragready(fragchart fc, int pageindex) {
        try {
            if (arrdata != null) {
                fc.remakeData(arrdata);
                fc.refreshlbl(currentindex);
            }
        } catch (Exception ex) {
            Log.wtf(clsname, ex.getLocalizedMessage());
        }
    }

    public void txtinterval_click(View view) {
        dginterval.show();
    }

    public void txtcode_click(View view) {
        dgcode.show();
    }

    @Override
    public void mizUrlConnectionDidFailWithError(Exception error, mizurlconnection connection) {
        // Both load callbacks close the progress dialog that getdata opened. A parse failure in
        // the success path also ends up here.
        lblactivity.dismiss();
        Toast.makeText(getApplicationContext(), "Oops! 請稍候再試", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void mizUrlConnectionDidFinishLoadingHTML(String html, mizurlconnection connection) {
        try {
            lblactivity.dismiss();
            JSONObject jo = new JSONObject(html);
            JSONArray jsonarray = jo.getJSONArray("arrdata");
            this.arrdata = jsonarray;
            // Empties both lists in place, so the same list objects are reused for the new series.
            this.ohlc.removeAll(ohlc);
            this.vol.removeAll(vol);
            // Some responses give each bar as a positional array: date, open, high, low, close,
            // share. They are rewritten as keyed objects, so everything after this, including the
            // fragments, reads only the keyed form.
            if (jsonarray.get(0) instanceof org.json.JSONArray) {// 資料為二維陣列時轉成物件陣列
                org.json.JSONArray nds = new org.json.JSONArray();
                for (int i = 0; i < jsonarray.length(); i++) {
                    org.json.JSONArray nd = jsonarray.getJSONArray(i);
                    JSONObject ndx = new JSONObject();
                    ndx.put("ddate", nd.getString(0));
                    ndx.put("openp", nd.getDouble(1));
                    ndx.put("highp", nd.getDouble(2));
                    ndx.put("lowp", nd.getDouble(3));
                    ndx.put("closep", nd.getDouble(4));
                    ndx.put("share", nd.getDouble(5));
                    nds.put(ndx);
                }
                jo.remove("arrdata");
                jo.put("arrdata", nds);
                jsonarray = jo.getJSONArray("arrdata");
                this.arrdata = jsonarray;
            }
            int ndate;
            double diff = 0, preclose = 0;
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject nd = jsonarray.getJSONObject(i);
                // The bar date is the first 8 characters of ddate parsed as an integer. For
                // example, a ddate starting with "20180102" becomes 20180102. A shorter string
                // throws and goes to the failure path.
                ndate = Integer.parseInt((nd.getString("ddate").substring(0, 8)));
                ohlc.add(new OHLCEntity(nd.getDouble("openp"), nd.getDouble("highp"), nd.getDouble("lowp"), nd.getDouble("closep"), ndate));
                // diff is the change from the previous close, stored in the row for refreshlbl.
                // Closes of 100, 102 and 101 give diffs of 0, 2 and -1. The first bar, and any bar
                // after a zero close, gets 0.
                if (preclose != 0) {
                    diff = nd.getDouble("closep") - preclose;
                    nd.put("diff", diff);
                } else {
                    nd.put("diff", 0);
                }
                preclose = nd.getDouble("closep");
            }
            initMACandleStickChart();
            macandlestickchart.invalidate();
            // Only on the first load with no bar yet selected, a touch at the chart's centre is
            // simulated so that a bar becomes selected. Later loads keep eventx; every load takes
            // the chart's selected index, which stays inside the new series.
            if (currentindex == -99) {
                float ecx, ecy;
                ecx = macandlestickchart.getX() + macandlestickchart.getWidth() / 2;
                ecy = macandlestickchart.getY() + macandlestickchart.getHeight() / 2;
                macandlestickchart.touchDown(new PointF(ecx, ecy));
                eventx = ecx;
            }
            // Stores the chart's selected index before refreshAdapter, so the new fragments and
            // the labels start on the same bar.
            currentindex = macandlestickchart.getSelectedIndex();
            refreshAdapter();
            // Code, name and type are saved only after a load succeeds, so a failed request leaves
            // the last working chart to be restored.
            app.appndeditor.putString("chartcode", app.chartcode);
            app.appndeditor.putString("chartcpname", app.chartcpname);
            app.appndeditor.putString("charttype", app.charttype);
            app.appndeditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            mizUrlConnectionDidFailWithError(ex, connection);
        }
    }

    /**
     * Replaces every pager's adapter, so that each pager builds new fragments, which then ask for
     * the new rows through fragready. Each pager then returns to its saved page for the current
     * chart type, or page 0 if none was saved.
     */
    void refreshAdapter() {
        arrfragadapter.removeAll(arrfragadapter);
        for (int i = 0; i < arrpager.size(); i++) {
            ViewPager pv = arrpager.get(i);
            int currentpage = app.appnd.getInt(String.format("%s%d", app.charttype, i), 0);// 目前子圖的Index
            fragAdapter fa = new fragAdapter(fm, rootvc.this);
            fa.pageIndex = i;
            arrfragadapter.add(fa);
            pv.setAdapter(fa);
            pv.setCurrentItem(currentpage);
        }
        refreshlbl();
    }

    /**
     * Uses the host stored under "apphost" when app.mdkey is set, and a built-in default host
     * otherwise. The code and type come from app.chartcode and app.charttype.
     */
    void getdata() {
        try {
            String targeturl;
            String prehost = null;
            if (app.mdkey != null)
                prehost = app.getndstr(app.mdkey, "apphost", null);
            if (prehost == null) {
                prehost = "http://quote.example";
            }
            targeturl = String.format("%s/pricealert/gettwquote2018.php?code=%s&type=%s", prehost, app.chartcode, app.charttype);
            // A pending request object is told to cancel before the new one starts, so an earlier
            // answer is not expected to overwrite a newer choice.
            if (getdatatask != null)
                getdatatask.cancel(true);
            getdatatask = new mizurlconnection(this, app, targeturl);
            getdatatask.execute();
            // The progress dialog stays up until one of the two connection callbacks dismisses it.
            lblactivity = ProgressDialog.show(this, String.format("%s(%s)", app.chartcpname, app.chartcode), "載入中...", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Simple moving average of closes, kept as a running sum. Before a full window exists, it
     * averages the bars seen so far. With days=5 and closes 10, 12, 14, 16, 18, 20, the results
     * are 10, 11, 12, 13, 14, and then (70+20-10)/5 = 16. Returns null for windows shorter than 2.
     */
    private List<DateValueEntity> initMA(int days) {// 資料的公式
        if (days < 2)
            return null;
        List<DateValueEntity> datavalue = new ArrayList<DateValueEntity>();
        float sum = 0, avg;

        for (int i = 0; i < ohlc.size(); i++) {
            float close = (float) ((OHLCEntity) ohlc.get(i)).getClose();
            if (i < days) {
                sum += close;
                avg = sum / (i + 1);
            } else {
                sum += close;
                sum -= (float) ((OHLCEntity) ohlc.get(i - days)).getClose();
                avg = sum / days;
            }
            datavalue.add(new DateValueEntity(avg, ohlc.get(i).getDate()));
        }
        return datavalue;
    }

    private void initMACandleStickChart() {
        // Called after every load. It sets up the same view again, with new lines and candles for
        // the current ohlc.
        macandlestickchart = (MACandleStickChart) findViewById(R.id.macandlestickchart);
        List<LineEntity<DateValueEntity>> lines = new ArrayList<LineEntity<DateValueEntity>>();
        // MA5
        MA5 = new LineEntity<DateValueEntity>();
        MA5.setTitle("MA5");
        MA5.setLineColor(Color.BLUE);
        MA5.setLineData(this.initMA(5));
        lines.add(MA5);

        // MA20
        MA20 = new LineEntity<DateValueEntity>();
        MA20.setTitle("MA20");
        MA20.setLineColor(Color.rgb(165, 42, 42));
        MA20.setLineData(this.initMA(20));
        lines.add(MA20);

        // MA60
        MA60 = new LineEntity<DateValueEntity>();
        MA60.setTitle("MA60");
        MA60.setLineColor(Color.rgb(255, 165, 0));
        MA60.setLineData(this.initMA(60));
        lines.add(MA60);

        // graph setting
        macandlestickchart.setAxisXColor(Color.BLACK);
        macandlestickchart.setAxisYColor(Color.BLACK);
        macandlestickchart.setLatitudeColor(Color.GRAY);
        macandlestickchart.setLongitudeColor(Color.GRAY);
        macandlestickchart.setBorderColor(Color.BLACK);
        macandlestickchart.setLongitudeFontColor(Color.BLACK);
        macandlestickchart.setLatitudeFontColor(Color.BLACK);
        // Shows every loaded bar at once, so the x position maps directly to a bar index across
        // the whole series.
        macandlestickchart.setDisplayNumber(arrdata.length());
        macandlestickchart.setLatitudeNum(4);
        macandlestickchart.setLongitudeNum(1);
        macandlestickchart.setMaxValue(1200);// y軸最大座標
        macandlestickchart.setMinValue(200);// y軸最小座標

        macandlestickchart.setDisplayLongitudeTitle(true);
        macandlestickchart.setDisplayLatitudeTitle(true);
        macandlestickchart.setDisplayLatitude(true);
        macandlestickchart.setDisplayLongitude(false);

        macandlestickchart.setBackgroundColor(Color.WHITE);
        macandlestickchart.setCrossLinesColor(Color.BLUE);
        macandlestickchart.setLatitudeFontSize(app.spToPx((float) 14));
        macandlestickchart.setLongitudeFontSize(app.spToPx((float) 14));

        macandlestickchart.setDataQuadrantPaddingTop(5);
        macandlestickchart.setDataQuadrantPaddingBottom(5);
        macandlestickchart.setDataQuadrantPaddingLeft(0);
        macandlestickchart.setDataQuadrantPaddingRight(5);
        macandlestickchart.setAxisYTitleQuadrantWidth(2);// 指定Y軸標題所佔的比率
        macandlestickchart.setAxisXTitleQuadrantHeight(2);// 指定X軸標題所佔的比率
        macandlestickchart.setAxisXPosition(0);// X軸的位置
        // The axis values and font sizes are in the library's own units, and spToPx converts the
        // font size to pixels.
        macandlestickchart.setAxisYPosition(16);
        macandlestickchart.setAxisYDecimalFormat("#.##");// Y軸座標的小數格式
        macandlestickchart.setLinesData(lines);
        macandlestickchart.setStickData(new ListChartData<IStickEntity>(ohlc));
        // Down, move and up all do the same sync: read the selected index, then refresh the top
        // labels and every live fragment of every adapter. Move and up also store the finger's x
        // position, and the arrow buttons continue from that point.
        macandlestickchart.setOnTouchGestureListener(new OnTouchGestureListener() {

            @Override
            public void onTouchDown(ITouchable v, MotionEvent event) {
                super.onTouchDown(v, event);
                currentindex = macandlestickchart.getSelectedIndex();
                refreshlbl();
                for (fragAdapter a : arrfragadapter) {
                    for (int i = 0; i < a.getCount(); i++) {
                        fragchart fg = (fragchart) a.getFragment(i);
                        if (fg != null) {
                            fg.refreshlbl(currentindex);
                        }
                    }
                }
            }

            @Override
            public void onTouchMoved(ITouchable v, MotionEvent event) {
                super.onTouchMoved(v, event);
                currentindex = macandlestickchart.getSelectedIndex();
                refreshlbl();
                eventx = event.getX();
                for (fragAdapter a : arrfragadapter) {
                    for (int i = 0; i < a.getCount(); i++) {
                        fragchart fg = (fragchart) a.getFragment(i);
                        if (fg != null) {
                            fg.refreshlbl(currentindex);
                        }
                    }
                }
            }

            @Override
            public void onTouchUp(ITouchable v, MotionEvent event) {
                super.onTouchUp(v, event);
                currentindex = macandlestickchart.getSelectedIndex();
                refreshlbl();
                eventx = event.getX();
                for (fragAdapter a : arrfragadapter) {
                    for (int i = 0; i < a.getCount(); i++) {
                        fragchart fg = (fragchart) a.getFragment(i);
                        if (fg != null) {
                            fg.refreshlbl(currentindex);
                        }
                    }
                }
            }
        });
    }

    void filterdata() {
        // Exact-match lookup in the local symbol table. Single quotes in the typed text are
        // doubled so they stay inside the SQL string literal.
        String sql = String.format("select code,cpname from symbol where code='%s'", txtcode.getText().toString().replace("'", "''"));
        // Does nothing if the local symbol database is not present.
        if (!mizsql.checkDataBase())
            return;
        mizsql.openDataBase();
        Cursor cursor = mizsql.query(sql);
        // When a code matches, its name is stored, the chart reloads, and the code keypad closes.
        // When nothing matches and 4 or more characters have been typed, a toast is shown and the
        // input is cleared. Shorter input is kept so more digits can follow.
        if (cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            app.chartcode = cursor.getString(0);
            app.chartcpname = cursor.getString(1);
            getdata();
            txtcode.setText("");
            dgcode.dismiss();
        } else if (cursor.getCount() == 0 && txtcode.length() >= 4) {
            Toast.makeText(getApplicationContext(), String.format("無此股票代號(%s)", txtcode.getText().toString()), Toast.LENGTH_SHORT).show();
            txtcode.setText("");
        }
        cursor.close();
        mizsql.close();
    }

    /**
     * Handler for the code keypad. The close label clears the input and closes the dialog, and the
     * clear label only empties the input. Any other label is appended to the input and looked up
     * right away, so a code loads as soon as it matches.
     */
    public void btncode_click(View v) {
        String str = ((Button) v).getText().toString();
        if (str.equals(getString(R.string.code_close))) {
            txtcode.setText("");
            dgcode.dismiss();
        } else if (str.equals(getString(R.string.code_clear))) {
            txtcode.setText("");
        } else {
            txtcode.setText(String.format("%s%s", txtcode.getText().toString(), str));
            filterdata();
        }

    }

    //參數
    public void btnsetting_click(View v) {
        // The choices are 1 to 6 sub-charts. The clicked position starts at 0, so +1 turns it into
        // the count.
        String[] items = new String[] { " 1 ", " 2 ", " 3 ", " 4 ", " 5 ", " 6 " };
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("顯示幾張副圖");
        b.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The count is saved, the pagers are rebuilt, and then refreshAdapter fills the
                // new pagers with the loaded rows and their saved pages.
                app.appndeditor.putInt("subchart_count", item + 1);
                app.appndeditor.commit();
                dosubchart(item + 1);
                refreshAdapter();
                levelDialog.dismiss();
            }
        });
        b.setPositiveButton("離開", null);
        levelDialog = b.create();
        levelDialog.show();
    }

    public void btnrefresh_click(View v) {
        getdata();
    }

    /**
     * Interval keypad. Any label except close updates the text field and reloads. A label that
     * matches no interval keeps the current chart type but still reloads. The dialog closes in
     * every case.
     */
    public void btn_click(View v) {
        String str = ((Button) v).getText().toString();
        if (!str.equals(getString(R.string.interval_close))) {
            if (str.equals(getString(R.string.interval_d)))
                app.charttype = "d";
            else if (str.equals(getString(R.string.interval_w)))
                app.charttype = "w";
            else if (str.equals(getString(R.string.interval_m)))
                app.charttype = "m";
            else if (str.equals(getString(R.string.interval_5m)))
                app.charttype = "5m";
            else if (str.equals(getString(R.string.interval_10m)))
                app.charttype = "10m";
            else if (str.equals(getString(R.string.interval_30m)))
                app.charttype = "30m";
            txtinterval.setText(str);
            getdata();
        }
        dginterval.dismiss();
    }

    /**
     * Fills the top labels from the chart's selected bar, using the same index in ohlc (the
     * prices) and arrdata (the volume and diff). Any failure, such as no data loaded yet, is
     * printed and leaves the labels as they were.
     */
    void refreshlbl() {
        btncode.setText(String.format("%s(%s)", app.chartcpname, app.chartcode));
        try {
            int i = macandlestickchart.getSelectedIndex();
            OHLCEntity bar = (OHLCEntity) ohlc.get(i);
            JSONObject jo = arrdata.getJSONObject(i);
            lblopen.setText(String.format("開 %.2f", bar.getOpen()));
            lblhigh.setText(String.format("高 %.2f", bar.getHigh()));
            lbllow.setText(String.format("低 %.2f", bar.getLow()));
            lblclose.setText(String.format("收 %.2f", bar.getClose()));
            lblvol.setText(String.format("成交量 %,d", jo.getLong("share")));
            // Rises get an explicit plus sign; falls already carry a minus sign.
            double diff = jo.getDouble("diff");
            if (diff > 0) {
                lbldiff.setText(String.format("漲跌 +%.2f", diff));
            } else {
                lbldiff.setText(String.format("漲跌 %.2f", diff));
            }
            makelbl(MA5, i, 5, lblma5, "MA5", ivma5);
            makelbl(MA20, i, 20, lblma20, "MA20", ivma20);
            makelbl(MA60, i, 60, lblma60, "MA60", ivma60);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void makelbl(LineEntity<DateValueEntity> line, int currentindex, int mindex, TextView lbl, String title, ImageView imgv) {
        DateValueEntity dve = line.getLineData().get(currentindex);
        if (mindex > currentindex) {
            lbl.setVisibility(View.INVISIBLE);
            imgv.setVisibility(View.INVISIBLE);
            return;
        } else {
            lbl.setVisibility(View.VISIBLE);
            imgv.setVisibility(View.VISIBLE);
        }
        if (dve.getValue() == (long) dve.getValue()) {
            lbl.setText(String.format("%s   %,.0f", title, dve.getValue()));
        } else {
            lbl.setText(String.format("%s   %,.1f", title, dve.getValue()));
        }
        // The arrow compares this bar's value with the previous bar's: up is drawn in red, down in
        // green, and an equal value shows no arrow.
        if (currentindex > 0) {
            DateValueEntity preobject = line.getLineData().get(currentindex - 1);
            if (dve.getValue() > preobject.getValue()) {
                Drawable drawable = getResources().getDrawable(R.drawable.uparrowtaiwan);
                imgv.setImageDrawable(drawable);
                imgv.setColorFilter(Color.rgb(223, 63, 63));
            } else if (dve.getValue() < preobject.getValue()) {
                Drawable drawable = getResources().getDrawable(R.drawable.downarrowtaiwan);
                imgv.setImageDrawable(drawable);
                imgv.setColorFilter(Color.rgb(51, 139, 72));
            } else {
                imgv.setImageDrawable(null);
            }
        }
    }

    @Override
    public void makelbl2(ArrayList<Entry> arrentry, int currentindex, int mindex, TextView lbl, String title, ImageView imgv) {
        Entry dve = arrentry.get(currentindex);
        if (mindex > currentindex) {
            lbl.setVisibility(View.INVISIBLE);
            imgv.setVisibility(View.INVISIBLE);
            return;
        } else {
            lbl.setVisibility(View.VISIBLE);
            imgv.setVisibility(View.VISIBLE);
        }
        if (dve.getY() == (long) dve.getY()) {
            lbl.setText(String.format("%s   %,.0f", title, dve.getY()));
        } else {
            lbl.setText(String.format("%s   %,.1f", title, dve.getY()));
        }
        if (currentindex > 0) {
            Entry preobject = arrentry.get(currentindex - 1);
            if (dve.getY() > preobject.getY()) {
                Drawable drawable = getResources().getDrawable(R.drawable.uparrowtaiwan);
                imgv.setImageDrawable(drawable);
                imgv.setColorFilter(Color.rgb(223, 63, 63));
            } else if (dve.getY() < preobject.getY()) {
                Drawable drawable = getResources().getDrawable(R.drawable.downarrowtaiwan);
                imgv.setImageDrawable(drawable);
                imgv.setColorFilter(Color.rgb(51, 139, 72));
            } else {
                imgv.setImageDrawable(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class sees it during its own setup.
        isThisShowAD = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rootvc);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 螢幕保持開啟
            arrpager = new ArrayList<ViewPager>();
            arrfragadapter = new ArrayList<fragAdapter>();

            llpager = (LinearLayout) findViewById(R.id.llpager);
            flcandle = (FrameLayout) findViewById(R.id.flcandle);
            txtinterval = (EditText) findViewById(R.id.txtinterval);
            // Shows the saved interval's label. An unknown saved type falls back to daily and is
            // corrected in app.charttype.
            if (app.charttype.equals("d"))
                txtinterval.setText(getString(R.string.interval_d));
            else if (app.charttype.equals("w"))
                txtinterval.setText(getString(R.string.interval_w));
            else if (app.charttype.equals("m"))
                txtinterval.setText(getString(R.string.interval_m));
            else if (app.charttype.equals("5m"))
                txtinterval.setText(getString(R.string.interval_5m));
            else if (app.charttype.equals("10m"))
                txtinterval.setText(getString(R.string.interval_10m));
            else if (app.charttype.equals("30m"))
                txtinterval.setText(getString(R.string.interval_30m));
            else {
                txtinterval.setText(getString(R.string.interval_d));
                app.charttype = "d";
            }
            txtcode = (EditText) findViewById(R.id.txtcode);
            btncode = (TextView) findViewById(R.id.btncode);

            lblopen = (TextView) findViewById(R.id.lblopen);
            lblhigh = (TextView) findViewById(R.id.lblhigh);
            lbllow = (TextView) findViewById(R.id.lbllow);
            lblclose = (TextView) findViewById(R.id.lblclose);
            lblvol = (TextView) findViewById(R.id.lblvol);
            lbldiff = (TextView) findViewById(R.id.lbldiff);
            lblma5 = (TextView) findViewById(R.id.lblma5);
            lblma20 = (TextView) findViewById(R.id.lblma20);
            lblma60 = (TextView) findViewById(R.id.lblma60);
            ivma5 = (ImageView) findViewById(R.id.ivma5);
            ivma20 = (ImageView) findViewById(R.id.ivma20);
            ivma60 = (ImageView) findViewById(R.id.ivma60);
            btnleft = (ImageButton) findViewById(R.id.btnleft);
            btnright = (ImageButton) findViewById(R.id.btnright);
            svcode = (LinearLayout) findViewById(R.id.svcode);
            Bundle bd = getIntent().getExtras();
            try {
                // Builds one button per stock passed in the launch extras. If the extras or the
                // JSON are missing or unreadable, the inner catch leaves the list empty and the
                // screen still loads.
                JSONArray ja = new JSONArray(bd.get("arrdata").toString());
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    // Rows may use the Chinese key names. They are copied to "code" and "cname",
                    // which the button and its click handler read.
                    if (jo.has("代號")) {
                        jo.put("code", jo.getString("代號"));
                    }
                    if (jo.has("股票")) {
                        jo.put("cname", jo.getString("股票"));
                    }
                    Button btn = new Button(this);
                    btn.setTextSize(14);
                    btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    btn.setPadding(10, 0, 10, 0);
                    btn.setGravity(Gravity.CENTER);
                    btn.setText(jo.getString("cname"));
                    btn.setTextColor(Color.GRAY);// 股票名稱
                    // The row object is attached to the button, so the click handler knows which
                    // stock to load.
                    btn.setTag(jo);
                    btn.setBackgroundColor(Color.TRANSPARENT);// 股票名稱
                    svcode.addView(btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject jo = (JSONObject) view.getTag();
                                app.chartcode = jo.getString("code");
                                app.chartcpname = jo.getString("cname");
                                getdata();
                                txtcode.setText("");
                            } catch (Exception ex) {}
                        }
                    });
                }
            } catch (Exception ex) {}
            // 短壓長壓
            btnright.setOnTouchListener(new View.OnTouchListener() {
                private Handler mHandler;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press and hold: one step runs right away, then after 50 ms the action
                    // repeats every 200 ms until ACTION_UP or ACTION_CANCEL. A non-null mHandler
                    // means a repeat is already running, so a second DOWN is ignored.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mHandler != null)
                            return true;
                        step();
                        mHandler = new Handler();
                        mHandler.postDelayed(mAction, 50);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (mHandler == null)
                            return true;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                    }
                    return false;
                }

                Runnable mAction = new Runnable() {
                    @Override
                    public void run() {
                        step();
                        mHandler.postDelayed(this, 200);
                    }
                };

                // Moves the selection one bar to the right by simulating a touch. The step is the
                // data area width divided by the bar count, minus 1 pixel. For a 600 px area and
                // 100 bars, that is 600/100 - 1 = 5 px. It stops when the last bar is already
                // selected.
                void step() {
                    try {
                        if (arrdata.length() == 0) {
                            return;
                        }
                        if (currentindex + 1 >= arrdata.length()) {
                            return;
                        }
                        float x;
                        x = eventx + ((macandlestickchart.getDataQuadrant().getQuadrantPaddingWidth() / arrdata.length()) - 1);
                        eventx = x;
                        macandlestickchart.touchDown(new PointF(x, DUMMY_Y_VALUE));
                        currentindex = macandlestickchart.getSelectedIndex();
                        refreshlbl();
                        for (fragAdapter a : arrfragadapter) {
                            for (int i = 0; i < a.getCount(); i++) {
                                fragchart fg = (fragchart) a.getFragment(i);
                                if (fg != null) {
                                    fg.refreshlbl(currentindex);
                                }
                            }
                        }
                    } catch (Exception ex) {}
                }
            });
            // Press-and-hold for the left arrow, with the same timing and handler rules as the
            // right arrow.
            btnleft.setOnTouchListener(new View.OnTouchListener() {
                private Handler mHandler;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mHandler != null)
                            return true;
                        step();
                        mHandler = new Handler();
                        mHandler.postDelayed(mAction, 50);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (mHandler == null)
                            return true;
                        mHandler.removeCallbacks(mAction);
                        mHandler = null;
                    }
                    return false;
                }

                Runnable mAction = new Runnable() {
                    @Override
                    public void run() {
                        step();
                        mHandler.postDelayed(this, 200);
                    }
                };

                // Same as the right step but in the other direction, and it stops at index 0.
                // Failures, such as no data loaded yet, are ignored.
                void step() {
                    try {
                        if (arrdata.length() == 0) {
                            return;
                        }
                        if (currentindex - 1 < 0) {
                            return;
                        }
                        float x;
                        x = eventx - ((macandlestickchart.getDataQuadrant().getQuadrantPaddingWidth() / arrdata.length()) - 1);
                        eventx = x;
                        macandlestickchart.touchDown(new PointF(x, DUMMY_Y_VALUE));
                        currentindex = macandlestickchart.getSelectedIndex();
                        refreshlbl();
                        for (fragAdapter a : arrfragadapter) {
                            for (int i = 0; i < a.getCount(); i++) {
                                fragchart fg = (fragchart) a.getFragment(i);
                                if (fg != null) {
                                    fg.refreshlbl(currentindex);
                                }
                            }
                        }
                    } catch (Exception ex) {}
                }
            });

            // The lists are created before getdata because the load callback clears them and fills
            // them again.
            ohlc = new ArrayList<IStickEntity>();
            vol = new ArrayList<IStickEntity>();
            // Builds the saved number of sub-chart rows, or 2 by default. The pagers stay empty
            // until the load callback calls refreshAdapter.
            dosubchart(app.appnd.getInt("subchart_count", 2));
            getdata();

            // CustomDialog
            ViewGroup layoutroot = (LinearLayout) findViewById(R.id.mainLayout);
            LayoutInflater li = getLayoutInflater();
            //////////////// intervalkb
            View vmenu = li.inflate(R.layout.intervalkb, layoutroot, false);
            dginterval = new Dialog(this, R.style.CustomAlertDialog);
            dginterval.setContentView(vmenu);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dginterval.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dginterval.getWindow().setAttributes(lp);
            //////////////////// codekb
            View vcode = li.inflate(R.layout.codekb, layoutroot, false);
            dgcode = new Dialog(this, R.style.CustomAlertDialog);
            dgcode.setContentView(vcode);
            WindowManager.LayoutParams lpcode = new WindowManager.LayoutParams();
            lpcode.copyFrom(dgcode.getWindow().getAttributes());
            lpcode.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dgcode.getWindow().setAttributes(lpcode);
            showgadi();
        } catch (Exception ex) {}
    }// end of Oncreate

    /**
     * Replaces the whole pager stack with count new pagers, each with a new adapter, and clears
     * both lists first so their indexes stay aligned with the rows.
     */
    void dosubchart(int count) {
        llpager.removeAllViews();
        arrpager.removeAll(arrpager);
        arrfragadapter.removeAll(arrfragadapter);
        fm = getSupportFragmentManager();
        // The container weight is 0.4 per row, so 3 rows give 1.2. Each pager has weight 0.1
        // inside it, which gives all rows an equal share of the height.
        LinearLayout.LayoutParams llpagerparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.4f + (0.4f * (count - 1)));
        llpager.setLayoutParams(llpagerparams);
        LinearLayout.LayoutParams vpparams;
        for (int i = 0; i < count; i++) {
            fragAdapter mPagerAdapter = new fragAdapter(fm, rootvc.this);
            ViewPager mPager = new ViewPager(rootvc.this);
            mPager.setOnPageChangeListener(this);
            vpparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1f);
            mPager.setLayoutParams(vpparams);
            // Each pager needs its own non-zero view id, because the fragment manager attaches
            // each page's fragments to its container by id.
            mPager.setId(i + 1);
            mPager.setAdapter(mPagerAdapter);
            llpager.addView(mPager);
            arrpager.add(mPager);
            arrfragadapter.add(mPagerAdapter);
        }
    }

}

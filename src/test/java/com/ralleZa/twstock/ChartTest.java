/*
 * Drives the chart screen under Robolectric against the market server that AppRun starts, and
 * checks what the screen shows against the bars that server serves. The screen is opened three
 * ways: from the menu with the last chart kept in preferences, from a ranking list, or as rootvc
 * directly. Tests cover candles, labels, the interval and code pickers, the sub-chart pagers and
 * the KDJ series. The helpers open and show set screen and chart. Then loaded waits until the
 * code, the title button and the closed progress dialog agree, so no assertion reads a chart still
 * loading.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.data.BarData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.limc.androidcharts.entity.DateValueEntity;
import standin.Market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chart screen, as the menu opens it (vcvc with rootFG) and as lists do. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    /**
     * Set up fresh for each test; screen and chart are only filled once open or show has run.
     */
    mainvc menu;
    vcvc screen;
    rootFG chart;

    @Before
    public void setUp() throws Exception {
        // The menu is needed first because open and the rootvc tests read and write the app's
        // preferences through menu.app.
        menu = AppRun.menuReady();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, failed ones included, so the server readied for a test
        // is stopped before the next setUp.
        AppRun.stopServer();
    }

    /** Opens the chart from the menu for a code and interval kept as the last chart. */
    void open(String code, String cname, String type) throws Exception {
        // The three keys are committed before the tap so that the screen it starts opens with this
        // code, name and interval; commit writes them before returning.
        menu.app.appndeditor.putString("chartcode", code).putString("chartcpname", cname).putString("charttype", type).commit();
        AppRun.tap(menu.getWindow().getDecorView(), "K線圖");
        // The tap only asks for an activity; show takes the captured Intent and starts it.
        show(AppRun.nextStarted(menu));
    }

    void show(Intent intent) throws Exception {
        screen = AppRun.start(vcvc.class, intent).get();
        // The hosted fragment must be a rootFG; the cast fails at once if the Intent opened
        // anything else.
        chart = (rootFG) screen.fg;
        // Waits on the code the Intent carries rather than one passed in, so launches from a
        // ranking sheet work the same way.
        loaded(intent.getStringExtra("code"));
    }

    void loaded(final String code) throws Exception {
        // Waits up to ten seconds for four things together: data is present, the app's chart code
        // matches, the code button ends with "(code)", and the progress dialog is closed. The code
        // checks keep a chart still showing the previous stock from passing.
        AppRun.waitFor("the chart of " + code, 10000, () -> chart.arrdata != null && code.equals(chart.app.chartcode)
                && chart.btncode.getText().toString().endsWith("(" + code + ")") && !chart.lblactivity.isShowing());
    }

    /** The day bars served: the last day as traded so far. */
    List<Market.Bar> days(String code) {
        Market market = AppRun.server.market;
        // Copied so that replacing the last entry leaves the market's own list unchanged.
        List<Market.Bar> days = new java.util.ArrayList<Market.Bar>(market.stock(code).days);
        // The last day is swapped for the bar as traded so far, the figure the chart loaded; with
        // 150 days, index 149 is replaced.
        days.set(days.size() - 1, market.traded(market.stock(code), days.size() - 1));
        return days;
    }

    void touch(float x) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, 50 ms apart, make a tap; the chart selects the bar under
        // x.
        chart.macandlestickchart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        chart.macandlestickchart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 50, 0));
        // Lets the label and sub-chart updates posted by the tap run before any assertion.
        AppRun.idle();
    }

    void press(View arrow) {
        long t = SystemClock.uptimeMillis();
        // Both events share one time, so the arrow sees a press with no hold.
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.idle();
    }

    ViewPager pager(int i) {
        // Each child of llpager is a ViewPager of sub-charts; i picks the pager, 0 being the
        // first.
        return (ViewPager) chart.llpager.getChildAt(i);
    }

    fragchart page(int pager, int page) throws Exception {
        final ViewPager vp = pager(pager);
        vp.setCurrentItem(page);
        // A page's fragment may not exist right after setCurrentItem, so this waits until the
        // adapter holds it before casting.
        AppRun.waitFor("sub chart " + page, 5000, () -> ((rootFG.fragAdapter) vp.getAdapter()).getFragment(page) != null);
        return (fragchart) ((rootFG.fragAdapter) vp.getAdapter()).getFragment(page);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    void tapInDialog(Dialog d, String text) {
        AppRun.tap(d.getWindow().getDecorView(), text);
    }

    @Test
    public void chartShowsCandlesAndMovingAveragesWithTheLastBarsLabels() throws Exception {
        AppRun.clearOfABarChange();
        open("1101", "台泥", "d");
        // The day interval loads 150 bars.
        assertEquals(150, chart.ohlc.size());
        assertEquals("台泥(1101)", text(chart.btncode));
        // Two pixels inside the right edge falls on the last of the 150 bars, index 149.
        touch(chart.macandlestickchart.getWidth() - 2);
        assertEquals(149, chart.currentindex);

        List<Market.Bar> days = days("1101");
        Market.Bar last = days.get(days.size() - 1);
        assertEquals(String.format("收 %.2f", last.close), text(chart.lblclose));
        assertEquals(String.format("成交量 %,d", last.share), text(chart.lblvol));
        // MA5 is the mean of the last five closes; closes 10, 11, 12, 13, 14 give 12. Removing
        // ".0" from both strings makes "12.0" and "12" compare equal.
        double ma5 = 0;
        for (int i = 1; i <= 5; i++) {
            ma5 += days.get(days.size() - i).close;
        }
        assertEquals(String.format("MA5   %,.1f", ma5 / 5).replace(".0", ""), text(chart.lblma5).replace(".0", ""));
        assertEquals(View.VISIBLE, chart.lblma60.getVisibility());
    }

    @Test
    public void intervalPicksTheSubChartSet() throws Exception {
        open("1101", "台泥", "d");
        // With day bars the first pager has six sub-charts; weekly bars have seven and 5-minute
        // bars two.
        assertEquals(6, pager(0).getAdapter().getCount());

        chart.txtinterval.performClick();
        tapInDialog(chart.dginterval, "月線");
        // Month bars number fewer than 149, so a shorter array shows the reload has finished.
        AppRun.waitFor("month bars", 10000, () -> chart.arrdata.length() < 149);
        int month = chart.macandlestickchart.getSelectedIndex();
        assertEquals(month, chart.currentindex);
        // The volume label of the first sub-chart follows the bar selected after the reload.
        assertEquals(String.format("成交量 %,d", chart.arrdata.getJSONObject(month).getLong("share")), text(page(0, 0).lblmv1));

        chart.txtinterval.performClick();
        tapInDialog(chart.dginterval, "週線");
        loaded("1101");
        assertEquals("w", chart.app.charttype);
        assertEquals(7, pager(0).getAdapter().getCount());

        chart.txtinterval.performClick();
        tapInDialog(chart.dginterval, "5分線");
        // A 12-character ddate on the first row marks minute bars.
        AppRun.waitFor("minute bars", 10000, () -> chart.arrdata.getJSONObject(0).getString("ddate").length() == 12);
        assertEquals(2, pager(0).getAdapter().getCount());
        assertTrue(page(0, 1) instanceof KdjChart);
        // The chosen interval is kept under charttype in the app preferences.
        assertEquals("5m", menu.app.appnd.getString("charttype", ""));
    }

    @Test
    public void keypadFindsACodeAndRejectsAnUnknownOne() throws Exception {
        open("1101", "台泥", "d");
        chart.txtcode.performClick();
        assertTrue(chart.dgcode.isShowing());
        // Four digits complete a code; the keypad then looks it up with no confirm key.
        for (String key : new String[]{"2", "3", "3", "0"}) {
            tapInDialog(chart.dgcode, key);
        }
        loaded("2330");
        assertEquals("台積電", chart.app.chartcpname);
        assertTrue(!chart.dgcode.isShowing());

        chart.txtcode.performClick();
        for (String key : new String[]{"9", "9", "9", "9"}) {
            tapInDialog(chart.dgcode, key);
        }
        // An unknown code shows a toast, clears the entry and leaves the chart on 2330.
        assertEquals("無此股票代號(9999)", ShadowToast.getTextOfLatestToast());
        assertEquals("", chart.txtcode.getText().toString());
        assertEquals("2330", chart.app.chartcode);
    }

    @Test
    public void touchAndArrowsMoveTheSelectionLabelsAndSubCharts() throws Exception {
        open("2317", "鴻海", "d");
        // The padding width spans 150 bars, so 100.5 bar widths is the middle of bar 100.
        float width = chart.macandlestickchart.getDataQuadrant().getQuadrantPaddingWidth();
        touch(width * 100.5f / 150);
        assertEquals(100, chart.currentindex);
        List<Market.Bar> days = days("2317");
        // The chart holds the last 150 days, so index 100 maps to days.size() - 150 + 100.
        Market.Bar bar = days.get(days.size() - 150 + 100);
        assertEquals(String.format("收 %.2f", bar.close), text(chart.lblclose));
        fragchart vol = page(0, 0);
        assertEquals(String.format("成交量 %,d", bar.share), text(vol.lblmv1));

        // Each arrow press moves one bar; two left presses from 101 land on 99, and the volume
        // label follows each move.
        press(chart.btnright);
        assertEquals(101, chart.currentindex);
        bar = days.get(days.size() - 150 + 101);
        assertEquals(String.format("收 %.2f", bar.close), text(chart.lblclose));
        assertEquals(String.format("成交量 %,d", bar.share), text(vol.lblmv1));

        press(chart.btnleft);
        press(chart.btnleft);
        assertEquals(99, chart.currentindex);
    }

    @Test
    public void subChartCountIsChosenAndKept() throws Exception {
        open("1101", "台泥", "d");
        // Two sub-chart pagers are shown by default.
        assertEquals(2, chart.llpager.getChildCount());
        AppRun.tap(screen.getWindow().getDecorView(), "副圖");
        AlertDialog choose = (AlertDialog) AppRun.dialog();
        ListView items = choose.getListView();
        // Item 2, the third choice, gives three pagers and is stored as subchart_count.
        items.performItemClick(items.getChildAt(2), 2, 2);
        AppRun.idle();
        assertEquals(3, chart.llpager.getChildCount());
        assertEquals(3, menu.app.appnd.getInt("subchart_count", 0));
    }

    @Test
    public void aRankingRowOpensCandlesOnAFreshStartAndQuickPicksOpenAnotherStock() throws Exception {
        // Goes from the live menu to the volume ranking sheet; the first sheet row then opens a
        // chart that was not open before.
        AppRun.tap(menu.getWindow().getDecorView(), "盤中即時");
        vcvc list = AppRun.start(vcvc.class, AppRun.nextStarted(menu)).get();
        AppRun.tapItem((ListView) list.findViewById(R.id.tblview), "成交量排行");
        vcvc sheetScreen = AppRun.start(vcvc.class, AppRun.nextStarted(list)).get();
        final spreadsheetfg sheet = (spreadsheetfg) sheetScreen.fg;
        AppRun.waitFor("the sheet", 10000, () -> sheet.ltbl.getChildCount() > 1);
        sheet.ltbl.getChildAt(0).performClick();
        show(AppRun.nextStarted(sheetScreen));
        assertEquals(150, chart.ohlc.size());

        // Each sheet row keeps its JSON row as its tag; tapping the second row's name in svcode
        // switches the open chart to that stock.
        JSONObject second = (JSONObject) sheet.ltbl.getChildAt(1).getTag();
        AppRun.tap(chart.svcode, second.getString("股票"));
        loaded(second.getString("代號"));
    }

    @Test
    public void everySubChartShowsItsData() throws Exception {
        open("2330", "台積電", "w");
        // Touching near the right edge selects the last bar, whose row gives the expected labels.
        touch(chart.macandlestickchart.getWidth() - 2);
        int last = chart.currentindex;
        JSONObject row = chart.arrdata.getJSONObject(last);

        // Weekly bars give seven pages in this order: volume, fund volume, fund sum, KDJ, major
        // holders, SS and EPS.
        VolChart vol = (VolChart) page(0, 0);
        assertEquals(chart.arrdata.length(), vol.vol.size());
        FundVolChart fundvol = (FundVolChart) page(0, 1);
        assertEquals(String.format("外資   %,d", row.getLong("fundshare")), text(fundvol.lblmv1));
        assertEquals(chart.arrdata.length(), fundvol.vol.size());
        FundSumChart fundsum = (FundSumChart) page(0, 2);
        assertEquals(chart.arrdata.length(), ((BarData) fundsum.barchart.getData()).getSet(0).getEntryCount());
        KdjChart kdj = (KdjChart) page(0, 3);
        assertTrue(text(kdj.lblmv1).startsWith("K   "));
        MajorChart major = (MajorChart) page(0, 4);
        assertTrue(text(major.lblmv1).matches("大戶持股   [0-9.]+%"));
        double top = major.maxvalue, bottom = major.minvalue;
        // Running fragready again on page 4 must leave the major chart's range as it was.
        chart.fragready(major, 4);
        assertEquals(top, major.maxvalue, 0);
        assertEquals(bottom, major.minvalue, 0);
        SSChart ss = (SSChart) page(0, 5);
        assertEquals(chart.arrdata.length(), ((BarData) ss.barchart.getData()).getSet(0).getEntryCount());
        EPSChart eps = (EPSChart) page(0, 6);
        // EPS bars stop at 20, even when arreps holds more.
        assertEquals(Math.min(20, chart.arreps.length()), ((BarData) eps.barchart.getData()).getSet(0).getEntryCount());
    }

    @Test
    public void fundSumButtonsShowRunningTotalsAndTheSeriesIsKeptPerPager() throws Exception {
        open("2330", "台積電", "d");
        // Selects bar 10 of 150 by touching the middle of its slot.
        touch(chart.macandlestickchart.getDataQuadrant().getQuadrantPaddingWidth() * 10.5f / 150);
        // Uses the second pager, so the keys stored are the page1 ones.
        FundSumChart fundsum = (FundSumChart) page(1, 2);
        long sum = 0;
        // The running total covers bars 0 through 10, the selected bar included.
        for (int i = 0; i <= 10; i++) {
            sum += chart.arrdata.getJSONObject(i).getLong("fundshare");
        }
        assertEquals("累積外資 " + fundsum.dodivide(sum), text(fundsum.btnfundsum1));

        fundsum.btnfundsum3.performClick();
        AppRun.idle();
        // Button 3 stores its key and field under the page1 names; page0 still reads "1", so the
        // first pager's series is kept apart.
        assertEquals("3", menu.app.appnd.getString("fundsum_page1_currentkey", ""));
        assertEquals("fundshare3", menu.app.appnd.getString("fundsum_page1_currentkeyfield", ""));
        assertEquals("1", menu.app.appnd.getString("fundsum_page0_currentkey", "1"));
    }

    @Test
    public void activityLoadsFromTheDefaultHostKeypadClosesAndClearsAndIntervalCancelKeepsTheChart() throws Exception {
        // Without apphost, rootvc loads from its default host.
        menu.app.mdkey.remove("apphost");
        menu.app.chartcode = "1101";
        menu.app.chartcpname = "台泥";
        // rootvc is started on its own with code and name extras, not through vcvc.
        final rootvc vc = AppRun.start(rootvc.class, new Intent(menu, rootvc.class).putExtra("code", "1101").putExtra("cname", "台泥")).get();
        AppRun.waitFor("the chart", 10000, () -> vc.arrdata != null);
        vc.txtcode.performClick();
        tapInDialog(vc.dgcode, "2");
        // 清除 empties the entry and 關閉 closes the keypad without a lookup.
        tapInDialog(vc.dgcode, "清除");
        assertEquals("", vc.txtcode.getText().toString());
        tapInDialog(vc.dgcode, "關閉");
        assertTrue(!vc.dgcode.isShowing());

        vc.txtinterval.performClick();
        // Cancelling the interval dialog keeps the day interval, both in the label and in
        // charttype "d".
        tapInDialog(vc.dginterval, "取消");
        assertTrue(!vc.dginterval.isShowing());
        assertEquals("日線", vc.txtinterval.getText().toString());
        assertEquals("d", vc.app.charttype);
    }

    @Test
    public void activityReportsAnEmptyAnswerAndStillTakesASubChartCount() throws Exception {
        menu.app.chartcode = "0000";
        menu.app.chartcpname = "無";
        rootvc vc = AppRun.start(rootvc.class, new Intent(menu, rootvc.class).putExtra("code", "0000").putExtra("cname", "無")).get();
        // Code 0000 gets an empty answer, which the screen reports as this toast.
        AppRun.waitFor("the failure", 10000, () -> "Oops! 請稍候再試".equals(ShadowToast.getTextOfLatestToast()));
        // The settings handler is called with a null view and still offers the sub-chart count
        // after the failure.
        vc.btnsetting_click(null);
        ListView items = ((AlertDialog) AppRun.dialog()).getListView();
        items.performItemClick(items.getChildAt(2), 2, 2);
        AppRun.idle();
        assertEquals(3, menu.app.appnd.getInt("subchart_count", 0));
    }

    @Test
    public void kdjFollowsItsRecurrence() throws Exception {
        JSONArray rows = new JSONArray();
        // High, low and close per row. The window runs over up to 9 rows. Row 2 has highest 11 and
        // lowest 8, so RSV is (11-8)/(11-8)·100 = 100. Row 3 has highest 12 and lowest 8, so RSV
        // is (10-8)/(12-8)·100 = 50.
        double[][] hlc = {{10, 8, 9}, {11, 9, 11}, {12, 10, 10}};
        for (int i = 0; i < hlc.length; i++) {
            rows.put(new JSONObject().put("ddate", "2026010" + (i + 1)).put("highp", hlc[i][0]).put("lowp", hlc[i][1]).put("closep", hlc[i][2]));
        }
        List<List<DateValueEntity>> kdj = KdjChart.kdj(rows);
        // RSV 50, 100, 50 over the running 9-row window
        double k1 = 50, d1 = 50;
        // Each step keeps two thirds of the previous value and adds a third of the new one: K2 =
        // 50·2/3 + 100/3 ≈ 66.67 and D2 = 50·2/3 + 66.67/3 ≈ 55.56.
        double k2 = k1 * 2 / 3 + 100 / 3.0, d2 = d1 * 2 / 3 + k2 / 3;
        // K3 = 66.67·2/3 + 50/3 ≈ 61.11 and D3 = 55.56·2/3 + 61.11/3 ≈ 57.41.
        double k3 = k2 * 2 / 3 + 50 / 3.0, d3 = d2 * 2 / 3 + k3 / 3;
        assertEquals(k1, kdj.get(0).get(0).getValue(), 1e-3);
        assertEquals(k2, kdj.get(0).get(1).getValue(), 1e-3);
        assertEquals(d3, kdj.get(1).get(2).getValue(), 1e-3);
        // The third list is J = 3K - 2D, here about 183.33 - 114.81 ≈ 68.52.
        assertEquals(3 * k3 - 2 * d3, kdj.get(2).get(2).getValue(), 1e-3);
        // Each entry's date is the row's ddate read as a number.
        assertEquals(20260103, kdj.get(2).get(2).getDate());
    }
}

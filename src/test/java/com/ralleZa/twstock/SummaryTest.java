/*
 * Opens the 三大法人 list from the phone menu and checks its two reports: the day-by-day figures
 * stepped with ◀ and ▶, and the short-balance chart with its table. openMenu optionally starts
 * AppRun's server, launches mainvc, accepts the disclaimer and waits for dbtask before tapping the
 * menu entry. openReport then taps a list row and starts the vcvc it fires. Expected values are
 * read back from the app's copy of summary1.json. The test that skips the server expects both
 * reports to show no data.
 */
package com.ralleZa.twstock;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.data.LineData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The institutional-investor summaries, from the menu through vcvc. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
    /**
     * Kept from openMenu so tests can read the app's files through menu.app.
     */
    mainvc menu;

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    /** The summary menu, after a refresh against the stand-in server when asked for. */
    vcvc openMenu(boolean withServer) throws Exception {
        if (withServer) {
            AppRun.startServer();
        }
        menu = AppRun.launch(mainvc.class);
        AppRun.acceptDisclaimer();
        // Waits up to 20 s for dbtask to finish, with or without the server, before the summaries
        // are opened.
        AppRun.waitFor("the refresh", 20000, () -> menu.app.dbtask != null
                && menu.app.dbtask.getStatus() == AsyncTask.Status.FINISHED);
        AppRun.tap(menu.getWindow().getDecorView(), "三大法人");
        return AppRun.start(vcvc.class, AppRun.nextStarted(menu)).get();
    }

    vcvc openReport(vcvc list, String name) {
        AppRun.tapItem((ListView) list.findViewById(R.id.tblview), name);
        return AppRun.start(vcvc.class, AppRun.nextStarted(list)).get();
    }

    /**
     * The report's LineChart, looked up by id in the fragment's view.
     */
    static com.github.mikephil.charting.charts.LineChart chartOf(summary_ss2fg ss2) {
        return (com.github.mikephil.charting.charts.LineChart) ss2.getView().findViewById(R.id.mChart);
    }

    static String text(vcvc screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void menuListsBothReports() throws Exception {
        vcvc list = openMenu(false);
        assertTrue(AppRun.texts(list.findViewById(R.id.tblview)).containsAll(
                java.util.Arrays.asList("每日三大法人買賣超金額", "借券賣出餘額走勢圖")));
    }

    @Test
    public void dayByDayShowsTheNewestDayAndSteps() throws Exception {
        vcvc report = openReport(openMenu(true), "每日三大法人買賣超金額");
        // The newest entry is the last one in arrdata, and each label is compared with its fields;
        // for example, f3 is shown with 億 appended.
        JSONArray rows = new JSONObject(menu.app.file2str("summary1.json")).getJSONArray("arrdata");
        JSONObject newest = rows.getJSONObject(rows.length() - 1);
        assertEquals(newest.getString("title"), text(report, R.id.lbltitle));
        assertEquals(newest.getString("f3") + "億", text(report, R.id.lblf3));
        assertEquals(newest.getString("tx1") + "\n(" + newest.getString("tx1diff") + ")", text(report, R.id.lbltx1));
        assertEquals("加權指數 : " + newest.getString("powindex"), text(report, R.id.lblpowindex));
        String diff = newest.getString("powdiff");
        TextView lblpowdiff = (TextView) report.findViewById(R.id.lblpowdiff);
        // The first character of powdiff is replaced: "+12.34" shows as ▲12.34 in red, and "-5.67"
        // shows as ▼5.67 in black.
        assertEquals((diff.startsWith("+") ? "▲" : "▼") + diff.substring(1), lblpowdiff.getText().toString());
        assertEquals(diff.startsWith("+") ? Color.RED : Color.BLACK, lblpowdiff.getCurrentTextColor());

        // ◀ steps back one entry.
        AppRun.tap(report.getWindow().getDecorView(), "◀");
        assertEquals(rows.getJSONObject(rows.length() - 2).getString("title"), text(report, R.id.lbltitle));
        // Toasts are cleared so that the null check proves stepping forward to the newest entry
        // shows none.
        ShadowToast.reset();
        AppRun.tap(report.getWindow().getDecorView(), "▶");
        assertEquals(newest.getString("title"), text(report, R.id.lbltitle));
        assertNull(ShadowToast.getTextOfLatestToast());
        // ▶ from the newest entry toasts 已無更多資料 and leaves the title unchanged.
        AppRun.tap(report.getWindow().getDecorView(), "▶");
        assertEquals("已無更多資料", ShadowToast.getTextOfLatestToast());
        assertEquals(newest.getString("title"), text(report, R.id.lbltitle));
    }

    @Test
    public void shortBalanceDrawsThreeSeriesFillsTheTableAndFollowsTheChart() throws Exception {
        vcvc report = openReport(openMenu(true), "借券賣出餘額走勢圖");
        final summary_ss2fg ss2 = (summary_ss2fg) report.fg;
        // n is the number of days in summary1.json; each of the three series and the table must
        // hold one entry per day.
        final int n = new JSONObject(menu.app.file2str("summary1.json")).getJSONArray("arrdata").length();
        AppRun.waitFor("the chart", 5000, () -> chartOf(ss2).getData() != null);
        LineData lines = chartOf(ss2).getData();
        assertEquals(3, lines.getDataSetCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(n, lines.getSet(i).getEntryCount());
        }
        assertEquals(n, ss2.tblview.getCellRecyclerView().getAdapter().getItemCount());
        // The selected row's background is rgb(21, 164, 250); the newest row must be scrolled into
        // view and carry it.
        int selected = Color.rgb(21, 164, 250);
        final LinearLayoutManager rows = (LinearLayoutManager) ss2.tblview.getCellRecyclerView().getLayoutManager();
        AppRun.waitFor("the newest row in view", 5000, () -> rows.findLastVisibleItemPosition() == n - 1);
        assertEquals(selected, ((ColorDrawable) rows.findViewByPosition(n - 1).getBackground()).getColor());

        // the last column is cut off until the table is dragged sideways, its header with it
        View header = AppRun.find(ss2.tblview, "借券賣出餘額");
        ViewGroup newest = (ViewGroup) rows.findViewByPosition(n - 1);
        View cell = newest.getChildAt(newest.getChildCount() - 1).findViewById(R.id.cell_data);
        assertTrue(right(header) > right(ss2.tblview));
        long t = SystemClock.uptimeMillis();
        // The drag starts 10 px inside the right edge and moves left in ten equal steps to x 0, 10
        // ms apart, with DOWN at step 0 and UP at step 10.
        float x = ss2.tblview.getWidth() - 10, y = ss2.tblview.getHeight() / 2f;
        for (int i = 0; i <= 10; i++) {
            ss2.tblview.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x - x * i / 10, y, 0));
        }
        AppRun.waitFor("the last column in view", 5000, () -> right(header) <= right(ss2.tblview));
        // After the drag, the header and the newest row's last cell end at the same x, showing
        // that they scroll together.
        assertEquals(right(header), right(cell));

        // A touch near the chart's left edge, at x 30, must select an early day: currentIndex
        // below 5, scrolled into view and highlighted.
        chartOf(ss2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 40, 0));
        AppRun.waitFor("the first rows in view", 5000, () -> rows.findFirstVisibleItemPosition() <= ss2.currentIndex
                && ss2.currentIndex <= rows.findLastVisibleItemPosition() && ss2.currentIndex < 5);
        assertEquals(selected, ((ColorDrawable) rows.findViewByPosition(ss2.currentIndex).getBackground()).getColor());
    }

    /**
     * Screen x of a view's right edge, from its left position on screen plus its width; a view at
     * x 300 that is 120 wide gives 420.
     */
    static int right(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return at[0] + v.getWidth();
    }

    @Test
    public void withoutTheSummaryFileTheReportsSayThereIsNoData() throws Exception {
        // Without the server there is no summary data: ◀ toasts 沒有資料, the chart has no data and
        // the table has no rows.
        vcvc list = openMenu(false);
        vcvc report = openReport(list, "每日三大法人買賣超金額");
        AppRun.tap(report.getWindow().getDecorView(), "◀");
        assertEquals("沒有資料", ShadowToast.getTextOfLatestToast());

        vcvc chart = openReport(list, "借券賣出餘額走勢圖");
        summary_ss2fg ss2 = (summary_ss2fg) chart.fg;
        // columnWidth above 0 shows the layout has run before the empty state is checked.
        AppRun.waitFor("the layout", 5000, () -> ss2.columnWidth > 0);
        assertNull(chartOf(ss2).getData());
        assertEquals(0, ss2.tblview.getCellRecyclerView().getAdapter().getItemCount());
    }
}

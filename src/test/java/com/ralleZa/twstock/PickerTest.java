/*
 * Drives the stock picker under Robolectric against the local market server. Tests open it from
 * the menu, step and pick report dates, switch the interval and filter by portfolio. They open
 * groups and criteria as table or grid, add stocks to the portfolio, open charts and go through
 * the lock flow. openPicker sets controller, screen and picker and waits for the report; the other
 * helpers read rows through the adapter and follow the Intents each screen starts. Several tests
 * change menu.app state, such as arrfav, isfavfilter or preferences, before or after opening.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stock picker, from the menu through vcvc, and the lists it opens. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    mainvc menu;
    /**
     * Kept so a test can run the picker screen through its lifecycle.
     */
    ActivityController<vcvc> controller;
    vcvc screen;
    chooseFG picker;

    @Before
    public void setUp() throws Exception {
        menu = AppRun.menuReady();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    void openPicker() throws Exception {
        AppRun.tap(menu.getWindow().getDecorView(), "選股達人");
        controller = AppRun.start(vcvc.class, AppRun.nextStarted(menu));
        screen = controller.get();
        picker = (chooseFG) screen.fg;
        // Nothing can be read from the list or dates until djson, the loaded report, is set.
        AppRun.waitFor("the report", 10000, () -> picker.djson != null);
    }

    String shownDate() {
        return ((EditText) screen.findViewById(R.id.txtdate)).getText().toString();
    }

    void reloaded(final String date) throws Exception {
        // Both the date field and the report's own date must match, so a new field text shown over
        // an old report does not pass.
        AppRun.waitFor("the report of " + date, 10000, () -> shownDate().equals(date) && picker.djson.getString("date").equals(date));
    }

    static String dashed(Calendar c) {
        // Gives the same form the date field shows, so market days compare as strings.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Position of the shown row, neither a group nor locked, with the most stocks. */
    int openRow() throws Exception {
        // Keeps the row with the largest cc among rows that are neither group nor locked and hold
        // stocks. Because of the strict ">", ties keep the earlier row: cc 3, 5, 5 picks index 1.
        int best = -1;
        for (int i = 0; i < picker.arrdata.length(); i++) {
            JSONObject row = picker.arrdata.getJSONObject(i);
            if (!row.has("group") && !row.has("lock") && row.getInt("cc") > 0
                    && (best < 0 || row.getInt("cc") > picker.arrdata.getJSONObject(best).getInt("cc"))) {
                best = i;
            }
        }
        if (best < 0) {
            throw new AssertionError("no open criterion with stocks");
        }
        return best;
    }

    int lockedRow() throws Exception {
        // Returns the first locked row and fails the test if there is none.
        for (int i = 0; i < picker.arrdata.length(); i++) {
            if (picker.arrdata.getJSONObject(i).has("lock")) {
                return i;
            }
        }
        throw new AssertionError("no locked criterion");
    }

    View row(int position) {
        // Builds the row view from the adapter with no recycled view, so it shows current data
        // even for rows off screen.
        return picker.tblview.getAdapter().getView(position, null, picker.tblview);
    }

    void tapRow(int position) {
        // The position is passed as both position and id.
        picker.tblview.performItemClick(row(position), position, position);
        AppRun.idle();
    }

    vcvc follow(android.app.Activity from) {
        // Starts the activity that from asked for, which must be a vcvc.
        return AppRun.start(vcvc.class, AppRun.nextStarted(from)).get();
    }

    @Test
    public void latestReportListsCriteriaWithCounts() throws Exception {
        openPicker();
        List<Calendar> days = AppRun.server.market.days;
        String latest = shownDate();
        // Either of the last two market days is accepted as the latest report.
        assertTrue(latest.equals(dashed(days.get(days.size() - 1))) || latest.equals(dashed(days.get(days.size() - 2))));
        // Row 0 is a group shown by name only; criterion rows add their count in parentheses.
        assertEquals("均線訊號", ((TextView) row(0).findViewById(R.id.txtname)).getText().toString());
        JSONObject criterion = picker.arrdata.getJSONObject(1);
        assertEquals(criterion.getString("cname") + "(" + criterion.getInt("cc") + ")",
                ((TextView) row(1).findViewById(R.id.txtname)).getText().toString());
        // cc equals the number of stocks in detail.
        assertEquals(criterion.getJSONArray("detail").length(), criterion.getInt("cc"));
    }

    @Test
    public void datesStepOverHolidaysAndADayWithoutTradingSaysSo() throws Exception {
        openPicker();
        List<Calendar> days = AppRun.server.market.days;
        int i = days.size() - 1;
        // Walks back from the last market day to the one shown.
        while (!dashed(days.get(i)).equals(shownDate())) {
            i--;
        }
        // Each left press goes to the previous market day, passing over days without trading.
        screen.findViewById(R.id.btnleft).performClick();
        reloaded(dashed(days.get(i - 1)));
        screen.findViewById(R.id.btnleft).performClick();
        reloaded(dashed(days.get(i - 2)));

        // Walks back to a Sunday, a day the test treats as having no trading.
        Calendar sunday = (Calendar) days.get(i - 2).clone();
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday.add(Calendar.DATE, -1);
        }
        screen.findViewById(R.id.txtdate).performClick();
        AlertDialog calendar = (AlertDialog) AppRun.dialog();
        ((CalendarView) calendar.findViewById(R.id.calendarView)).setDate(sunday.getTimeInMillis());
        // The neutral button confirms the date set in the calendar.
        AppRun.answer(DialogInterface.BUTTON_NEUTRAL);
        AppRun.waitFor("the failure", 10000, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Oops!該日未開盤"));
        // A failed date leaves the shown date as it was.
        assertEquals(dashed(days.get(i - 2)), shownDate());

        screen.findViewById(R.id.txtdate).performClick();
        ((CalendarView) AppRun.dialog().findViewById(R.id.calendarView)).setDate(days.get(i - 10).getTimeInMillis());
        AppRun.answer(DialogInterface.BUTTON_NEUTRAL);
        reloaded(dashed(days.get(i - 10)));
        // A date that loads is kept as lastdate.
        assertEquals(dashed(days.get(i - 10)), menu.app.appnd.getString("lastdate", ""));
    }

    @Test
    public void intervalPicksWeeklyAndMonthlyCriteria() throws Exception {
        openPicker();
        screen.findViewById(R.id.txtinterval).performClick();
        AppRun.tap(picker.dginterval.getWindow().getDecorView(), "週線");
        // Waits until the source rows equal the report's dataw array, compared as JSON text.
        AppRun.waitFor("weekly criteria", 10000, () -> picker.arrsource.toString().equals(picker.djson.getJSONArray("dataw").toString()));
        // The interval is saved by its label.
        assertEquals("週線", menu.app.appnd.getString("lastinterval", ""));
        screen.findViewById(R.id.txtinterval).performClick();
        AppRun.tap(picker.dginterval.getWindow().getDecorView(), "月線");
        AppRun.waitFor("monthly criteria", 10000, () -> picker.arrsource.toString().equals(picker.djson.getJSONArray("datam").toString()));
    }

    int stocksShown() throws Exception {
        int n = 0;
        // Counts the non-group rows among those the adapter shows.
        for (int i = 0; i < picker.tblview.getAdapter().getCount(); i++) {
            n += picker.arrdata.getJSONObject(i).has("group") ? 0 : 1;
        }
        return n;
    }

    @Test
    public void favouritesFilterKeepsOnlyPortfolioStocksAndFollowsThePortfolioOnReturn() throws Exception {
        openPicker();
        JSONObject criterion = picker.arrdata.getJSONObject(openRow());
        String code = criterion.getJSONArray("detail").getJSONObject(0).getString("code");
        screen.findViewById(R.id.swfilter).performClick();
        AppRun.idle();
        assertTrue(menu.app.isfavfilter);
        // With the filter on, no criterion keeps a stock until one of its stocks is in the
        // portfolio.
        assertEquals(0, stocksShown());
        // the stock is added on another screen; coming back reads the report again
        menu.app.arrfav.put(new JSONObject().put("code", code).put("cname", "x").put("page", 0));
        // Goes through stop and restart rather than recreating, so the same screen has to pick up
        // the changed portfolio.
        controller.pause().stop().restart().start().resume();
        AppRun.waitFor("the filtered rows", 10000, () -> stocksShown() > 0);
        // Every criterion left holds only that stock, and its label is the name with no count.
        for (int i = 0; i < picker.arrdata.length(); i++) {
            JSONObject row = picker.arrdata.getJSONObject(i);
            if (!row.has("group")) {
                assertEquals(1, row.getInt("cc"));
                assertEquals(code, row.getJSONArray("detail").getJSONObject(0).getString("code"));
                assertEquals(row.getString("cname"), ((TextView) row(i).findViewById(R.id.txtname)).getText().toString());
            }
        }
    }

    @Test
    public void groupOpensItsCriteriaAndTheListKeepsTheDate() throws Exception {
        openPicker();
        String date = shownDate();
        // Row 0 is the group; tapping it opens a vcvc listing its three criteria.
        tapRow(0);
        vcvc group = follow(screen);
        assertEquals("均線訊號", ((TextView) group.findViewById(R.id.lbltitle)).getText().toString());
        ListView criteria = (ListView) group.findViewById(R.id.tblview);
        assertEquals(3, criteria.getAdapter().getCount());
        // A null view is enough for this item click.
        criteria.performItemClick(null, 0, 0);
        AppRun.idle();
        vcvc list = follow(group);
        // The list opened from a criterion shows the picker's report date.
        assertEquals(date, ((TextView) list.findViewById(R.id.lbldate)).getText().toString());
    }

    @Test
    public void criterionOpensAsTableAndGridAndSwitches() throws Exception {
        openPicker();
        int position = openRow();
        JSONObject criterion = picker.arrdata.getJSONObject(position);
        int count = criterion.getInt("cc");
        tapRow(position);
        Intent open = AppRun.nextStarted(screen);
        // The criterion row asks for a vcvc with the chooselist2FG extra, and the test starts it.
        assertEquals("chooselist2FG", open.getStringExtra("fg"));
        vcvc table = AppRun.start(vcvc.class, open).get();
        chooselist2FG quotes = (chooselist2FG) table.fg;
        // One quote cell per stock, count taken from cc.
        AppRun.waitFor("the quote rows", 5000, () -> quotes.arrcell.size() == count);
        fav2cell cell = quotes.arrcell.get(0);
        ViewGroup header = (ViewGroup) table.findViewById(R.id.svll);
        // Header labels line up with cell columns by child index, so the highest price falls under
        // 最高 and the open under 開盤.
        ViewGroup columns = (ViewGroup) cell.txthighp.getParent();
        assertEquals("最高", ((TextView) header.getChildAt(columns.indexOfChild(cell.txthighp))).getText().toString());
        assertEquals("開盤", ((TextView) header.getChildAt(columns.indexOfChild(cell.txtopenp))).getText().toString());

        // 方格 stores index 1 and finishes the table; the grid comes up in a new vcvc.
        AppRun.tap(table.getWindow().getDecorView(), "方格");
        assertEquals(1, menu.app.appnd.getInt("chooselist_index", 0));
        assertTrue(table.isFinishing());
        vcvc grid = follow(table);
        GridView cells = (GridView) grid.findViewById(R.id.sv);
        assertEquals(count, cells.getAdapter().getCount());
        assertEquals(criterion.getString("cname"), ((TextView) grid.findViewById(R.id.lbltitle)).getText().toString());

        // 報價 stores 2 and asks for the table fragment again.
        AppRun.tap(grid.getWindow().getDecorView(), "報價");
        assertEquals(2, menu.app.appnd.getInt("chooselist_index", 0));
        assertEquals("chooselist2FG", AppRun.nextStarted(grid).getStringExtra("fg"));
    }

    @Test
    public void listGoesToThePortfolioAndOpensACharts() throws Exception {
        // With index 1 stored before opening, criteria open as a grid.
        menu.app.appndeditor.putInt("chooselist_index", 1).commit();
        openPicker();
        JSONArray detail = picker.arrdata.getJSONObject(openRow()).getJSONArray("detail");
        // openRow gives the same row again because the data has not changed.
        tapRow(openRow());
        vcvc grid = follow(screen);

        AppRun.tap(grid.getWindow().getDecorView(), "加入投資組合");
        AlertDialog groups = (AlertDialog) AppRun.dialog();
        // Item 1, the second group, is saved as page 1.
        groups.getListView().performItemClick(null, 1, 1);
        AppRun.idle();
        // The portfolio then holds exactly the criterion's stocks, reported by count in the toast.
        assertEquals(detail.length(), menu.app.arrfav.length());
        assertEquals(1, menu.app.arrfav.getJSONObject(0).getInt("page"));
        assertEquals(String.format("%d 檔已加入群組2", detail.length()), ShadowToast.getTextOfLatestToast());

        GridView cells = (GridView) grid.findViewById(R.id.sv);
        cells.performItemClick(null, 0, 0);
        // A grid cell opens rootFG with its stock's code and the whole detail list as arrdata.
        Intent chart = AppRun.nextStarted(grid);
        assertEquals("rootFG", chart.getStringExtra("fg"));
        assertEquals(detail.getJSONObject(0).getString("code"), chart.getStringExtra("code"));
        assertEquals(detail.length(), new JSONArray(chart.getStringExtra("arrdata")).length());
    }

    @Test
    public void tableRowOpensTheChartOfThatStockAlsoWhenFiltered() throws Exception {
        openPicker();
        JSONArray detail = picker.arrdata.getJSONObject(openRow()).getJSONArray("detail");
        String last = detail.getJSONObject(detail.length() - 1).getString("code");
        // Only the last stock is put in the portfolio, so once filtered it is the first row.
        menu.app.arrfav.put(new JSONObject().put("code", last).put("cname", "x").put("page", 0));
        tapRow(openRow());
        vcvc table = follow(screen);
        chooselist2FG quotes = (chooselist2FG) table.fg;
        AppRun.waitFor("the quote rows", 5000, () -> quotes.arrcell.size() == detail.length());
        table.findViewById(R.id.swfilter).performClick();
        AppRun.idle();
        ListView rows = (ListView) table.findViewById(R.id.tblviewr);
        rows.performItemClick(null, 0, 0);
        assertEquals(last, AppRun.nextStarted(table).getStringExtra("code"));
        // A long click on a row is handled and returns true.
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0));
    }

    @Test
    public void filteredTablesFindKeepLiveAndOpenTheShownRowAlsoAfterARebuild() throws Exception {
        // Builds a two-stock criterion with only 2330 in the portfolio and the filter on, then
        // opens the table without a report.
        JSONArray detail = new JSONArray().put(new JSONObject().put("code", "1101").put("cname", "台泥"))
                .put(new JSONObject().put("code", "2330").put("cname", "台積電"));
        menu.app.arrfav.put(new JSONObject().put("code", "2330").put("cname", "x").put("page", 0));
        menu.app.isfavfilter = true;
        JSONObject criterion = new JSONObject().put("cname", "量增價漲").put("cc", 2).put("detail", detail);
        screen = AppRun.start(vcvc.class, new Intent(menu, vcvc.class).putExtra("fg", "chooselist2FG")
                .putExtra("jsonstr", criterion.toString()).putExtra("date", "2026-12-17")).get();
        chooselist2FG quotes = (chooselist2FG) screen.fg;
        ListView rows = (ListView) screen.findViewById(R.id.tblviewr);
        // Garrcell holds the cells of the filtered rows; the shown cell's ll tag must also be
        // found in the left list.
        fav2cell shown = quotes.Garrcell.get(0);
        assertTrue(((ListView) screen.findViewById(R.id.tblviewl)).findViewWithTag(shown.findViewById(R.id.ll).getTag()) != null);
        // With vtop 1 and a scroll from 0, the filtered cell stays live while the first cell of
        // the full list is cancelled.
        quotes.vtop = 1;
        quotes.onScroll(rows, 0, rows.getChildCount(), rows.getCount());
        assertFalse(shown.iscancel);
        assertTrue(quotes.arrcell.get(0).iscancel);
        // the view made again, as a tab's back stack does
        screen.getSupportFragmentManager().beginTransaction().detach(quotes).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(quotes).commitNow();
        // After detach and attach there is one filtered cell again for each filtered row.
        assertEquals(quotes.Garrdata.length(), quotes.Garrcell.size());

        // chooselist2vc shows the same table as an activity and gets the same checks.
        chooselist2vc table = AppRun.start(chooselist2vc.class, new Intent(menu, chooselist2vc.class)
                .putExtra("jsonstr", criterion.toString()).putExtra("date", "2026-12-17")).get();
        rows = (ListView) table.findViewById(R.id.tblviewr);
        // Row 0 opens 2330, the only stock shown.
        table.onItemClick(rows, null, 0, 0);
        assertEquals("2330", AppRun.nextStarted(table).getStringExtra("code"));
        // With viewTop 1, cell 1 (2330) stays live and cell 0 is cancelled.
        table.viewTop = 1;
        table.onScroll(rows, 0, rows.getChildCount(), rows.getCount());
        assertFalse(table.cells.get(1).iscancel);
        assertTrue(table.cells.get(0).iscancel);
    }

    @Test
    public void lockedCriterionAsksAndStaysLockedUntilRewarded() throws Exception {
        openPicker();
        int position = lockedRow();
        // The lock value is the key that ends up under unlock once rewarded.
        String lock = picker.arrdata.getJSONObject(position).getString("lock");
        assertEquals(View.VISIBLE, row(position).findViewById(R.id.ivlock).getVisibility());
        tapRow(position);
        // Agreeing with no ad loaded shows a toast, opens nothing and keeps the lock icon.
        AppRun.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Oops! 廣告載入中，請稍候再試", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted(screen));
        assertEquals(View.VISIBLE, row(position).findViewById(R.id.ivlock).getVisibility());

        // onRewarded, called with null, clears the tapped row's lock and records its key in the
        // unlock preference.
        picker.onRewarded(null);
        assertEquals(View.GONE, row(position).findViewById(R.id.ivlock).getVisibility());
        assertTrue(new JSONObject(menu.app.appnd.getString("unlock", "{}")).has(lock));
    }

    @Test
    public void subscriberSeesLockedCriteriaOpen() throws Exception {
        // With bgvc_passed set, locked criteria show no lock icon.
        menu.app.bgc.bgvc_passed = true;
        openPicker();
        assertEquals(View.GONE, row(lockedRow()).findViewById(R.id.ivlock).getVisibility());
    }

    @Test
    public void shareMenuListsItsEntries() throws Exception {
        openPicker();
        AppRun.tap(screen.getWindow().getDecorView(), "更多");
        AlertDialog menuDialog = (AlertDialog) AppRun.dialog();
        ListAdapter items = menuDialog.getListView().getAdapter();
        // The more menu holds exactly three entries, in this order.
        assertEquals(3, items.getCount());
        assertEquals("臉書專頁", items.getItem(0).toString());
        assertEquals("分享安裝連結", items.getItem(1).toString());
        assertEquals("離開", items.getItem(2).toString());
    }
}

/*
 * Drives the portfolio screen and the intraday ranking sheet from the phone menu under
 * Robolectric, against the market data served by AppRun's server. setUp readies the menu and
 * tearDown stops the server after each test. Most tests seed menu.app.arrfav with JSON entries of
 * code, cname and page, then call openPortfolio. openPortfolio taps the menu label and starts the
 * fired intent as a vcvc whose fragment is read as fav2fg. The helpers below find a row by code,
 * wait for its quote, or type digits on the code keypad, and the checks read rows, toasts and the
 * saved "fav" string.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import standin.Market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The portfolio with live quotes and the intraday rankings, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {
    /**
     * The menu activity from setUp; its app field holds the shared arrfav list and the appnd
     * preferences the tests read back.
     */
    mainvc menu;
    /**
     * Set by openPortfolio to the vcvc hosting the portfolio fragment.
     */
    vcvc screen;
    /**
     * The portfolio fragment of screen; arrcell holds only the rows of the group being shown, as
     * the group tests check.
     */
    fav2fg fav;

    @Before
    public void setUp() throws Exception {
        menu = AppRun.menuReady();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    /**
     * page is the zero-based group index, so an entry with page 1 appears under the tab labelled
     * 群組2.
     */
    static JSONObject stock(String code, String cname, int page) throws Exception {
        return new JSONObject().put("code", code).put("cname", cname).put("page", page);
    }

    /**
     * Entries are appended to arrfav before the menu tap, so the screen opens with them present;
     * with no arguments the portfolio opens empty.
     */
    void openPortfolio(JSONObject... stocks) throws Exception {
        for (JSONObject s : stocks) {
            menu.app.arrfav.put(s);
        }
        AppRun.tap(menu.getWindow().getDecorView(), "投資組合");
        // nextStarted gives the intent the menu just fired, and it is started as a real vcvc so
        // its fragment can be read.
        screen = AppRun.start(vcvc.class, AppRun.nextStarted(menu)).get();
        fav = (fav2fg) screen.fg;
    }

    /**
     * Linear search of the shown rows by their code field; returns null for a code outside the
     * shown group, such as a page-1 entry while the first group is open.
     */
    fav2cell cell(String code) throws Exception {
        for (fav2cell c : fav.arrcell) {
            if (c.nd.getString("code").equals(code)) {
                return c;
            }
        }
        return null;
    }

    /**
     * A row counts as quoted once txtclosep is neither empty nor "-"; the row is looked up again
     * on every poll, for up to 20 s.
     */
    void quoted(final String code) throws Exception {
        AppRun.waitFor("the quote of " + code, 20000, () -> !cell(code).txtclosep.getText().toString().equals("")
                && !cell(code).txtclosep.getText().toString().equals("-"));
    }

    /**
     * Taps each digit by its label on the window of the keypad dialog dgcode, so txtcode must have
     * been clicked first to open it.
     */
    void tapKeys(String code) {
        for (char key : code.toCharArray()) {
            AppRun.tap(fav.dgcode.getWindow().getDecorView(), String.valueOf(key));
        }
    }

    @Test
    public void groupShowsLivePricesColoursAndTheUpdateFlash() throws Exception {
        openPortfolio(stock("2330", "台積電", 0), stock("6488", "環球晶", 0), stock("2317", "鴻海", 1));
        // Only the two page-0 entries make rows; 2317 belongs to the second group.
        assertEquals(2, fav.arrcell.size());
        final fav2cell c = cell("2330");
        // The row's vupdate view receiving any animation is taken as the sign that a quote has
        // arrived.
        AppRun.waitFor("the update flash", 20000, () -> !org.robolectric.Shadows.shadowOf(c.vupdate).getAnimations().isEmpty());
        Market market = AppRun.server.market;
        Market.Stock s = market.stock("2330");
        // The cell polls every 5 s, so it catches up when a new 5-minute bar starts meanwhile.
        AppRun.waitFor("the current bar's close", 20000,
                () -> c.txtclosep.getText().toString().equals(String.format("%.2f", market.quote(s).close)));
        // z is the close shown in the row, and y is the previous close for the last day in the
        // market's day list.
        double z = Double.parseDouble(c.txtclosep.getText().toString());
        double y = market.previousClose(s, market.days.size() - 1);
        // An unchanged price is shown as a fall, in green.
        int colour = Double.parseDouble(String.format("%.2f", z - y)) > 0 ? Color.RED : Color.parseColor("#387c2c");
        assertEquals(colour, c.txtclosep.getCurrentTextColor());
        // On a holiday the cell shows the cached closing prices, which carry no time.
        boolean holiday = menu.app.mdholiday.has(menu.app.dfholiday.format(new Date()))
                || Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        // On a trading day the time must have the form HH:mm:ss; otherwise it must be exactly "-".
        assertTrue(c.txttime.getText().toString().matches(holiday ? "-" : "\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void switchingGroupShowsThatGroup() throws Exception {
        openPortfolio(stock("2330", "台積電", 0), stock("2317", "鴻海", 1));
        // Tapping 群組2 rebuilds arrcell from the page-1 entries only and moves selectedSegmentIndex
        // to 1.
        AppRun.tap(screen.getWindow().getDecorView(), "群組2");
        assertEquals(1, fav.arrcell.size());
        assertEquals("2317", fav.arrcell.get(0).nd.getString("code"));
        assertEquals(1, fav.selectedSegmentIndex);
    }

    @Test
    public void gridShowsTheChosenGroupAndAddsToItKeepingAnEntryWithoutGroup() throws Exception {
        // The third entry has no page field, and the final check shows it is still in the saved
        // list after a stock is added through the grid.
        menu.app.arrfav.put(stock("2330", "台積電", 0)).put(stock("2317", "鴻海", 1))
                .put(new JSONObject().put("code", "0000").put("cname", "無"));
        // favvc is started directly from an intent rather than through a menu tap.
        favvc grid = AppRun.start(favvc.class, new Intent(menu, favvc.class)).get();
        AppRun.tap(grid.getWindow().getDecorView(), "群組2");
        GridView cells = (GridView) grid.findViewById(R.id.sv);
        assertEquals(1, cells.getAdapter().getCount());
        assertEquals("2317", ((svitem) cells.getAdapter().getItem(0)).code);

        // Calling txtcode_click with a null view opens the keypad dialog dgcode, which the key
        // taps below need.
        grid.txtcode_click(null);
        for (char key : "2412".toCharArray()) {
            AppRun.tap(grid.dgcode.getWindow().getDecorView(), String.valueOf(key));
        }
        assertEquals(2, cells.getAdapter().getCount());
        // The saved portfolio is the JSON string stored under "fav" in appnd, so codes are matched
        // together with their quotes as JSON string values.
        String saved = menu.app.appnd.getString("fav", "");
        assertTrue(saved.contains("\"2412\"") && saved.contains("\"0000\"") && saved.contains("\"2330\""));
    }

    @Test
    public void keypadAddsAKnownCodeOnceAndRejectsAnUnknownOne() throws Exception {
        openPortfolio(stock("2330", "台積電", 0));
        fav.txtcode.performClick();
        tapKeys("2412");
        // A known code is confirmed by a toast carrying its name and joins the open group, which
        // then has two rows.
        assertEquals("2412 中華電 已加入", ShadowToast.getTextOfLatestToast());
        assertEquals(2, fav.arrcell.size());
        assertTrue(menu.app.appnd.getString("fav", "").contains("\"2412\""));

        // Entering the same code again is refused by a toast, and the row count stays at 2.
        tapKeys("2412");
        assertEquals("股票代號 2412 已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(2, fav.arrcell.size());

        // An unknown code is refused and adds nothing, so arrfav keeps its two entries.
        tapKeys("9999");
        assertEquals("無此股票代號(9999)", ShadowToast.getTextOfLatestToast());
        assertEquals(2, menu.app.arrfav.length());
    }

    @Test
    public void markedStocksAreDeleted() throws Exception {
        // 2330 appears once in each group, so deleting the marked row in group 1 must leave the
        // group-2 entry in arrfav.
        openPortfolio(stock("2330", "台積電", 0), stock("6488", "環球晶", 0), stock("2330", "台積電", 1));
        // 編輯 shows the confirm bar loconfirm; a click on a row's ll then marks that row.
        AppRun.tap(screen.getWindow().getDecorView(), "編輯");
        assertEquals(View.VISIBLE, fav.loconfirm.getVisibility());
        cell("2330").findViewById(R.id.ll).performClick();
        // idle runs the queued main-looper work so the mark is applied before 刪除勾選 is tapped.
        AppRun.idle();
        AppRun.tap(screen.getWindow().getDecorView(), "刪除勾選");
        assertEquals(1, fav.arrcell.size());
        assertEquals("6488", fav.arrcell.get(0).nd.getString("code"));
        // the same code in another group stays
        assertTrue(menu.app.appnd.getString("fav", "").contains("\"2330\""));
        assertEquals(2, menu.app.arrfav.length());
        // The confirm bar is hidden again once the marked rows are deleted.
        assertEquals(View.GONE, fav.loconfirm.getVisibility());
    }

    @Test
    public void longPressOnARowStartsDeleting() throws Exception {
        openPortfolio(stock("2330", "台積電", 0));
        ListView rows = (ListView) screen.findViewById(R.id.tblviewr);
        AppRun.waitFor("a row", 5000, () -> rows.getChildCount() > 0);
        // The long-click listener is called directly with the first child view; position and id 0
        // refer to that row.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        AppRun.idle();
        assertEquals(View.VISIBLE, fav.loconfirm.getVisibility());
    }

    @Test
    public void tappingARowOpensItsChartWhoseLastDayHasTheRowsHighAndLow() throws Exception {
        AppRun.clearOfABarChange();
        openPortfolio(stock("2330", "台積電", 0), stock("6488", "環球晶", 0));
        quoted("6488");
        final fav2cell row = cell("6488");
        row.findViewById(R.id.ll).performClick();
        final Intent[] chart = new Intent[1];
        // The one-slot array lets the lambda store the intent it polled, because a lambda can only
        // capture effectively final locals.
        AppRun.waitFor("the chart", 5000, () -> (chart[0] = AppRun.nextStarted(screen)) != null);
        assertEquals("rootFG", chart[0].getStringExtra("fg"));
        assertEquals("6488", chart[0].getStringExtra("code"));
        assertEquals("環球晶", chart[0].getStringExtra("cname"));
        // arrdata carries one entry for each row of the open group, which here is two.
        assertEquals(2, new JSONArray(chart[0].getStringExtra("arrdata")).length());

        // The chart intent is started as its own vcvc; the row's high and low must then match the
        // last day's highp and lowp, compared as parsed doubles so that text formatting does not
        // matter.
        final rootFG candles = (rootFG) AppRun.start(vcvc.class, chart[0]).get().fg;
        AppRun.waitFor("the chart", 10000, () -> candles.arrdata != null);
        final JSONObject day = candles.arrdata.getJSONObject(candles.arrdata.length() - 1);
        AppRun.waitFor("the row's high and low of the last day bar", 10000, () ->
                Double.parseDouble(row.txthighp.getText().toString()) == day.getDouble("highp")
                        && Double.parseDouble(row.txtlowp.getText().toString()) == day.getDouble("lowp"));
    }

    @Test
    public void columnsScrollTogether() throws Exception {
        openPortfolio(stock("2330", "台積電", 0), stock("6488", "環球晶", 0));
        quoted("6488");
        // Scrolling the header pane must move every row's hsv to the same x, and idle lets the
        // scroll listeners run before the check.
        fav.headersv.scrollTo(120, 0);
        AppRun.idle();
        assertEquals(120, cell("2330").hsv.getScrollX());
        assertEquals(120, cell("6488").hsv.getScrollX());
        // Scrolling in the other direction, from a row, must move the header and the other row.
        cell("2330").hsv.scrollTo(40, 0);
        AppRun.idle();
        assertEquals(40, fav.headersv.getScrollX());
        assertEquals(40, cell("6488").hsv.getScrollX());
    }

    @Test
    public void portfolioSurvivesARestart() throws Exception {
        // The portfolio opens empty, so the single saved entry is the one added through the
        // keypad.
        openPortfolio();
        fav.txtcode.performClick();
        tapKeys("2412");
        ApplicationBanner again = new ApplicationBanner();
        // attachBaseContext is protected in ContextWrapper, so it is reached by reflection to give
        // a second ApplicationBanner the same base context; its onCreate then loads arrfav from
        // what was saved.
        Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(again, menu.app.getBaseContext());
        again.onCreate();
        again.bgc.iscancel = true;
        assertEquals(1, again.arrfav.length());
        assertEquals("2412", again.arrfav.getJSONObject(0).getString("code"));
        // The added code was stored with page 0, the group that was open when it was typed.
        assertEquals(0, again.arrfav.getJSONObject(0).getInt("page"));
    }

    @Test
    public void rankingSheetSwitchesMarketsHighlightsThePortfolioAndOpensACharts() throws Exception {
        menu.app.arrfav.put(stock("6488", "環球晶", 0));
        // savearrfav stores the entry in the preferences as well as in memory before the rankings
        // open.
        menu.app.savearrfav();
        AppRun.tap(menu.getWindow().getDecorView(), "盤中即時");
        vcvc list = AppRun.start(vcvc.class, AppRun.nextStarted(menu)).get();
        // tapItem picks the list row by its text; the intent it fires names the spreadsheetfg
        // fragment and the rt_vol url.
        AppRun.tapItem((ListView) list.findViewById(R.id.tblview), "成交量排行");
        Intent open = AppRun.nextStarted(list);
        assertEquals("spreadsheetfg", open.getStringExtra("fg"));
        assertEquals("rt_vol", open.getStringExtra("url"));
        final vcvc sheetScreen = AppRun.start(vcvc.class, open).get();
        final spreadsheetfg sheet = (spreadsheetfg) sheetScreen.fg;
        final int all = AppRun.server.market.stocks.size();
        // The volume ranking lists every stock in the market, so the sheet's child count equals
        // the server's stock count.
        AppRun.waitFor("the sheet", 10000, () -> sheet.ltbl.getChildCount() == all);
        TextView code = (TextView) ((LinearLayout) sheet.ltbl.getChildAt(0)).getChildAt(0);
        assertEquals("成交量排行", sheet.lbltitle.getText().toString());
        // the data time: the last session's close, named by its distance from today
        Calendar last = AppRun.server.market.days.get(AppRun.server.market.days.size() - 1);
        long ago = ChronoUnit.DAYS.between(LocalDate.of(last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1,
                last.get(Calendar.DAY_OF_MONTH)), LocalDate.now());
        String label = sheet.lbltime.getText().toString();
        // For example, a last session one day back must read 昨天 13:30, and one five days back must
        // read MM.dd followed by 13:30; before 13:30 on the session day itself the label only
        // needs to start with 今天.
        assertTrue(label, label.equals((ago < 3 ? new String[]{"今天", "昨天", "前天"}[(int) ago] : String.format("%02d.%02d",
                last.get(Calendar.MONTH) + 1, last.get(Calendar.DAY_OF_MONTH))) + " 13:30")
                || ago == 0 && LocalTime.now().isBefore(LocalTime.of(13, 30)) && label.startsWith("今天 "));

        // Every row's code is checked both ways: it is drawn in #007AFF exactly when it is 6488,
        // the portfolio stock, and at least one row must be blue.
        int blue = Color.parseColor("#007AFF");
        boolean highlighted = false;
        for (int i = 0; i < sheet.ltbl.getChildCount(); i++) {
            TextView c = (TextView) ((LinearLayout) sheet.ltbl.getChildAt(i)).getChildAt(0);
            assertEquals(c.getText().toString().equals("6488"), c.getCurrentTextColor() == blue);
            highlighted |= c.getCurrentTextColor() == blue;
        }
        assertTrue(highlighted);

        AppRun.tap(sheetScreen.getWindow().getDecorView(), "上櫃");
        // The 上櫃 tab shows three rows, and 上市 shows the rest, which is all minus three.
        AppRun.waitFor("the OTC sheet", 10000, () -> sheet.ltbl.getChildCount() == 3);
        AppRun.tap(sheetScreen.getWindow().getDecorView(), "上市");
        AppRun.waitFor("the listed sheet", 10000, () -> sheet.ltbl.getChildCount() == all - 3);

        LinearLayout row = (LinearLayout) sheet.ltbl.getChildAt(0);
        String first = ((TextView) row.getChildAt(0)).getText().toString();
        // Clicking a row opens its chart, with the whole listed sheet passed as arrdata.
        row.performClick();
        Intent chart = AppRun.nextStarted(sheetScreen);
        assertEquals("rootFG", chart.getStringExtra("fg"));
        assertEquals(first, chart.getStringExtra("code"));
        assertEquals(all - 3, new JSONArray(chart.getStringExtra("arrdata")).length());
    }
}

/*
 * Launches mainvc2 in a landscape extra-large configuration after starting AppRun's server, and
 * setUp waits up to 20 s for the app's dbtask to finish. The screen is five tabs in a ViewPager
 * beside a rootFG chart pane tagged rootfg. tab() selects a tab and waits for its page, or for the
 * child fragment the page holds under a tag. back() checks that a sub-screen pushed inside a tab
 * hides the previous one, and that its btnpop brings it back. tearDown stops the server after each
 * test.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The tablet, as openVC starts it on a large screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class TabletTest {
    mainvc2 main;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        main = AppRun.launch(mainvc2.class);
        AppRun.waitFor("the database", 20000, () -> main.app.dbtask != null
                && main.app.dbtask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    ViewPager pager() {
        return (ViewPager) main.findViewById(R.id.pager);
    }

    /** The fragment shown in tab i: the one its unFG holds, or the tab's own. */
    Fragment tab(final int i, final String tag) throws Exception {
        ((TabLayout) main.findViewById(R.id.tab1)).getTabAt(i).select();
        // The wait covers both the page fragment and, when a tag is given, the child under it; a
        // null tag returns the page itself, as for bgfg in tab 4.
        AppRun.waitFor("tab " + i, 5000, () -> main.fragadapter.getFragment(i) != null
                && (tag == null || main.fragadapter.getFragment(i).getChildFragmentManager().findFragmentByTag(tag) != null));
        Fragment page = main.fragadapter.getFragment(i);
        return tag == null ? page : page.getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void landsOnFiveTabsAndTheChartPane() throws Exception {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab1);
        assertEquals(5, tabs.getTabCount());
        String[] names = {"投資組合", "選股達人", "盤中即時", "三大法人", "大單進出"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals(5, pager().getAdapter().getCount());
        // The chart pane is found by tag on the activity's own fragment manager, outside the
        // pager, and opens on 1101.
        final rootFG pane = (rootFG) main.getSupportFragmentManager().findFragmentByTag("rootfg");
        AppRun.waitFor("the chart pane", 10000, () -> pane.arrdata != null);
        assertEquals("台泥(1101)", pane.btncode.getText().toString());
    }

    @Test
    public void eachTabShowsItsScreen() throws Exception {
        assertTrue(tab(0, "fav2fg") instanceof fav2fg);
        assertTrue(tab(1, "choosefg") instanceof chooseFG);
        assertTrue(tab(2, "realtimefg") instanceof realtimefg);
        assertTrue(tab(3, "summarymainfg") instanceof summarymainfg);
        assertTrue(tab(4, null) instanceof bgfg);
        // Tab 4 is selected last, so the pager ends on page 4.
        assertEquals(4, pager().getCurrentItem());
    }

    @Test
    public void aStockChosenInTheTabRedrawsTheChartPane() throws Exception {
        // The entry is put in arrfav before tab 0 is first opened.
        main.app.arrfav.put(new JSONObject().put("code", "2330").put("cname", "台積電").put("page", 0));
        final fav2fg fav = (fav2fg) tab(0, "fav2fg");
        AppRun.tap(fav.getView(), "群組1");
        AppRun.waitFor("the portfolio row", 5000, () -> fav.arrcell.size() == 1);
        fav.arrcell.get(0).findViewById(R.id.ll).performClick();
        final rootFG pane = main.rootfg;
        AppRun.waitFor("the chart of 2330", 10000, () -> pane.btncode.getText().toString().equals("台積電(2330)"));
        // On the tablet, the row redraws the pane in place and starts no activity.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void subScreensInATabGoBackWithThePopButton() throws Exception {
        realtimefg rankings = (realtimefg) tab(2, "realtimefg");
        // 漲幅排行 pushes spreadsheetfg into the child fragment manager of tab 2.
        AppRun.tapItem((ListView) rankings.getView().findViewById(R.id.tblview), "漲幅排行");
        back(main.fragadapter.getFragment(2).getChildFragmentManager(), "spreadsheetfg", rankings);

        summarymainfg reports = (summarymainfg) tab(3, "summarymainfg");
        AppRun.tapItem((ListView) reports.getView().findViewById(R.id.tblview), "每日三大法人買賣超金額");
        back(main.fragadapter.getFragment(3).getChildFragmentManager(), "summaryfg", reports);

        final chooseFG picker = (chooseFG) tab(1, "choosefg");
        AppRun.waitFor("the report", 10000, () -> picker.djson != null);
        // The search starts at row 1 and passes over rows marked lock, so the click lands on the
        // first unlocked row from 1.
        int row = 1;
        while (picker.arrdata.getJSONObject(row).has("lock")) {
            row++;
        }
        // performItemClick is given a null view, with row used as both position and id.
        picker.tblview.performItemClick(null, row, row);
        AppRun.idle();
        back(main.fragadapter.getFragment(1).getChildFragmentManager(), "chooselist2fg", picker);
    }

    void back(FragmentManager fm, String tag, Fragment previous) throws Exception {
        // Waits up to 5 s for the tagged sub-screen and its view; idle after the pop click lets
        // the fragment transaction run before the hidden states are checked.
        AppRun.waitFor(tag, 5000, () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        templatefg sub = (templatefg) fm.findFragmentByTag(tag);
        assertTrue(previous.isHidden());
        View pop = sub.getView().findViewById(R.id.btnpop);
        assertEquals(View.VISIBLE, pop.getVisibility());
        pop.performClick();
        AppRun.idle();
        assertTrue(sub.isHidden());
        assertTrue(!previous.isHidden());
    }

    @Test
    public void subscriberOnADeviceWithoutTheBannerOpensBigOrders() throws Exception {
        // Writes a fixed ANDROID_ID into secure settings, then relaunches mainvc2 so the new
        // activity reads it; that activity has no adlayout.
        android.provider.Settings.Secure.putString(main.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "8a57caa39505281d");
        main = AppRun.launch(mainvc2.class);
        assertNull(main.adlayout);
        // The billing client is wrapped in BigOrderTest.PaidStore before tab 4 opens; bgfg then
        // hides llPurchase, and bgc.bgvc_passed is true.
        main.app.billingClient = new BigOrderTest.PaidStore(main.app.billingClient);
        bgfg bg = (bgfg) tab(4, null);
        assertEquals(View.GONE, bg.getView().findViewById(R.id.llPurchase).getVisibility());
        assertTrue(main.app.bgc.bgvc_passed);
    }

    @Test
    public void disclaimerShowsOnFirstStart() throws Exception {
        // bgvc_sign in appnd starts false, and acceptDisclaimer sets it to true.
        assertTrue(!main.app.appnd.getBoolean("bgvc_sign", false));
        AppRun.acceptDisclaimer();
        assertTrue(main.app.appnd.getBoolean("bgvc_sign", false));
    }
}

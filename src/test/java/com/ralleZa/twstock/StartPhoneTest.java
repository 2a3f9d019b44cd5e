/*
 * Launches mainvc on Robolectric without starting the server and checks the menu labels. It also
 * checks that the disclaimer dialog blocks the menu until it is accepted. After acceptance, 投資組合
 * opens vcvc with the fav2fg fragment and K線圖 opens rootFG on 1101.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher opens the phone menu, gated by the disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class StartPhoneTest {
    @Test
    public void launcherLandsOnTheMenu() {
        mainvc menu = AppRun.launch(mainvc.class);
        // texts collects the strings shown under the decor view; containsAll ignores their order
        // and any extra labels.
        assertTrue(AppRun.texts(menu.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("投資組合", "選股達人", "盤中即時", "三大法人", "大單進出", "K線圖")));
    }

    @Test
    public void menuWaitsForTheDisclaimer() {
        mainvc menu = AppRun.launch(mainvc.class);
        View root = menu.getWindow().getDecorView();
        AlertDialog disclaimer = (AlertDialog) AppRun.dialog();
        assertEquals("選股達人", Shadows.shadowOf(disclaimer).getTitle());
        assertTrue(disclaimer.isShowing());

        AppRun.tap(root, "投資組合");
        // While the disclaimer is still up, a menu tap starts no activity.
        assertNull(AppRun.nextStarted(menu));

        AppRun.acceptDisclaimer();
        AppRun.tap(root, "投資組合");
        Intent fav = AppRun.nextStarted(menu);
        assertEquals(vcvc.class.getName(), fav.getComponent().getClassName());
        assertEquals("fav2fg", fav.getStringExtra("fg"));

        AppRun.tap(root, "K線圖");
        Intent chart = AppRun.nextStarted(menu);
        assertEquals("rootFG", chart.getStringExtra("fg"));
        // In this freshly launched app, K線圖 opens the chart on 1101 台泥.
        assertEquals("1101", chart.getStringExtra("code"));
        assertEquals("台泥", chart.getStringExtra("cname"));
    }
}

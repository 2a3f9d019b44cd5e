/*
 * Drives the big-order screen vcvc from the phone menu and checks the subscription offer, live
 * rows and the trend, day reports, group filters and row actions, chat posting and history, stock
 * links in chat, hiding messages, the older bgvc screen and bgclient, Google sign-in and spoken
 * alerts. setUp brings the menu to a ready state with the server up. Tests then open the screen
 * through openBigOrders, which keeps the controller, the activity and its bgfg part in fields that
 * the later helpers read. subscribe swaps in PaidStore, and it has to run before the screen opens
 * for the app to see a bought plan. Peer joins the chat as a second client over a WebSocket, and
 * tearDown stops the server after each test.
 */
package com.ralleZa.twstock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.Market;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Big orders, chat, sign-in and the subscription, from the menu through vcvc. */
@RunWith(RobolectricTestRunner.class)
public class BigOrderTest {
    /**
     * Set in setUp and used by every test; its app field is the application state the tests read
     * and edit directly.
     */
    mainvc menu;
    /**
     * Kept so a test can pause and resume the screen, as the sign-in test does to make it reread
     * the account.
     */
    org.robolectric.android.controller.ActivityController<vcvc> controller;
    vcvc screen;
    /**
     * The screen's fg cast to bgfg; most assertions read its arrsource rows, its adapters and its
     * trend chart.
     */
    bgfg bg;

    /** A Play Store where the subscription was bought: test code only. */
    static class PaidStore extends BillingClient {
        /**
         * The real client, which receives every call except queryPurchases.
         */
        final BillingClient store;

        PaidStore(BillingClient store) {
            this.store = store;
        }

        public void startConnection(BillingClientStateListener listener) {
            store.startConnection(listener);
        }

        /**
         * Ignores skuType and always reports OK with one acknowledged bgvc_month purchase, so the
         * app sees a paid subscription without any billing flow.
         */
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            try {
                Purchase bought = new Purchase("{\"productId\":\"bgvc_month\",\"purchaseToken\":\"t1\",\"acknowledged\":true}", "");
                return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(bought));
            } catch (Exception e) {
                // The Purchase constructor declares a checked exception, which the overridden
                // method cannot throw, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }

        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            store.querySkuDetailsAsync(params, listener);
        }

        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return store.launchBillingFlow(activity, params);
        }

        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            store.acknowledgePurchase(params, listener);
        }
    }

    /** Another member of the chat, on its own connection. */
    static class Peer extends WebSocketClient {
        /**
         * Written on the socket's thread when the quiz is answered and read by say on the test
         * thread, hence volatile.
         */
        volatile boolean member;

        Peer() throws Exception {
            super(new URI("ws://stockserver.example:80/ws/"));
            // Waits for the handshake, so the peer can receive the server's quiz as soon as the
            // constructor returns.
            connectBlocking();
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
            try {
                // Text that does not start with a brace is decrypted first, with the server's own
                // scheme.
                JSONObject m = new JSONObject(message.startsWith("{") ? message : StandInServer.decrypt(message));
                if (m.getString("type").equals("quiz")) {
                    // A quiz holds two numbers joined by '*', and the answer is their product:
                    // "12*3" gives "36". The answer is sent back encrypted in the same object, and
                    // sending it makes the peer a member.
                    String[] ab = m.getString("quiz").split("\\*");
                    m.put("ans", String.valueOf(Long.parseLong(ab[0]) * Long.parseLong(ab[1])));
                    send(StandInServer.encrypt(m.toString()));
                    member = true;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception ex) {
        }

        void say(String uid, String name, String msg) throws Exception {
            // Chat is sent only once the quiz is answered, with a further 100 ms pause after that
            // answer. Chat lines go out as plain JSON, unlike the quiz reply.
            AppRun.waitFor("the peer to join", 5000, () -> member);
            Thread.sleep(100);
            send(new JSONObject().put("type", "chat").put("uid", uid).put("name", name).put("msg", msg).toString());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from a menu whose disclaimer, first refresh and database download are
        // done, with the server running.
        menu = AppRun.menuReady();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    void subscribe() {
        // Wraps whatever client the app holds now, so it must run before openBigOrders if the
        // screen is to open as a subscriber.
        menu.app.billingClient = new PaidStore(menu.app.billingClient);
    }

    void openBigOrders() throws Exception {
        // Taps the menu entry and then starts the intent that tap produced, as the system would.
        AppRun.tap(menu.getWindow().getDecorView(), "大單進出");
        controller = AppRun.start(vcvc.class, AppRun.nextStarted(menu));
        screen = controller.get();
        bg = (bgfg) screen.fg;
    }

    void connected() throws Exception {
        // The feed counts as connected once the application's big-order array holds any entry,
        // whether or not the screen shows rows.
        AppRun.waitFor("the feed", 20000, () -> menu.app.arrbgvcdata.length() > 0);
    }

    View root() {
        return screen.getWindow().getDecorView();
    }

    void chatTab() {
        AppRun.tap(root(), "聊天室");
        // The rules dialog appears only until chat_sign is stored, so agreeing is skipped once the
        // flag is set.
        if (!menu.app.appnd.getBoolean("chat_sign", false)) {
            AppRun.agree("歡迎大家來聊天,懇請遵循以下幾點原則");
        }
    }

    void historyOf(Calendar day) {
        // Switches to the history tab, opens the date picker, sets the day on its calendar and
        // confirms with the neutral button, which asks for that day's report.
        AppRun.tap(root(), "歷史");
        screen.findViewById(R.id.txtdate).performClick();
        ((CalendarView) AppRun.dialog().findViewById(R.id.calendarView)).setDate(day.getTimeInMillis());
        AppRun.answer(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void unsubscribedSeesTheOfferAndNoBigOrders() throws Exception {
        openBigOrders();
        LinearLayout offer = (LinearLayout) screen.findViewById(R.id.llPurchase);
        assertEquals(View.VISIBLE, offer.getVisibility());
        // The first button shows plan, price and trial on three lines; the second closes the
        // offer.
        assertEquals("購買大單進出 月訂閱\nNT$150\n免費試用7天", ((Button) offer.getChildAt(0)).getText().toString());
        assertEquals("關閉", ((Button) offer.getChildAt(1)).getText().toString());
        connected();
        // Without a subscription the feed still fills the application's array, but the screen's
        // rows stay empty and the trend chart has no data or no points.
        assertEquals(0, bg.arrsource.length());
        assertEquals("沒有購買紀錄", ((TextView) screen.findViewById(R.id.llempty).findViewById(R.id.txtnodata)).getText().toString());
        assertTrue(bg.bgtrendvc.barchart.getData() == null || bg.bgtrendvc.yVals1.isEmpty());

        // This device cannot buy, so the purchase button answers with a toast rather than a
        // billing flow.
        offer.getChildAt(0).performClick();
        AppRun.idle();
        assertEquals("此裝置無法購買", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriberGetsLiveRowsTheTrendAndThePortfolioBubble() throws Exception {
        // Every stock of the server's market becomes a favourite on page 0, so any pushed big
        // order concerns a held stock and can raise the portfolio bubble.
        for (Market.Stock s : AppRun.server.market.stocks) {
            menu.app.arrfav.put(new JSONObject().put("code", s.code).put("cname", s.name).put("page", 0));
        }
        subscribe();
        openBigOrders();
        assertEquals(View.GONE, screen.findViewById(R.id.llPurchase).getVisibility());
        // The count is read before the push so that earlier rows cannot satisfy the wait; the one
        // new order must reach both the application's array and the screen's rows.
        final int before = menu.app.arrbgvcdata.length();
        AppRun.server.feed.pushBigOrder();
        AppRun.waitFor("a live big order", 20000, () -> menu.app.arrbgvcdata.length() > before && bg.arrsource.length() > before);
        assertTrue(bg.adapter.getCount() > 0);
        assertTrue(bg.bgtrendvc.yVals1.size() > 0);
        // The bubble is a chat line from uid appSystem whose text is $, a name, a zero-width
        // space, 追 or 砍, a lot count and 張, then further lines; (?s) lets the last .+ run across
        // newlines.
        AppRun.waitFor("the portfolio bubble", 10000, () -> {
            for (int i = 0; i < menu.app.arrbgvcchat.length(); i++) {
                JSONObject line = menu.app.arrbgvcchat.getJSONObject(i);
                if (line.getString("uid").equals("appSystem") && line.getString("name").equals("投資組合管家")
                        && line.getString("msg").matches("(?s)\\$.+\u200B [追砍] \\d+ 張\n.+")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void dayReportShowsADayAndSaysWhenThereIsNone() throws Exception {
        subscribe();
        openBigOrders();
        List<Calendar> days = AppRun.server.market.days;
        // The third-to-last trading day; the report must hold three rows per stock, so 10 stocks
        // give 30 rows.
        Calendar day = days.get(days.size() - 3);
        historyOf(day);
        final int rows = 3 * AppRun.server.market.stocks.size();
        AppRun.waitFor("the day report", 10000, () -> bg.arrsource.length() == rows);
        // The date field echoes the picked day as yyyy-MM-dd, the %tF form.
        assertEquals(String.format("%tF", day), ((EditText) screen.findViewById(R.id.txtdate)).getText().toString());

        // Steps back from that day to the nearest Sunday, a day without a session, so this report
        // request fails.
        Calendar sunday = (Calendar) day.clone();
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday.add(Calendar.DATE, -1);
        }
        screen.findViewById(R.id.txtdate).performClick();
        ((CalendarView) AppRun.dialog().findViewById(R.id.calendarView)).setDate(sunday.getTimeInMillis());
        AppRun.answer(DialogInterface.BUTTON_NEUTRAL);
        // The failure shows a toast and leaves the earlier day's rows in place.
        AppRun.waitFor("the failure", 10000, () -> "Oops!該日未開盤或資料未備妥\n請稍候再試".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(rows, bg.arrsource.length());
    }

    @Test
    public void groupsFilterRowsAndRowActionsChangeGroupsFocusAndOpenTheChart() throws Exception {
        // 2330 is the only favourite, on page 0, which the 群組1 tab lists.
        menu.app.arrfav.put(new JSONObject().put("code", "2330").put("cname", "台積電").put("page", 0));
        subscribe();
        openBigOrders();
        historyOf(AppRun.server.market.days.get(AppRun.server.market.days.size() - 2));
        AppRun.waitFor("the day report", 10000, () -> bg.arrsource.length() > 3);
        AppRun.tap(root(), "群組1");
        // The group tab keeps only 2330's three rows out of the day report.
        assertEquals(3, bg.arrsource.length());
        assertEquals("2330", bg.arrsource.getJSONObject(0).getString("c"));

        // Row actions come from onItemClick as a list dialog; action 1 moves the stock to the next
        // group, seen as page 1 in the saved fav string.
        bg.onItemClick(null, null, 0, 0);
        AlertDialog actions = (AlertDialog) AppRun.dialog();
        actions.getListView().performItemClick(null, 1, 1);
        AppRun.idle();
        assertTrue(menu.app.appnd.getString("fav", "").contains("\"page\":1"));

        // In a group tab, action 4 removes the stock from that group, so the tab is left with no
        // rows.
        bg.onItemClick(null, null, 0, 0);
        ((AlertDialog) AppRun.dialog()).getListView().performItemClick(null, 4, 4);
        AppRun.idle();
        assertEquals("2330 台積電 已從群組1移除", ShadowToast.getTextOfLatestToast());
        assertTrue(!menu.app.appnd.getString("fav", "").contains("\"page\":0"));
        assertEquals(0, bg.arrsource.length());

        // Back on 全部, action 5 focuses on the first row's stock: only its three rows remain and
        // the end-focus button shows, until 顯示全部 brings all rows back.
        AppRun.tap(root(), "全部");
        String code = bg.arrsource.getJSONObject(0).getString("c");
        bg.onItemClick(null, null, 0, 0);
        ((AlertDialog) AppRun.dialog()).getListView().performItemClick(null, 5, 5);
        AppRun.idle();
        assertEquals(3, bg.arrsource.length());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnendfocus).getVisibility());
        AppRun.tap(root(), "顯示全部");
        assertTrue(bg.arrsource.length() > 3);

        // In the 全部 list the same index 4 opens the chart instead of removing, and the chart is
        // for the stock that was focused.
        bg.onItemClick(null, null, 0, 0);
        ((AlertDialog) AppRun.dialog()).getListView().performItemClick(null, 4, 4);
        Intent chart = AppRun.nextStarted(screen);
        assertEquals("rootFG", chart.getStringExtra("fg"));
        assertEquals(code, chart.getStringExtra("code"));
    }

    @Test
    public void chatPostsOncePerTwoSecondsAndReceivesOthers() throws Exception {
        openBigOrders();
        connected();
        chatTab();
        EditText msg = (EditText) screen.findViewById(R.id.txtmsg);
        msg.setText("大家好");
        // A second send within two seconds is refused with a toast, so only the first message
        // reaches the server and comes back.
        screen.findViewById(R.id.btnsend).performClick();
        msg.setText("再說一次");
        screen.findViewById(R.id.btnsend).performClick();
        assertEquals("發言過於頻繁，請稍候。", ShadowToast.getTextOfLatestToast());
        AppRun.waitFor("my message back from the server", 10000, () -> menu.app.arrbgvcchat.length() == 1);
        JSONObject mine = menu.app.arrbgvcchat.getJSONObject(0);
        assertEquals("大家好", mine.getString("msg"));
        // Not signed in, the poster is named 訪客 and carries the fragment's own uid.
        assertEquals("訪客", mine.getString("name"));
        assertEquals(bg.getuid(), mine.getString("uid"));

        // The peer's line is the second one kept, and the chat adapter shows both.
        Peer peer = new Peer();
        peer.say("61", "小華", "哈囉");
        AppRun.waitFor("a message from someone else", 10000, () -> menu.app.arrbgvcchat.length() == 2);
        assertEquals(2, bg.chatadapter.getCount());
        peer.close();
    }

    @Test
    public void olderHistoryLoadsWhenPulled() throws Exception {
        connected();
        Peer peer = new Peer();
        // Sixty lines are said before the screen opens; waiting on the server's store makes sure
        // all of them arrived.
        for (int i = 0; i < 60; i++) {
            peer.say("62", "老王", "第" + i + "則");
        }
        AppRun.waitFor("the server's history", 10000, () -> AppRun.server.feed.chat.size() == 60);
        // as a phone that was not listening while they were said
        menu.app.arrbgvcchat = new JSONArray();
        openBigOrders();
        // Opening the screen loads only the newest 50, 第10則 to 第59則, so the last one is 第59則.
        AppRun.waitFor("the latest history", 20000, () -> menu.app.arrbgvcchat.length() == 50);
        assertEquals("第59則", menu.app.arrbgvcchat.getJSONObject(49).getString("msg"));
        chatTab();
        // the pull on the chat list
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(bg.swiperefresh)).onRefresh();
        AppRun.waitFor("the older history", 10000, () -> menu.app.arrbgvcchat.length() == 60);
        assertEquals("第0則", menu.app.arrbgvcchat.getJSONObject(0).getString("msg"));
        peer.close();
    }

    @Test
    public void stockMentionOpensItsChart() throws Exception {
        connected();
        Peer peer = new Peer();
        // A $ name followed by a zero-width space marks a stock mention; the row's text must carry
        // exactly one clickable span for it.
        peer.say("63", "阿明", "看好 $台積電\u200B 的走勢");
        openBigOrders();
        AppRun.waitFor("the message", 20000, () -> menu.app.arrbgvcchat.length() == 1);
        chatTab();
        View row = bg.chatadapter.getView(0, null, bg.tblchat);
        TextView text = (TextView) row.findViewById(R.id.lblmsg);
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        // Clicking the span opens the chart for the code that name maps to, 2330.
        spans[0].onClick(text);
        Intent chart = AppRun.nextStarted(screen);
        assertEquals("2330", chart.getStringExtra("code"));
        assertEquals("rootFG", chart.getStringExtra("fg"));
        peer.close();
    }

    @Test
    public void aTestDeviceHidesAMessageForEveryone() throws Exception {
        connected();
        Peer peer = new Peer();
        // The peer posts before the device id is set; with that id the row menu offers three
        // items, and the second is 隱藏訊息.
        peer.say("6d6f636", "搗蛋鬼", "廣告訊息");
        menu.app.deviceid = "082ed7c905c5d73f";
        openBigOrders();
        AppRun.waitFor("the message", 20000, () -> menu.app.arrbgvcchat.length() == 1);
        chatTab();
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
        ContextMenuBuilder menuOfRow = new ContextMenuBuilder(screen);
        bg.onCreateContextMenu(menuOfRow, bg.tblchat, info);
        assertEquals(3, menuOfRow.size());
        assertEquals("隱藏訊息", menuOfRow.getItem(1).getTitle().toString());
        // A RoboMenuItem with id 1 carries the row info, as a long press would; selecting it marks
        // the line hide=1, and the row then shows the hidden text.
        bg.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        AppRun.waitFor("the message hidden", 10000, () -> menu.app.arrbgvcchat.getJSONObject(0).optInt("hide") == 1);
        View row = bg.chatadapter.getView(0, null, bg.tblchat);
        assertEquals("此則發言已被隱藏", ((TextView) row.findViewById(R.id.lblmsg)).getText().toString());
        peer.close();

        // With the test application's own device id and no sign-in email, the row menu is empty.
        menu.app.deviceid = TestApplicationBanner.DEVICE_ID;
        ContextMenuBuilder none = new ContextMenuBuilder(screen);
        bg.onCreateContextMenu(none, bg.tblchat, info);
        assertEquals(0, none.size());

        // An email on the fragment brings the three items back for the same row.
        bg.chatUserEmail = "admin@mail.example";
        ContextMenuBuilder admin = new ContextMenuBuilder(screen);
        bg.onCreateContextMenu(admin, bg.tblchat, info);
        assertEquals(3, admin.size());
    }

    @Test
    public void theOlderScreenSavesRemovalsAndLetsTheAdminModerateAndTheOlderClientClosesADroppedSocket() throws Exception {
        // The favourites are saved first so the older bgvc screen reads 2330 on page 0.
        menu.app.arrfav.put(new JSONObject().put("code", "2330").put("cname", "台積電").put("page", 0));
        menu.app.savearrfav();
        bgvc old = AppRun.start(bgvc.class, new Intent(menu, bgvc.class)).get();
        // Segment 0 and a one-row source are set by hand, so action 4 removes 2330 from 群組1 and
        // the saved favourites no longer mention it.
        old.selectedSegmentIndex = 0;
        old.arrsource = new JSONArray().put(new JSONObject().put("c", "2330").put("n", "台積電"));
        old.onItemClick(null, null, 0, 0);
        ((AlertDialog) AppRun.dialog()).getListView().performItemClick(null, 4, 4);
        AppRun.idle();
        assertEquals("2330 台積電 已從群組1移除", ShadowToast.getTextOfLatestToast());
        assertTrue(!menu.app.appnd.getString("fav", "").contains("2330"));

        // A chat line is added directly, and an email set on the older screen gives it three
        // context-menu items.
        menu.app.arrbgvcchat.put(new JSONObject().put("uid", "6d6f636").put("name", "搗蛋鬼").put("msg", "廣告訊息").put("ts", 1L));
        old.chatUserEmail = "admin@stockserver.example";
        ContextMenuBuilder admin = new ContextMenuBuilder(old);
        old.onCreateContextMenu(admin, null, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals(3, admin.size());

        // Port 0 picks a free port, and the backlog of one takes the client's connection without
        // accepting it; clearStream must then close the client's socket, and the try block closes
        // the listener.
        try (ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            bgclient client = new bgclient();
            client.clientSocket = new Socket(InetAddress.getLoopbackAddress(), feed.getLocalPort());
            client.clearStream();
            assertTrue(client.clientSocket.isClosed());
        }
    }

    @Test
    public void signInWithGoogleNamesTheChatter() throws Exception {
        openBigOrders();
        chatTab();
        // The Sign in button starts an activity for a result; that intent is kept so the result
        // can be delivered to it.
        AppRun.tap(root(), "登入");
        signinvc signin = AppRun.start(signinvc.class, AppRun.nextStarted(screen)).get();
        assertTrue(AppRun.texts(signin.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("Sign in", "Continue with Facebook")));
        AppRun.tap(signin.getWindow().getDecorView(), "Sign in");
        Intent hub = Shadows.shadowOf(signin).getNextStartedActivityForResult().intent;

        // Google's sign-in activity: it keeps the account and hands it back.
        Method make = GoogleSignInAccount.class.getDeclaredMethod("zaa", String.class, String.class, String.class, String.class,
                String.class, String.class, android.net.Uri.class, Long.class, String.class, java.util.Set.class);
        make.setAccessible(true);
        GoogleSignInAccount account = (GoogleSignInAccount) make.invoke(null, "1", null, "ming@mail.example", "王小明",
                "小明", "王", null, System.currentTimeMillis() / 1000 + 3600, "ming", new java.util.HashSet<>());
        com.google.android.gms.auth.api.signin.internal.zzp.zzd(signin).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // Delivering RESULT_OK with the account and a success status finishes signinvc.
        Shadows.shadowOf(signin).receiveResult(hub, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertTrue(signin.isFinishing());

        // Pausing and resuming the big-order screen makes it read the signed-in name into the
        // login button and into bg.chatUserName.
        controller.pause().resume();
        assertEquals("王小明\n登出", ((Button) screen.findViewById(R.id.btnlogin)).getText().toString());
        assertEquals("王小明", bg.chatUserName);
    }

    @Test
    public void spokenAlertsOnlyWhenSubscribed() throws Exception {
        openBigOrders();
        connected();
        // Unsubscribed, forty pushes must produce no speech; pushUntilSpoken returns quietly when
        // nothing is said.
        pushUntilSpoken(false);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? null
                : Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Setting bgvc_passed directly opens the spoken alerts without going through billing.
        menu.app.bgc.bgvc_passed = true;
        pushUntilSpoken(true);
        assertTrue(Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().contains("大單"));
    }

    void pushUntilSpoken(boolean expected) throws Exception {
        // Pushes up to 40 orders, about 12 seconds at 300 ms each, idling after each push, and
        // returns at the first spoken text; running out fails only when speech was expected.
        for (int i = 0; i < 40; i++) {
            AppRun.server.feed.pushBigOrder();
            Thread.sleep(300);
            AppRun.idle();
            if (ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                    && Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() != null) {
                return;
            }
        }
        if (expected) {
            throw new AssertionError("nothing was spoken");
        }
    }
}

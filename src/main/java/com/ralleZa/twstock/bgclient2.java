/*
 * Runs a background thread that keeps a WebSocket link to a stock server open, decodes its JSON
 * messages and routes them to the chat and data screens or into a speech queue, while also
 * tracking a monthly subscription through Play Billing. init must run before start, because run
 * and the listeners dereference app. run sets up the AES ciphers on app, starts a 30-second
 * heartbeat task and a 1-second speech task, then loops every two seconds and reconnects whenever
 * the socket is null or closed. ws_onMessage records server activity that queMinute reads, and
 * queues alert entries in arrspeech, which queSpeech drains and speaks once the subscription check
 * has passed.
 */
package com.ralleZa.twstock;

import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Owns the socket endpoint qws and the shared heartbeat and speech state; connectServer hands this
 * object to each new endpoint as its pvc.
 */
class bgclient2 extends Thread {
    public  ApplicationBanner app;
    fav2cell cell;
    public Purchase.PurchasesResult purchaseResult;
    QQClientEndpoint qws;

    Boolean bpasstest=false;

    public List<SkuDetails> skuDetailsList;
    TextToSpeech tts;
    JSONObject ndbig = new JSONObject();
    /**
     * Pending alert entries: ws_onMessage appends and queSpeech swaps the array out, both while
     * holding the lock on this object, so any new access must synchronize on bgclient2.this as
     * well.
     */
    JSONArray arrspeech = new JSONArray();
    /**
     * Setting this ends the run loop at its next two-second pass, after which the stream is
     * closed.
     */
    public boolean iscancel = false;
    /**
     * While true, the run loop closes any open socket and skips reconnecting.
     */
    public boolean ispause = false;
    /**
     * Set true only by check_bgvc_passed when a bgvc_month subscription is found; it gates speech
     * output and chooses between the purchase and proceed screens.
     */
    public boolean bgvc_passed = false;

    public ScheduledExecutorService poolBroadcast;
    public ScheduledExecutorService poolSendMsg;
    /**
     * Replaced with a fresh single-use executor on every heartbeat request in queMinute.
     */
    public ScheduledExecutorService scheduler;
    public bgclient2(){
        poolBroadcast = Executors.newSingleThreadScheduledExecutor();
        poolSendMsg = Executors.newSingleThreadScheduledExecutor();
    }
    /**
     * Cleared just before a heartbeat request and set again by any message that parses, so the
     * delayed check in queMinute can tell whether the server answered.
     */
    boolean isHeatbeat = true;
    boolean isGotDynamic = false;
    boolean isInDoSpeech = false;
    /**
     * UTC milliseconds of the last parsed message; at 0 the elapsed time is huge, so the first
     * queMinute pass sends a heartbeat at once.
     */
    long lastServerResponseTS = 0L;
    /**
     * Counts heartbeat checks that found no reply; it returns to 0 only when a check sees a reply,
     * and reaching 3 closes the stream.
     */
    int notRespondCount = 0;
    String KNgreason_NoReceipt="找不到購買紀錄";
    String bgvc_ngreason ="";
    int rescheduleInterval =2;
    /**
     * On OK with a purchase list, each purchase is acknowledged before the success toast; cancel,
     * already-owned and other codes each show their own toast, the last using the billing debug
     * message.
     */
    public PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            try {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                    Toast.makeText(app, "訂購完成", Toast.LENGTH_SHORT).show();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Toast.makeText(app, "訂購已取消", Toast.LENGTH_SHORT).show();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Toast.makeText(app, "已訂購", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(app, billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                System.out.println("bgclient2_onPurchasesUpdated_" + e.getLocalizedMessage());
            }
        }
    };
    /**
     * Reads subscriptions from app.billingClient again and ignores the passed list. An empty list
     * sets passed to false with a reason. Any receipt whose productId is bgvc_month sets passed to
     * true and clears the reason. A non-empty list without it leaves bgvc_passed unchanged and
     * fills the reason only if it was blank.
     */
    void check_bgvc_passed(List<Purchase> purchases) {
        try {


            purchaseResult = app.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchaseResult.getPurchasesList().size() == 0) {
                bgvc_ngreason="沒有購買紀錄";
                bgvc_passed = false;
                return;
            }

            for (Purchase purchase : purchaseResult.getPurchasesList()) {

                // getString throws when productId is missing, and the catch below then leaves both
                // flags as they were.
                JSONObject receipt = new JSONObject(purchase.getOriginalJson());


                if (receipt.getString("productId").equals("bgvc_month")) {
                    bgvc_passed = true;
                    bgvc_ngreason ="";
                }
            }
            if(!bgvc_passed){
                if(bgvc_ngreason.length()==0) {
                    bgvc_ngreason = "沒有購買紀錄";
                    bgvc_passed = false;
                }
            }
        } catch (Exception e) {
            System.out.println("bgclient2_check_bgvc_passed_" + e.getLocalizedMessage());
        }
    }

    /**
     * Only unacknowledged purchases are sent for acknowledgment, as Play Billing expects for each
     * purchase; the response code is read and otherwise not used.
     */
    void handlePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            app.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    billingResult.getResponseCode();
                }
            });
        }
    }

    /**
     * After a successful setup it rechecks the subscription and updates the screens, then asks
     * asynchronously for bgvc_month details, so skuDetailsList stays null until that callback
     * runs.
     */
    public BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                purchaseResult = app.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                check_bgvc_passed(purchaseResult.getPurchasesList());

                        makeBgvcShowPurchaseOrGoodtoGo();

                List<String> skuList = new ArrayList<>();
                skuList.add("bgvc_month");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                app.billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                bgclient2.this.skuDetailsList = skuDetailsList;
                            }
                        });
            }
        }

        // Reconnects with this same listener so that onBillingSetupFinished runs again after a
        // drop.
        @Override
        public void onBillingServiceDisconnected() {
            //Keep retrying to connect to Google Play
            app.billingClient.startConnection(bgclient2.this.billingClientStateListener);
            System.out.println("onBillingServiceDisconnected");
        }
    };
    /**
     * The ad layout is hidden only when passed and both the main screen and its layout exist.
     * Gbgfg, if present, is told to show the purchase option or go ahead.
     */
    void makeBgvcShowPurchaseOrGoodtoGo() {
        if (bgvc_passed&&app.mainvc2 != null&&app.mainvc2.adlayout != null) {
            app.mainvc2.adlayout.setVisibility(View.GONE);
        }
        if (app.Gbgfg != null) {
            if (!bgvc_passed) {
                app.Gbgfg.showPurchase();
            }else{
                app.Gbgfg.goodToGO();
            }
        }
    }

    /**
     * Stores the application, applies a stored rescheduleInterval override and creates the speech
     * engine; returning this allows init(app).start() in one expression.
     */
    public Thread init(ApplicationBanner _app) {
        app = _app;
        String seconds = app.getndstr(app.mdkey, "rescheduleInterval", "");
        if (seconds.length() > 0) {
            // Integer.parseInt throws NumberFormatException on a non-numeric stored value, and
            // nothing here catches it.
            rescheduleInterval = Integer.parseInt(seconds);
        }

        tts = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    // The Taiwan locale is applied only inside the async init callback, so speech
                    // before that uses the engine's default language.
                    tts.setLanguage(Locale.TAIWAN);
                }
            }
        });

        return this;
    }

    /**
     * qws must be non-null here or the call throws NullPointerException. The quiz reply passes
     * encrypt as true and the heartbeat request sends plain JSON.
     */
    public void sendMsg(JSONObject dd, boolean encrypt) {
        String str2send = dd.toString();
        if (encrypt) {
            str2send = app.encrypt(str2send);
        }
        qws.send(str2send);
    }

    /**
     * Each call builds a new endpoint, registers this object as its pvc and starts connecting. qws
     * is assigned before connect, so a failed connect leaves an unopened endpoint that the run
     * loop retries two seconds later.
     */
    void connectServer() {
        try {
            qws = new QQClientEndpoint(new URI("ws://stockserver.example:80/ws/"));

            qws.pvc = this;
            qws.connect();
            Log.wtf("connectServer", "connectServer");
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }
    /**
     * Nulling qws after closing makes the run loop treat the link as missing and reconnect on its
     * next pass, unless paused or cancelled.
     */
    void clearStream() {
        try {
            if(qws!=null){
                qws.close();
                qws = null;
            }
        } catch (Exception e) {
            Log.wtf("clearStream", e.getLocalizedMessage());
        }
    }
    @Override
    public void run() {
        try {
            // AES key is the upper-case hex MD5 of the shared passphrase
            app.hashkey = (new String(Hex.encodeHex(DigestUtils.md5("KEY_PASSPHRASE")))).toUpperCase();
            // Separate Cipher objects are kept for each direction because an initialized Cipher
            // works in one mode only.
            app.cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            app.aesKey = new SecretKeySpec(app.hashkey.getBytes(), "AES");
            app.cipher.init(Cipher.ENCRYPT_MODE, app.aesKey);

            app.decipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            app.decipher.init(Cipher.DECRYPT_MODE, app.aesKey);

            try {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                // The heartbeat check first runs 30 seconds after start and then every 30 seconds;
                // the executor is not stored, so this task is never cancelled here.
                executor.scheduleAtFixedRate(new queMinute(), 30, 30, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                // Checks the speech queue once per second.
                executor.scheduleAtFixedRate(new queSpeech(), 1, 1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            connectServer();

            while(!iscancel) {
                // InterruptedException from sleep lands in the outer catch and ends the thread.
                sleep(2000);

                // Paused: an open socket is closed, and the continue skips the reconnect check
                // until ispause is cleared.
                if (ispause) {
                    if(qws!=null&&qws.isOpen()) {
                        qws.close();
                    }
                    continue;
                }
                boolean needReconnect = false;
                if (qws == null) {
                    needReconnect = true;
                } else {
                    if (!qws.isOpen()) {
                        needReconnect = true;
                    }
                }
                if (needReconnect) {
                        System.out.println("qws is reconnecting");
                        connectServer();
                }
            }
        } catch (Exception e) {
            // Any exception leaves the loop for good; after a five-second pause the stream is
            // closed and this thread ends without restarting.
            System.out.println("bgclient2_run_" + e.getLocalizedMessage());
            try {
                sleep(5000);
            } catch (Exception ee) {
            }
        }
        clearStream();
    }

    /**
     * Only logs the reason; reconnecting is left to the run loop, which sees a closed socket.
     */
    public void ws_onClose(int code,String reason,boolean isRemote) {
        System.out.println(String.format("connection closed resason:%s", reason));
    }

    /**
     * Text that does not start with an opening brace is decrypted first, then parsed and
     * dispatched by its type field. UI updates go through runOnUiThread because this runs off the
     * main thread.
     */
    public void ws_onMessage(String message) {
        String str = message;

        try {
            // An empty message makes substring throw, so it goes straight to the catch.
            if (!str.substring(0, 1).equals("{")) {
                str = app.decrypt(str);

            }

            final JSONObject dd = new JSONObject(str);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Any message that parses counts as server activity, which resets both heartbeat
            // checks.
            lastServerResponseTS = calendar.getTimeInMillis();
            isHeatbeat = true;

            if (dd.getString("type").equals("quiz")) {
                // answer the server's challenge: product of the two factors "a*b"
                String[] arr = dd.getString("quiz").split("\\*");
                // For a quiz of "12*34" the answer is 408; the reply reuses the same object with
                // ans added and is sent back encrypted.
                long ans = Long.parseLong(arr[0]) * Long.parseLong(arr[1]);
                dd.put("ans", String.format("%d", ans));
                sendMsg(dd, true);
            } else {
                // Messages of type para are accepted and ignored.
                if (dd.getString("type").equals("para")) {
                } else {
                    if (dd.getString("type").equals("heartbeat")) {
                        Log.wtf("server response", "i'm alive");
                        isHeatbeat = true;
                    } else if (dd.getString("type").equals("olderchat")) {
                        // The chat screen may be closed, so delivery is skipped when app.bgvc is
                        // null.
                        if (app.bgvc != null) {
                            try {
                                app.bgvc.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            app.bgvc.bgclient_olderchat(dd);
                                        } catch (Exception e) {
                                            Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                            }
                        }
                    } else if (dd.getString("type").equals("latestchat")) {
                        if (app.bgvc != null) {
                            try {
                                app.bgvc.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            app.bgvc.bgclient_latestchat(dd);
                                        } catch (Exception e) {
                                            Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                            }
                        }
                    } else if (dd.getString("type").equals("chat")) {
                        // Chat is stored in the shared array even with no screen open, so the
                        // screen can show it when it reloads.
                        app.arrbgvcchat.put(dd);
                        if (app.bgvc != null) {
                            try {
                                app.bgvc.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            app.bgvc.bgclient_chat();
                                        } catch (Exception e) {
                                            Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                            }
                        }
                    } else if (dd.getString("type").equals("updchat")) {
                        if (app.bgvc != null) {
                            try {
                                // A copy is taken before posting; on the UI thread every stored
                                // chat with the same ts and uid gets the new hide value, then the
                                // chat view is refreshed.
                                final JSONObject d1 = new JSONObject(dd.toString());
                                app.bgvc.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            for (int di = 0; di < app.arrbgvcchat.length(); di++) {
                                                JSONObject d2 = app.arrbgvcchat.getJSONObject(di);
                                                if (d2.getLong("ts") == d1.getLong("ts") && d2.getString("uid").equals(d1.getString("uid"))) {
                                                    d2.put("hide", d1.getInt("hide"));
                                                }
                                            }
                                            app.bgvc.bgclient_chat();
                                        } catch (Exception e) {
                                            Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                            }
                        }
                    } else if (dd.getString("type").equals("bg")) {
                        // New bg rows are appended and the oldest are dropped down to 10000; for
                        // example, 9990 stored plus 20 new gives 10010, so the 10 oldest go.
                        if (dd.has("arr")) {
                            final JSONArray arr = dd.getJSONArray("arr");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject d = arr.getJSONObject(i);

                                app.arrbgvcdata.put(d);
                            }
                            while (app.arrbgvcdata.length() > 10000) {
                                app.arrbgvcdata.remove(0);
                            }
                            if (app.bgvc != null) {
                                try {
                                    app.bgvc.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                app.bgvc.bgclient_reload(arr);
                                            } catch (Exception e) {
                                                Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.wtf(e.getLocalizedMessage(), e.getLocalizedMessage());
                                }
                            }
                        }
                    } else if (dd.getString("type").equals("serialbg")
                            || dd.getString("type").equals("serialact")
                            || dd.getString("type").equals("multisec")
                            || dd.getString("type").equals("breakbollinger")
                    ) {
                        // Each alert entry is tagged with its message type and queued for
                        // queSpeech while holding the lock.
                        JSONArray arr = dd.getJSONArray("arr");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject d = arr.getJSONObject(i);
                            d.put("type", dd.getString("type"));
                            synchronized (bgclient2.this) {
                                arrspeech.put(d);
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            // After a failure the raw message is decrypted and parsed once more; that result is
            // only used to log a second failure.
            Log.wtf("bgclient2_ws_onMessage_e:", e.getLocalizedMessage());
            try {
                str = app.decrypt(message);
                JSONObject dd = new JSONObject(str);
            } catch (Exception ee) {
                Log.wtf("bgclient2_ws_onMessage_ee:", ee.getLocalizedMessage());
            }
        }
    }

    /**
     * Skips when the socket is missing or closed, or when a message arrived within the last 15
     * seconds. Otherwise it sends a plain heartbeat and checks 10 seconds later. For three checks
     * in a row with no reply, the count goes 1, 2, 3, and the third closes the stream.
     */
    class queMinute implements Runnable {
        @Override
        public void run() {
            try {
                if (qws == null) {
                    return;
                }
                if (!qws.isOpen()) {
                    return;
                }
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long nowts = calendar.getTimeInMillis();
                long lastserveresponseSeconds = (nowts - lastServerResponseTS) / 1000L;
                if (lastserveresponseSeconds < 15) {
                    Log.wtf("queMinute", "lastServerResponseTS<15");
                    return;
                }
                Log.wtf("queMinute", "asking heartbeat");
                JSONObject dd = new JSONObject();
                dd.put("type", "heartbeat");
                isHeatbeat = false;
                sendMsg(dd, false);

                scheduler = Executors.newSingleThreadScheduledExecutor();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isHeatbeat) {
                                notRespondCount++;
                                if (notRespondCount >= 3) {
                                    clearStream();
                                } else {
                                    // Setting the flag back gives the server another chance, so
                                    // only three consecutive misses force a reconnect.
                                    isHeatbeat = true;
                                }
                            } else {
                                notRespondCount = 0;
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                scheduler.schedule(runnable, 10, TimeUnit.SECONDS);
                // shutdown still lets the already scheduled check run once, after which this
                // executor ends.
                scheduler.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Speaks only with a passed subscription, a non-empty queue, an idle engine and no pass
     * already in progress. The queue is swapped out under the lock so ws_onMessage can keep
     * adding. All saystr values are joined into one utterance, and QUEUE_FLUSH discards anything
     * the engine still had queued.
     */
    class queSpeech implements Runnable {
        @Override
        public void run() {
            try{
                 if(!bgvc_passed){
                     return;
                 }
                 if(arrspeech.length()==0)
                    return;
                if(tts.isSpeaking()){
                    return;
                }
                if(isInDoSpeech)
                    return;
                String saystr = "";
                isInDoSpeech=true;
                JSONArray arrcpy;
                synchronized (bgclient2.this) {
                    arrcpy = new JSONArray(arrspeech.toString());
                    arrspeech = new JSONArray();
                }
                for(int i=0;i<arrcpy.length();i++) {
                    JSONObject d = arrcpy.getJSONObject(i);
                    saystr += d.getString("saystr");
                }
                tts.speak(saystr, TextToSpeech.QUEUE_FLUSH, null);
                isInDoSpeech=false;
            }catch (Exception e){
                isInDoSpeech=false;
                e.printStackTrace();
            }
        }
    }

}

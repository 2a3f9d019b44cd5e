/*
 * Keeps one line-based TCP connection to a quote server on a background thread and dispatches each
 * server message by its "type" field. run sets up the app's AES ciphers, connects, and reads lines
 * until iscancel is set. Each line goes to a single-thread pool, where Task decrypts it unless it
 * starts with a brace and then acts on it. Outgoing messages go through sendMsg onto a second
 * single-thread pool. cellupdate gets quote batches from a fav2cell created on a "para" message,
 * filters them against per-code state in ndbig and sends what is left as a "bg" message, while
 * queMinute checks every 30 seconds that the server still answers.
 */
package com.ralleZa.twstock;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class bgclient extends Thread implements Ifav2cellupdate {
    public ApplicationBanner app;
    public Socket clientSocket;
    public BufferedReader instream;
    public DataOutputStream outstream;
    BufferedReader inFromUser = new BufferedReader(new InputStreamReader(
            System.in));
    Boolean bpasstest = false;
    /**
     * Per stock code (the "c" field), the last seen tk0, a, b and price. dolog writes it and
     * cellupdate reads it to decide which quotes to keep and how to set cg2.
     */
    JSONObject ndbig = new JSONObject();
    /**
     * Checked by the read loop and by scheduleReconnect; once it is true, run leaves its loop and
     * closes the connection.
     */
    public boolean iscancel = false;
    /**
     * Single thread, so incoming lines are parsed and handled one at a time in arrival order.
     */
    public ScheduledExecutorService poolBroadcast = Executors.newSingleThreadScheduledExecutor();
    /**
     * Single thread, so writes to outstream from different callers never interleave and go out in
     * submission order.
     */
    public ScheduledExecutorService poolSendMsg = Executors.newSingleThreadScheduledExecutor();
    public ScheduledExecutorService scheduler;
    /**
     * Cleared when a heartbeat is requested and set again by any message that parses; queMinute's
     * delayed check reads it 10 seconds later.
     */
    boolean isHeatbeat = true;
    boolean isGotDynamic = false;
    /**
     * UTC milliseconds of the last incoming message that parsed. It is 0 until the first one, so
     * the first queMinute pass with a live stream always asks for a heartbeat.
     */
    long lastServerResponseTS=0;
    /**
     * Consecutive heartbeat checks that found no reply; a check that finds a reply resets it to 0.
     */
    int notRespondCount=0;
    fav2cell cell;
    /**
     * Default of 2, handed to the fav2cell that is created on a "para" message.
     */
    int rescheduleInterval=2;
    /**
     * Must run before start, because run and every task use app. An empty "rescheduleInterval"
     * setting keeps the default, and a non-numeric one throws NumberFormatException. Returns this
     * so the call can be chained with start().
     */
    public Thread init(ApplicationBanner _app) {
        app = _app;
        String interval = app.getndstr(app.mdkey,"rescheduleInterval","");
        if(interval.length()>0)
        {
            rescheduleInterval=Integer.parseInt(interval);
        }
        return this;
    }

    /**
     * Resets the stored fields to empty strings and "0" before copying, so a field missing from
     * this quote does not leave an older value behind. The price prefers z over y, and with
     * neither it stays "0". JSON errors are swallowed, which keeps whatever was already written.
     */
    void dolog(JSONObject ret, JSONObject jsonwhole) {
        try {
            ret.put("lasttk0", "");
            ret.put("lasta", "");
            ret.put("lastb", "");
            ret.put("lastprice", "0");

            if (jsonwhole.has("tk0"))
                ret.put("lasttk0", jsonwhole.getString("tk0"));
            if (jsonwhole.has("a"))
                ret.put("lasta", jsonwhole.getString("a"));
            if (jsonwhole.has("b"))
                ret.put("lastb", jsonwhole.getString("b"));
            if (jsonwhole.has("z")) {
                ret.put("lastprice", jsonwhole.getString("z"));
            } else if (jsonwhole.has("y")) {
                ret.put("lastprice", jsonwhole.getString("y"));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only queues the message, so reader, timer and cell threads never block on the socket;
     * bissend selects encryption in sendMsgTask.
     */
    public void sendMsg(JSONObject message, boolean bissend) {
        try {
            sendMsgTask task=new sendMsgTask(message,bissend);
            poolSendMsg.execute(task);
        } catch (Exception e) {
            System.out.println("seed_sendMsg3_body_Exception:" + e.getLocalizedMessage());
        }
    }
    @Override
    public void cellupdate(JSONObject message) {
        try {
            if (app.reason_dontbg().length() > 0) return;
            JSONArray jsonArray = message.getJSONArray("msgArray");
            //移除不必要的资料
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                JSONObject jsonwhole = jsonArray.getJSONObject(i);
                JSONObject ret = null;
                if (ndbig.has(jsonwhole.getString("c"))) {
                    ret = ndbig.getJSONObject(jsonwhole.getString("c"));
                }
                // The first quote seen for a code only seeds its state and is dropped, since there
                // is nothing yet to compare it with.
                if (ret == null) {
                    ret = new JSONObject();
                    ndbig.put(jsonwhole.getString("c"), ret);

                    dolog(ret, jsonwhole);
                    jsonArray.remove(i);
                    continue;
                }

                // A quote can be compared only if it carries z, v, tv and tk0; otherwise it just
                // refreshes the stored state.
                if (jsonwhole.has("z") && jsonwhole.has("v") && //
                        jsonwhole.has("tv") && jsonwhole.has("tk0") //
                        ) {
//                        ready to work---------------------
                } else {
                    dolog(ret, jsonwhole);
                    jsonArray.remove(i);
                    continue;
                }
//                    过滤资料
                long ts = 0;
                long ts2 = 0;
                try {
                    // tk0 is split on underscores: ts is the last part and ts2 the third. For
                    // "x_y_5_10", ts is 10 and ts2 is 5. A tk0 with fewer than three parts throws
                    // after ts is set, which leaves ts2 at 0.
                    String[] arrtk0 = jsonwhole.getString("tk0").split("_");
                    ts = Long.parseLong(arrtk0[arrtk0.length - 1]);
                    ts2 = Long.parseLong(arrtk0[2]);
                } catch (Exception ex) {
                    System.out.print(ex.getLocalizedMessage());
                }
                long ts_old = 0;
                long ts_old2 = 0;
                try {
                    String[] arrtk0 = ret.getString("lasttk0").split("_");
                    ts_old = Long.parseLong(arrtk0[arrtk0.length - 1]);
                    ts_old2 = Long.parseLong(arrtk0[2]);
                } catch (Exception ex) {
                    System.out.print(ex.getLocalizedMessage());
                }

                // If any of the four values is 0, all four are zeroed. The third drop test below
                // then reads 0 == 0 && 0 > 0, so it cannot fire.
                if (!(ts == 0 || ts_old == 0 || ts2 == 0 || ts_old2 == 0)) {
                    // 都有效,保留比较
                } else {
                    //由于都是解析为 long 会导致解析错误,或得到0.全部当作无效资料,不比较
                    ts = ts2 = ts_old = ts_old2 = 0;
                }

                // Drops quotes with tv under 100, an unchanged tk0, or the same third part with a
                // larger last part. For example, stored "a_b_7_3" against new "a_b_7_4" is
                // dropped. Dropped quotes still update the stored state.
                if (jsonwhole.getLong("tv") < 100
                        || ret.getString("lasttk0").equals(jsonwhole.getString("tk0"))
                        || (ts_old2 == ts2 && ts > ts_old)) {
                    dolog(ret, jsonwhole);
                    jsonArray.remove(i);
                }
            }
            //2.处理毕

            // tk0未变时沿用上一笔的cg2
            int cg2 = 1;
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                JSONObject jsonwhole = jsonArray.getJSONObject(i);
                JSONObject ret = (JSONObject) ndbig.get(jsonwhole.getString("c"));
                String lasta = ret.getString("lasta");
                String lastb = ret.getString("lastb");

                String lasttk0 = ret.getString("lasttk0");
                double lastprice = Double.parseDouble(ret.getString("lastprice"));
                // tlong, y, tv and v must be present here. A missing one throws and discards the
                // whole batch through the outer catch.
                ret.put("tlong", jsonwhole.getString("tlong"));
                double price;
                String pricestr;
                jsonwhole.getString("c");
                if (jsonwhole.has("z")) {
                    price = jsonwhole.getDouble("z");
                    pricestr = jsonwhole.getString("z");
                } else {
                    price = jsonwhole.getDouble("y");
                    pricestr = jsonwhole.getString("y");
                }
                jsonwhole.put("pricestr", pricestr);
                if (!jsonwhole.has("tk0"))
                    jsonwhole.put("tk0", "");
                if (!jsonwhole.has("t"))
                    jsonwhole.put("t", "");

                double yest = jsonwhole.getDouble("y");
                int tv = jsonwhole.getInt("tv");
                int v = jsonwhole.getInt("v");
                String tk0 = jsonwhole.getString("tk0");

                jsonwhole.getString("a");
                jsonwhole.getString("b");

                String diff;
                int cg1 = 0;
                // diff has two decimals and a plus sign for rises: 101.5 against 100 gives "+1.50"
                // with cg1 "1", and a fall of 0.25 gives "-0.25" with cg1 "0". String.format uses
                // the default locale, so a locale with a comma decimal separator prints "1,50".
                double series = price - yest;
                diff = String.format("%.2f", series);

                if (series > 0) {
                    diff = String.format("+%s", diff);
                    cg1 = 1;
                }
                jsonwhole.put("cg1", String.format("%d", cg1));
                jsonwhole.put("diff", diff);

                // For a new tick, cg2 is worked out from scratch. When tv equals v, it follows the
                // sign of the day's change. At the 13:30:00 tick it is 1 when the price is not
                // below lastprice. Otherwise it is 1 when the price string is not found in the
                // stored b and either appears in the stored a or is not below lastprice. contains
                // is a substring test, so "10.5" also matches inside "110.50".
                if (!lasttk0.equals(tk0)) {
                    cg2 = 0;
                    if (tv == v && (series) > 0) {
                        cg2 = 1;
                    } else if (tv == v && (series <= 0)) {
                        cg2 = 0;
                    } else {
                        if (jsonwhole.getString("t").equals("13:30:00")) {
                            if (price >= lastprice) {
                                cg2 = 1;
                            }
                        } else if (!lastb.contains(pricestr) &&
                                (lasta.contains(pricestr) || price >= lastprice)) {
                            cg2 = 1;
                        }
                    }
                }
                jsonwhole.put("cg2", String.format("%d", cg2));

                // Stores this quote as the new state, so a later entry for the same code in this
                // batch compares against it.
                dolog(ret, jsonwhole);

            }
            // Survivors are reduced to eight string fields. The backward loop adds them to arr in
            // reverse array order.
            if (jsonArray.length() > 0) {
                JSONObject jsonFinal = new JSONObject();
                JSONArray arr = new JSONArray();
                jsonFinal.put("type", "bg");
                jsonFinal.put("arr", arr);

                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    JSONObject jwhole = jsonArray.getJSONObject(i);
                    JSONObject jNew = new JSONObject();

                    jNew.put("c", jwhole.getString("c"));
                    jNew.put("n", jwhole.getString("n"));
                    jNew.put("z", jwhole.getString("pricestr"));
                    jNew.put("diff", jwhole.getString("diff"));
                    jNew.put("tv", jwhole.getString("tv"));
                    jNew.put("cg2", jwhole.getString("cg2"));
                    jNew.put("tk0", jwhole.getString("tk0"));
                    jNew.put("tlong", jwhole.getString("tlong"));
                    arr.put(jNew);
                }

                //terminal
                sendMsg(jsonFinal, true);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Closing the socket makes a readLine blocked in run fail, which the loop treats as a lost
     * connection and answers by reconnecting. It also stops the fav2cell's timer and forgets the
     * cell, so the next "para" builds a fresh one. It does nothing before the first connection,
     * and clientSocket itself is left set.
     */
    void clearStream() {
        try {
            if(clientSocket==null) return;
            try {
                clientSocket.close();
            } catch (Exception ex) {
            }
            try {
                if (instream != null) {
                    instream = null;
                }
            } catch (Exception ex) {
            }
            try {
                if (outstream != null) {
                    outstream = null;
                }
            } catch (Exception ex) {
            }

            if (cell != null) {
                cell.iscancel = true;
                if (cell.tt != null && cell.tt.isRunning) {
                    cell.tt.cancel();
                    cell.timer.cancel();
                }
                cell = null;
            }
        } catch (Exception excl) {
            Log.wtf("clearStream", excl.getLocalizedMessage());
        }
    }

    /**
     * Closes any earlier connection first. If connecting fails, the error is only printed and
     * instream stays null, so the next readLine fails and the loop retries after five seconds.
     */
    void connectServer() {
        try {
            if(clientSocket!=null)
            {
                clearStream();
            }
            app.testDevice.contains(app.deviceid);
            clientSocket = new Socket("stockfeed.example", 1433);
            outstream = new DataOutputStream(clientSocket.getOutputStream());
            instream = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            Log.wtf("connectServer","connectServer");
        } catch (Exception excl) {
            System.out.println(excl.getLocalizedMessage());
        }
    }

    /**
     * Blocks the reader thread for five seconds and then reconnects unless cancelled, which gives
     * a retry every five seconds while the server is unreachable.
     */
    void scheduleReconnect() {
        try {
            sleep(5000);
            if(!iscancel)
            {
                connectServer();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {
        try {
            // The key is the MD5 of the seed as 32 upper-case hex characters, so the key spec gets
            // 32 bytes and the cipher runs as AES-256. Both ciphers are stored on app, where
            // app.encrypt and app.decrypt use them.
            app.hashkey = new String(Hex.encodeHex(DigestUtils.md5("KEY_SEED_PLACEHOLDER")));
            app.hashkey = app.hashkey.toUpperCase();
            app.cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            app.aesKey = new SecretKeySpec(app.hashkey.getBytes(), "AES");
            app.cipher.init(Cipher.ENCRYPT_MODE, app.aesKey);
            app.decipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            app.decipher.init(Cipher.DECRYPT_MODE, app.aesKey);

            try {
                // The first liveness check runs after 30 seconds and then every 30 seconds, on its
                // own executor.
                Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new queMinute(), 30, 30, TimeUnit.SECONDS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            connectServer();
            while (!iscancel) {
                String message=null;
                try {
                    // readLine blocks until a line, end of stream or an error arrives. An
                    // exception, including a null instream after clearStream, is logged and leaves
                    // message null, the same as end of stream.
                    message = instream.readLine();
                } catch (Exception ex) {
                    Log.wtf("instream.readLine", ex.getLocalizedMessage());
                }
                if (iscancel) {
                    break;
                }
                if (message == null) {
                    Log.wtf("this.scheduleReconnect();","this.scheduleReconnect();");
                    this.scheduleReconnect();
                }
                else if (message.length() > 0) {
                    // Empty lines are ignored; any other line is handed off so the reader goes
                    // straight back to the socket.
                    Task task = new Task(message);
                    poolBroadcast.execute(task);
                }
            }
        } catch (Exception ex) {
            System.out.println("bgclient_while_" + ex.getLocalizedMessage());
            try {
                sleep(5000);
            } catch (Exception e) {

            }
        }
        clearStream();
    }

    class Task implements Runnable {
        private String str;

        public Task(String s) {
            this.str = s;
        }

        public void run() {
            try {
                String strDecrypt;
                JSONObject dd;
                // str is never empty here because run skips empty lines. A leading brace marks
                // plain JSON, and anything else is decrypted first.
                if (str.substring(0, 1).equals("{")) {
                    //没加密
                    strDecrypt = str;
                } else {
                    strDecrypt = app.decrypt(str);
                }
                dd = new JSONObject(strDecrypt);
                // Any message that parses counts as a sign of life, not only a heartbeat reply.
                lastServerResponseTS = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
                isHeatbeat=true;
                if (dd.getString("type").equals("quiz")) {
                    // The reply is the product of the two factors around '*': "12*34" gives ans
                    // "408". It is sent back encrypted together with every field of the original
                    // message. A product too large for a long wraps around.
                    String[] factors = dd.getString("quiz").split("\\*");
                    long l = Long.parseLong(factors[0]) * Long.parseLong(factors[1]);
                    dd.put("ans", String.format("%d", l));
                    sendMsg(dd, true);
                } else if (dd.getString("type").equals("para")) {
                    // Only acts when the stored setting is "1" (the default is "0"). The first
                    // "para" creates the fav2cell, gives it the interval, registers this object to
                    // receive cellupdate and starts it with reschedule(0). Later ones only replace
                    // its nd.
                    String runfav2cell= app.getndstr(app.mdkey,"bgclient_runfav2cell","0");
                    int runfav2cell_int=0;
                    if(runfav2cell.length()>0)
                    {
                        runfav2cell_int=Integer.parseInt(runfav2cell);
                    }
                    if(runfav2cell_int==1) {
                        if (cell == null) {
                            cell = new fav2cell(app, bgclient.this, dd);
                            cell.rescheduleInterval = rescheduleInterval;
                            cell.ifcu = bgclient.this;
                            cell.reschedule(0);
                        } else {
                            cell.nd = dd;
                        }
                    }
                } else if (dd.getString("type").equals("heartbeat")) {
                    Log.wtf("server response","i'm alive");
                    isHeatbeat=true;
                } else if (dd.getString("type").equals("olderchat")) {
                    if (app.bgvc != null) {
                        try {
                            app.bgvc.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        app.bgvc.bgclient_olderchat(dd);
                                    } catch (Exception ex) {
                                        Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                        }
                    }
                }
                else if (dd.getString("type").equals("latestchat")) {
                    if (app.bgvc != null) {
                        try {
                            app.bgvc.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        app.bgvc.bgclient_latestchat(dd);
                                    } catch (Exception ex) {
                                        Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                        }
                    }
                }
                else if (dd.getString("type").equals("chat")) {
                    // Appended to the shared chat list on this worker thread before the view is
                    // told, so the chat is kept even when no view is attached.
                    app.arrbgvcchat.put(dd);
                    if (app.bgvc != null) {
                        try {
                            app.bgvc.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        app.bgvc.bgclient_chat();
                                    } catch (Exception ex) {
                                        Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                        }
                    }
                  }
                else if (dd.getString("type").equals("updchat")) {
                    if (app.bgvc != null) {
                        try {
                            // The message is copied before it is posted to the UI thread. Every
                            // stored chat with the same ts and uid gets the new hide value.
                            final JSONObject d1 = new JSONObject(dd.toString());
                            app.bgvc.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        for (int i=0;i<app.arrbgvcchat.length();i++)
                                        {
                                            JSONObject obj=app.arrbgvcchat.getJSONObject(i);
                                            if(obj.getLong("ts")==d1.getLong("ts") && obj.getString("uid").equals(d1.getString("uid")))
                                            {
                                                obj.put("hide",d1.getInt("hide"));

                                             }
                                        }
                                        app.bgvc.bgclient_chat();
                                    } catch (Exception ex) {
                                        Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                        }
                    }
                }
                else if (dd.getString("type").equals("bg")) {
                    if (dd.has("arr")) {
                        final JSONArray arr = dd.getJSONArray("arr");
                        for (int i=0;i<arr.length();i++)
                        {
                            JSONObject obj=arr.getJSONObject(i);
                            // New rows go into the shared list, and the oldest are then removed
                            // from the front so at most 10000 remain. The view receives only this
                            // message's rows.
                            app.arrbgvcdata.put(obj);
                        }
                        while (app.arrbgvcdata.length()>10000)
                        {
                            app.arrbgvcdata.remove(0);
                        }
                        if (app.bgvc != null ) {
                            try {
                                app.bgvc.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            app.bgvc.bgclient_reload(arr);
                                        } catch (Exception ex) {
                                            Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                Log.wtf(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                String strDecrypt;
                try {
                    strDecrypt = app.decrypt(str);
                    JSONObject dd = new JSONObject(strDecrypt);
                } catch (Exception ex2) {
                    Log.wtf("instream.read", ex2.getLocalizedMessage());
                }

                Log.wtf("instream.read", ex.getLocalizedMessage());
            }
        }
    }
    class sendMsgTask implements Runnable {
        JSONObject message;
        boolean isNeedEncrypt;
        public sendMsgTask(JSONObject message, boolean isNeedEncrypt)
        {
            this.message=message;
            this.isNeedEncrypt=isNeedEncrypt;
        }

        /**
         * The encrypted path uses writeBytes, which keeps only the low eight bits of each char of
         * app.encrypt's output, while the plain path encodes UTF-8. Write failures, including a
         * null outstream after clearStream, are only printed, and the message is lost.
         */
        public void run() {
            try {
                if (isNeedEncrypt) {
                    outstream.writeBytes(app.encrypt(message.toString()) + "\n");
                } else {
                    byte[] bytes = (message.toString() + "\n").getBytes("UTF-8");
                    outstream.write(bytes, 0, bytes.length);
                }
            } catch (Exception excl) {
                System.out.println("seed_sendMsg1_Exception:" + excl.getLocalizedMessage());
            }
        }
    }

    class queMinute implements Runnable {
        @Override
        public void run() {
            try {
                // Skips while there is no stream, and while the server sent something in the last
                // 15 seconds. For example, a last message 20 seconds ago triggers a heartbeat
                // request.
                if(instream==null) return;
                long now=Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
                if((now-lastServerResponseTS)/1000<15)
                {
                    Log.wtf("queMinute","lastServerResponseTS<15");
                    return;
                }

                Log.wtf("queMinute","asking heartbeat");
                JSONObject message = new JSONObject();
                message.put("type", "heartbeat");
                isHeatbeat=false;
                // The request is sent unencrypted.
                sendMsg(message, false);

                //10秒后检查心跳回应,连续3次没回应就断线
                scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.schedule(new Runnable() {
                    public void run() {
                        try {
                            if (!isHeatbeat) {
                                notRespondCount++;
                                // The third missed check in a row closes the connection, which the
                                // read loop turns into a reconnect. Below three, the flag is set
                                // back to true so the next request starts clean.
                                if (notRespondCount >= 3) {
                                    clearStream();
                                } else {
                                    isHeatbeat = true;
                                }
                            }else
                            {
                                notRespondCount=0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 10, TimeUnit.SECONDS);
                scheduler.shutdown();

            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }


}

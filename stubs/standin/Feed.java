/*
 * Part of the stand-in server (see StandInServer): the big-order WebSocket feed and chat at
 * ws://stockserver.example:80/ws/. A client first gets a quiz ("a*b", encrypted) and must answer
 * it (its product, encrypted); then it gets the chat broadcasts (with the server's time), the
 * hidden / shown updates, chat history on request, heartbeats, and every few seconds a new big
 * order ("bg") with a spoken alert for a large one.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Feed extends WebSocketServer {
    static final int LATEST = 50;
    static final int OLDER = 30;
    static final int LOUD_LOTS = 500;

    private final StandInServer server;
    private final Map<WebSocket, Long> quiz = new ConcurrentHashMap<WebSocket, Long>();
    private final List<WebSocket> members = new ArrayList<WebSocket>();
    /** Chat messages in order of time. */
    public final List<JSONObject> chat = new ArrayList<JSONObject>();
    private final Random random = new Random();
    private final CountDownLatch started = new CountDownLatch(1);
    private ScheduledExecutorService ticker;

    Feed(StandInServer server, InetSocketAddress address) {
        super(address);
        this.server = server;
        setReuseAddr(true);
    }

    void awaitStart() throws InterruptedException {
        started.await(5, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    pushBigOrder();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3, 3, TimeUnit.SECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        if (ticker != null) {
            ticker.shutdownNow();
        }
        super.stop(timeout);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        try {
            long a = 100 + random.nextInt(900), b = 100 + random.nextInt(900);
            quiz.put(conn, a * b);
            conn.send(StandInServer.encrypt(new JSONObject().put("type", "quiz").put("quiz", a + "*" + b).toString()));
        } catch (Exception e) {
            conn.close();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        quiz.remove(conn);
        synchronized (members) {
            members.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JSONObject m;
        try {
            m = new JSONObject(text.startsWith("{") ? text : StandInServer.decrypt(text));
        } catch (Exception e) {
            return; // the client's greeting, or noise
        }
        try {
            String type = m.optString("type");
            if (type.equals("quiz")) {
                Long answer = quiz.remove(conn);
                if (answer != null && String.valueOf(answer).equals(m.optString("ans"))) {
                    synchronized (members) {
                        members.add(conn);
                    }
                } else {
                    conn.close();
                }
                return;
            }
            synchronized (members) {
                if (!members.contains(conn)) {
                    return;
                }
            }
            if (type.equals("heartbeat")) {
                conn.send(new JSONObject().put("type", "heartbeat").toString());
            } else if (type.equals("chat")) {
                JSONObject line = new JSONObject().put("type", "chat").put("msg", m.getString("msg"))
                        .put("uid", m.getString("uid")).put("name", m.getString("name"))
                        .put("ts", System.currentTimeMillis()).put("hide", 0);
                synchronized (chat) {
                    chat.add(line);
                }
                broadcast(line);
            } else if (type.equals("latestchat")) {
                conn.send(history("latestchat", Long.MAX_VALUE, LATEST).toString());
            } else if (type.equals("olderchat")) {
                conn.send(history("olderchat", m.getLong("ts"), OLDER).toString());
            } else if (type.equals("updchat")) {
                synchronized (chat) {
                    for (JSONObject line : chat) {
                        if (line.getLong("ts") == m.getLong("ts") && line.getString("uid").equals(m.getString("uid"))) {
                            line.put("hide", m.getInt("hide"));
                        }
                    }
                }
                broadcast(new JSONObject().put("type", "updchat").put("ts", m.getLong("ts"))
                        .put("uid", m.getString("uid")).put("hide", m.getInt("hide")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The last n messages older than ts, oldest first. */
    JSONObject history(String type, long ts, int n) throws Exception {
        JSONArray arr = new JSONArray();
        synchronized (chat) {
            List<JSONObject> older = new ArrayList<JSONObject>();
            for (JSONObject line : chat) {
                if (line.getLong("ts") < ts) {
                    older.add(line);
                }
            }
            for (JSONObject line : older.subList(Math.max(0, older.size() - n), older.size())) {
                arr.put(line);
            }
        }
        return new JSONObject().put("type", type).put("arrchat", arr);
    }

    void broadcast(JSONObject message) {
        synchronized (members) {
            for (WebSocket member : members) {
                member.send(message.toString());
            }
        }
    }

    /** Sends a new big order to every member, and a spoken alert when it is a large one. */
    public void pushBigOrder() throws Exception {
        JSONObject row = BigOrders.live(server.market, random);
        broadcast(new JSONObject().put("type", "bg").put("arr", new JSONArray().put(row)));
        if (row.getLong("tv") >= LOUD_LOTS) {
            String say = String.format("%s 大單%s %d 張", row.getString("n"), row.getInt("cg2") == 1 ? "買進" : "賣出", row.getLong("tv"));
            broadcast(new JSONObject().put("type", "serialbg").put("arr", new JSONArray().put(new JSONObject().put("saystr", say))));
        }
    }
}

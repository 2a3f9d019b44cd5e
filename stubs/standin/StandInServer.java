/*
 * Stand-in for the app's own servers, which can't be had here: one small server that answers the
 * fixed names the app uses (stubs/hosts puts them on this machine's loopback) over HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (a certificate made here with keytool, which the
 * process's HTTPS connections trust), and the big-order WebSocket feed (Feed) on 127.0.0.2:80. Every answer is computed
 * from Market's numbers: the key plist, closing prices, holidays, the stock database, quotes and
 * charts, rankings, stock-picker reports, institutional summaries and big-order reports.
 * Start it with main() (the README's start command does) or, in process, with start().
 */
package standin;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
    static final String APPHOST = "http://stockapp.example";
    static final String DB_NAME = "twstock.sqlite";
    /** The literals that the live reader of each file holds. */
    static final String SUMMARY_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";
    static final String REPORT_PASSWORD = "ZIP_PASSWORD";
    static final String REALTIME_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";
    static final String BG_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";
    static final String AES_PASSPHRASE = "KEY_PASSPHRASE";
    /** Answers take about as long as over a network, not less. */
    static final int LATENCY_MS = 50;

    public final Market market = new Market();
    /** Push tokens uploaded, with how often each came. */
    public final Map<String, Integer> tokens = new ConcurrentHashMap<String, Integer>();
    public Feed feed;
    private HttpServer http;
    private HttpsServer https;
    private byte[] dbzip;
    private String dbversion;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server running; stop it with Ctrl-C");
        Thread.currentThread().join();
    }

    public static StandInServer start() throws Exception {
        StandInServer s = new StandInServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        s.http.start();
        s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        s.https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        s.https.createContext("/", s::handle);
        s.https.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(2));
        s.https.start();
        s.feed = new Feed(s, new InetSocketAddress("127.0.0.2", 80));
        s.feed.start();
        s.feed.awaitStart();
        return s;
    }

    public void stop() throws Exception {
        http.stop(0);
        https.stop(0);
        feed.stop(1000);
    }

    private static SSLContext tls;

    /** A key made once per run for the names served over HTTPS; this process's HTTPS connections trust it. */
    static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("standin-tls", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=stand-in",
                    "-ext", "SAN=dns:stockdata.example,dns:downloads.example", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(store)) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "standin".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        // Set on every start: a test sandbox of its own loads this class afresh with another key.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    void handle(HttpExchange ex) {
        try {
            Thread.sleep(LATENCY_MS);
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = answer(path, q);
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    byte[] answer(String path, Map<String, String> q) throws Exception {
        if (path.equals("/twstock/key.plist")) {
            return keyplist().toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/pricealert/show.php")) {
            return utf8(closingPrices());
        } else if (path.equals("/pricealert/holiday.txt")) {
            return utf8(holidays());
        } else if (path.equals("/pricealert/token.php")) {
            String token = q.get("token");
            tokens.merge(token, 1, Integer::sum);
            return utf8("OK");
        } else if (path.equals("/pricealert/gettwquote2018.php")) {
            return utf8(Quotes.chart(market, q.get("code"), q.get("type")));
        } else if (path.equals("/q/q")) {
            return quotePage(q.get("s"));
        } else if (path.equals("/twstock/summary/summary1.zip")) {
            return zip("summary1.json", utf8(Reports.summary(market)), SUMMARY_PASSWORD);
        } else if (path.startsWith("/twstock/report/") && path.endsWith(".zip")) {
            String date = path.substring("/twstock/report/".length(), path.length() - 4);
            date = date.equals("latest") ? Reports.latestReportDate(market) : date.replace("report-", "");
            JSONObject report = date == null ? null : Reports.report(market, date);
            return report == null ? null : zip("report-" + date + ".xml", utf8(report), REPORT_PASSWORD);
        } else if (path.startsWith("/twstock/realtime/") && path.endsWith(".zip")) {
            String name = path.substring("/twstock/realtime/".length(), path.length() - 4);
            JSONObject sheet = Quotes.ranking(market, name);
            return sheet == null ? null : zip(name + ".json", utf8(sheet), REALTIME_PASSWORD);
        } else if (path.startsWith("/twstock/dailybg/bg.") && path.endsWith(".zip")) {
            String date = path.substring("/twstock/dailybg/bg.".length(), path.length() - 4);
            int day = market.dayIndex(date);
            if (day < 0) {
                return null;
            }
            JSONObject report = new JSONObject().put("date", date).put("arrdata", BigOrders.ofDay(market, day));
            return zip("bg." + date + ".txt", utf8(report), BG_PASSWORD);
        } else if (path.equals("/twstock/dailybg/dynamic.txt")) {
            return utf8(BigOrders.dynamic(market, this));
        } else if (path.equals("/twstock/" + dbversion())) {
            return dbzip;
        }
        return null;
    }

    static byte[] utf8(Object text) {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    NSDictionary keyplist() throws Exception {
        NSDictionary d = new NSDictionary();
        d.put("apphost", APPHOST);
        d.put("dbversion", dbversion());
        NSArray realtime = new NSArray(Quotes.RANKINGS.length);
        for (int i = 0; i < Quotes.RANKINGS.length; i++) {
            NSDictionary r = new NSDictionary();
            r.put("name", Quotes.RANKINGS[i][1]);
            r.put("url", "rt_" + Quotes.RANKINGS[i][0]);
            realtime.setValue(i, r);
        }
        d.put("realtime", realtime);
        NSArray arrip = new NSArray(1);
        arrip.setValue(0, "127.0.0.1");
        d.put("arrip", arrip);
        NSDictionary yh = new NSDictionary();
        yh.put("url1", APPHOST + "/q/q?s=%s");
        yh.put("0", "加到投資組合");
        yh.put("1", "成交彙整");
        yh.put("2", "p>");
        yh.put("3", "<td");
        String[] strip = {"</td>", "<b>", "</b>"};
        NSArray replace = new NSArray(strip.length);
        for (int i = 0; i < strip.length; i++) {
            NSDictionary kv = new NSDictionary();
            kv.put("k", strip[i]);
            kv.put("v", "");
            replace.setValue(i, kv);
        }
        yh.put("replacearr", replace);
        d.put("yh", yh);
        d.put("isfav2cell_usecookie", "0");
        d.put("rescheduleInterval", "5");
        return d;
    }

    /** The database zip's name changes with the stock list it holds. */
    synchronized String dbversion() throws Exception {
        if (dbversion == null) {
            StringBuilder rows = new StringBuilder();
            for (Market.Stock s : market.stocks) {
                rows.append(s.code).append(s.name).append(s.category);
            }
            dbversion = String.format("twstock-%08x.zip", rows.toString().hashCode());
            dbzip = databaseZip();
        }
        return dbversion;
    }

    /** The SQLite file with table symbol(code, cpname, category), zipped flat under DB_NAME. */
    byte[] databaseZip() throws Exception {
        File db = File.createTempFile("standin", ".sqlite");
        db.delete();
        Driver driver = (Driver) Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
        try (Connection c = driver.connect("jdbc:sqlite:" + db.getPath(), new Properties())) {
            c.createStatement().execute("create table symbol(code text, cpname text, category text)");
            PreparedStatement insert = c.prepareStatement("insert into symbol values(?,?,?)");
            for (Market.Stock s : market.stocks) {
                insert.setString(1, s.code);
                insert.setString(2, s.name);
                insert.setString(3, s.category);
                insert.executeUpdate();
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(DB_NAME));
            zip.write(Files.readAllBytes(db.toPath()));
            zip.closeEntry();
        }
        db.delete();
        return bytes.toByteArray();
    }

    /** Last trading day's closes: [code, close, high, low, change, volume]. */
    JSONObject closingPrices() throws Exception {
        int day = market.days.size() - 1;
        JSONArray price = new JSONArray();
        for (Market.Stock s : market.stocks) {
            Market.Bar b = s.days.get(day);
            price.put(new JSONArray().put(s.code).put(String.format("%.2f", b.close)).put(b.high).put(b.low)
                    .put(String.format("%.2f", b.close - market.previousClose(s, day))).put(b.share));
        }
        Calendar close = (Calendar) market.days.get(day).clone();
        close.set(Calendar.HOUR_OF_DAY, 13);
        close.set(Calendar.MINUTE, 30);
        return new JSONObject().put("price", price).put("tlong", String.valueOf(close.getTimeInMillis()));
    }

    /** Every closed day (weekends and holidays) from 400 days back to 60 days ahead. */
    JSONObject holidays() throws Exception {
        JSONObject h = new JSONObject();
        Calendar day = Market.today();
        day.add(Calendar.DATE, -400);
        for (int i = 0; i < 460; i++) {
            if (!Market.isTradingDay(day)) {
                h.put(String.format("%04d/%02d/%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                        day.get(Calendar.DAY_OF_MONTH)), "休市");
            }
            day.add(Calendar.DATE, 1);
        }
        return h;
    }

    /** The quote page of a stock, Big5-HKSCS HTML: the cells between the markers the key plist gives. */
    byte[] quotePage(String code) {
        Market.Stock s = market.stock(code);
        if (s == null) {
            return null;
        }
        int day = market.days.size() - 1;
        Market.Bar d = market.traded(s, day);
        Market.Bar now = market.quote(s);
        long volume = Quotes.volume(market, s);
        Calendar t = Market.now();
        String time = Market.sessionMinute() >= 270 || !Market.ymd(t).equals(Market.ymd(d.time))
                ? "13:30:00" : String.format("%02d:%02d:%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND));
        double y = market.previousClose(s, day);
        String[] cells = {time, f2(now.close), f2(now.close - 0.05), f2(now.close), f2(now.close - y),
                String.valueOf(volume), f2(y), f2(d.open), f2(d.high), f2(d.low), ""};
        StringBuilder html = new StringBuilder("<html><body><table><tr><th>" + s.code + s.name
                + "<a href=\"#\">加到投資組合</a></th></tr><tr>");
        for (String cell : cells) {
            html.append("<td><p><b>").append(cell).append("</b></td>");
        }
        html.append("</tr></table><a href=\"#\">成交彙整</a></body></html>");
        return html.toString().getBytes(Charset.forName("Big5-HKSCS"));
    }

    static String f2(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static byte[] zip(String entry, byte[] content, String password) throws Exception {
        File f = File.createTempFile("standin", ".zip");
        f.delete();
        try {
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            p.setFileNameInZip(entry);
            p.setSourceExternalStream(true);
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(password);
            new ZipFile(f).addStream(new ByteArrayInputStream(content), p);
            return Files.readAllBytes(f.toPath());
        } finally {
            f.delete();
        }
    }

    /** AES as the app sets it up: the key is the upper-case hex MD5 of the passphrase, Base64 text. */
    static Cipher cipher(int mode) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(AES_PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) {
            hex.append(String.format("%02X", b));
        }
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(hex.toString().getBytes(StandardCharsets.US_ASCII), "AES"));
        return c;
    }

    public static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}

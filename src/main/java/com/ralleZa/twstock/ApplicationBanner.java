/*
 * Holds the process-wide state that onCreate sets up once: the "appnd" preferences, the favourites
 * array, the cached JSON files, the last key plist, the ad objects, the feed client and the
 * billing connection. Screens read these fields and call the helpers here. download writes to a
 * ".part" file and renames it into place, and getkeyplist, getServerJSON and getServerZIP build on
 * it, falling back on the copy already stored when a download fails. btnfav_click edits arrfav,
 * and savearrfav writes it back in the {"arrdata":[...]} shape that onCreate reads.
 */
package com.ralleZa.twstock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * The application: process-wide state shared by every screen (preferences, portfolio, key plist,
 * cached server data, ads) and the helpers that fetch the key plist and the cached server files.
 */
public class ApplicationBanner extends Application {
    /**
     * Downloaded by getkeyplist into keyplistfile(), never into datadir().
     */
    static final String KEYPLISTURL = "http://stockapp.example/twstock/key.plist";
    static final String REWARDED_UNIT = "rewarded";

    /**
     * Set first thing in onCreate, so getAppContext returns null only before the Application
     * exists.
     */
    private static Context context;
    /**
     * Carries the database file name and its folder; the folder is the internal files dir with a
     * trailing slash.
     */
    public static Bundle ndlocalize;
    public static boolean isShowAD = true;

    /**
     * One editor is reused by every save, and savearrfav's commit writes it synchronously.
     */
    public SharedPreferences appnd;
    public SharedPreferences.Editor appndeditor;
    public String deviceid;
    public List<String> testDevice = Arrays.asList("8a57caa39505281d", "08f2811336ac4ebb");

    /**
     * Shared formatters that use the default locale and time zone; each pattern is in its
     * constructor.
     */
    public SimpleDateFormat dfymd0 = new SimpleDateFormat("yyyyMMddHHmmss");
    public SimpleDateFormat dfymd3 = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat dfymd4 = new SimpleDateFormat("yyyyMMdd");
    public SimpleDateFormat dfmd = new SimpleDateFormat("MM/dd");
    public SimpleDateFormat dfholiday = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Favourites, each {"code","cname","page"} as btnfav_click adds them; page is the group index
     * 0 to 3.
     */
    public JSONArray arrfav;
    /**
     * Parsed from mdtw.json and mdholiday.json in the internal files dir at start; an empty object
     * when the file is missing or is not valid JSON.
     */
    public JSONObject mdtw;
    public JSONObject mdholiday;
    public String pathmdtw;
    public String pathmdholiday;
    /**
     * Null until loadKeyPlist finds a stored file or getkeyplist succeeds.
     */
    public NSDictionary mdkey;

    public String chartcode;
    public String chartcpname;
    public String charttype;
    public boolean isfavfilter;
    public mizurlconnection choosereporttask;
    /**
     * Cache filled lazily by getmdotc.
     */
    JSONObject mdotc;

    public AdView adView;
    public InterstitialAd gadi;
    public RewardedVideoAd gadr;

    public plistupdatetask plisttask;
    public dbupdateastask dbtask;
    public templatefg currentFG;
    public mainvc2 mainvc2;

    public bgclient2 bgc;
    public BillingClient billingClient;
    public Ibgvc bgvc;
    public bgfg Gbgfg;
    public JSONArray arrbgvcchat = new JSONArray();
    public JSONArray arrbgvcdata = new JSONArray();
    public GoogleSignInClient googleSignInClient;
    public String gac = "";
    public String hashkey;
    /**
     * cipher and decipher must be set before encrypt or decrypt is called; encrypt turns any
     * failure into "" while decrypt throws.
     */
    public Key aesKey;
    public Cipher cipher;
    public Cipher decipher;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything below runs, so code started from here can already use getAppContext.
        context = this;

        ndlocalize = new Bundle();
        ndlocalize.putString("DB_NAME", "twstock.sqlite");
        ndlocalize.putString("DB_PATH", getFilesDir().getAbsolutePath() + "/");

        appnd = getSharedPreferences("appnd", MODE_PRIVATE);
        appndeditor = appnd.edit();

        deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            // The default gives an empty array on first run, and any parse error also falls back
            // to an empty array, so arrfav is never null after start.
            arrfav = new JSONObject(appnd.getString("fav", "{\"arrdata\":[]}")).getJSONArray("arrdata");
        } catch (Exception e) {
            arrfav = new JSONArray();
        }

        // The paths are kept so that later downloads rewrite the same files that are read here.
        pathmdtw = new File(getFilesDir(), "mdtw.json").getPath();
        pathmdholiday = new File(getFilesDir(), "mdholiday.json").getPath();
        mdtw = cachedJSON(pathmdtw);
        mdholiday = cachedJSON(pathmdholiday);

        isfavfilter = appnd.getBoolean("isfavfilter", false);
        charttype = appnd.getString("charttype", "d");
        // The single rewarded-ad instance that requestGADR reuses.
        gadr = MobileAds.getRewardedVideoAdInstance(this);

        // The big-order feed and the subscription state live as long as the process.
        loadKeyPlist();
        // The feed client must exist before the billing client is built, because its purchase and
        // connection listeners are taken from it.
        bgc = new bgclient2();
        bgc.init(this).start();
        billingClient = BillingClient.newBuilder(this).setListener(bgc.purchaseUpdateListener)
                .enablePendingPurchases().build();
        // Connects asynchronously; the outcome goes to the feed client's state listener, not back
        // here.
        billingClient.startConnection(bgc.billingClientStateListener);
    }

    public static Context getAppContext() {
        return context;
    }

    public boolean isTabletDevice(Context ctx) {
        // Only the size bits of screenLayout are compared, so both LARGE and XLARGE count as a
        // tablet.
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public int dpToPx(int dp) {
        // Example: 10 dp at density 2.625 is 26.25, which rounds to 26 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public int spToPx(float sp) {
        // scaledDensity includes the user's font scale, so the result grows with the system text
        // size.
        return Math.round(sp * getResources().getDisplayMetrics().scaledDensity);
    }

    public void logTrace(String name) {
        Log.i("trace", name);
    }

    /**
     * Wraps the array as {"arrdata":[...]}, the shape onCreate parses; failures are only printed.
     */
    public void savearrfav() {
        try {
            JSONObject joallfav = new JSONObject();
            joallfav.put("arrdata", arrfav);
            appndeditor.putString("fav", joallfav.toString());
            appndeditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdRequest getadreq() {
        return new AdRequest.Builder().build();
    }

    public void initAD(Activity activity, AdSize size) {
        // Each call makes a new AdView tied to the given activity and drops the reference to the
        // previous one.
        adView = new AdView(activity);
        adView.setAdSize(size);
        adView.loadAd(getadreq());
    }

    public void initGADI() {
        gadi = new InterstitialAd(this);
        gadi.loadAd(getadreq());
    }

    public void requestGADR(RewardedVideoAdListener listener) {
        // The listener is replaced on each call, so only the latest caller hears the load result.
        gadr.setRewardedVideoAdListener(listener);
        gadr.loadAd(REWARDED_UNIT, getadreq());
    }

    /** The folder where downloads land and where bare names given to file2str are found. */
    File datadir() {
        // External storage can be unavailable, giving null; the internal files dir is used then.
        File dir = getExternalFilesDir(null);
        return dir != null ? dir : getFilesDir();
    }

    /** Reads a whole UTF-8 file, a bare name being taken from datadir(); "" when it can't be read. */
    public String file2str(String name) {
        // An absolute path such as pathmdtw is used as is; only a relative name is resolved
        // against datadir().
        File f = new File(name);
        if (!f.isAbsolute()) {
            f = new File(datadir(), name);
        }
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length at open; the loop stops at end of stream,
            // so a file that got shorter yields only the bytes read. A missing file makes the
            // stream constructor throw, which yields "".
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return new String(data, 0, n, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    JSONObject cachedJSON(String path) {
        try {
            // Anything unreadable or not a JSON object becomes an empty object, so callers never
            // see null.
            return new JSONObject(file2str(path));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Downloads url to file; the file is replaced only when the whole answer arrived. */
    void download(String url, File file) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Waits 3 s for the connection and 10 s between reads before failing.
        con.setConnectTimeout(3000);
        con.setReadTimeout(10000);
        // The answer goes to a sibling ".part" file, so a failed transfer leaves the old target
        // untouched.
        File tmp = new File(file.getPath() + ".part");
        try {
            // Any status other than 200 throws before anything is written, redirects included.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception(url + ": " + con.getResponseCode());
            }
            try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs on success and on every failure.
            con.disconnect();
        }
        // Renamed only after both streams are closed; if the rename fails the exception leaves the
        // old file in place.
        if (!tmp.renameTo(file)) {
            throw new Exception("cannot write " + file);
        }
    }

    File keyplistfile() {
        // Kept in the internal files dir, unlike the files that datadir() holds.
        return new File(getFilesDir(), "key.plist");
    }

    /** Loads the key plist kept from the last download; no network. */
    public void loadKeyPlist() {
        try {
            // With no stored file (first run) mdkey stays null; a parse error is logged and leaves
            // mdkey as it was.
            if (keyplistfile().exists()) {
                mdkey = (NSDictionary) PropertyListParser.parse(keyplistfile());
            }
        } catch (Exception e) {
            Log.w("loadKeyPlist", e.toString());
        }
    }

    /** Downloads the key plist, keeps it for loadKeyPlist and makes it mdkey. */
    public NSDictionary getkeyplist() throws Exception {
        // A failed download throws here, before mdkey is touched, so the previous mdkey is kept.
        download(KEYPLISTURL, keyplistfile());
        mdkey = (NSDictionary) PropertyListParser.parse(keyplistfile());
        return mdkey;
    }

    public String getndstr(NSDictionary nd, String key, String def) {
        // A null dictionary or a missing key gives def; otherwise the stored object's toString.
        if (nd == null || !nd.containsKey(key)) {
            return def;
        }
        return nd.get(key).toString();
    }

    /** Downloads a JSON object into path; when that fails the copy already at path is used. */
    public JSONObject getServerJSON(String url, String path) throws Exception {
        try {
            // A failure is logged and swallowed; if neither the new download nor an earlier copy
            // is valid JSON, the parse below throws to the caller.
            download(url, new File(path));
        } catch (Exception e) {
            Log.w("getServerJSON", e.toString());
        }
        return new JSONObject(file2str(path));
    }

    /** Downloads a zip and unpacks its entries flat into datadir(), where file2str finds them. */
    public boolean getServerZIP(String url, String tmpname) {
        // The zip lands in datadir() and is deleted in the finally, whether or not unpacking
        // worked.
        File tmp = new File(datadir(), tmpname);
        try {
            download(url, tmp);
            ZipFile zipFile = new ZipFile(tmp);
            zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            for (Object o : zipFile.getFileHeaders()) {
                FileHeader fh = (FileHeader) o;
                // getName drops any folders inside the zip, so every entry lands directly in
                // datadir(); if two entries share a base name, the later one wins.
                String name = new File(fh.getFileName()).getName();
                // Deletes the older copy first so the extracted file replaces it.
                new File(datadir(), name).delete();
                zipFile.extractFile(fh, datadir().getPath(), null, name);
            }
            // True only when the download and every entry's extraction succeeded.
            return true;
        } catch (Exception e) {
            Log.w("getServerZIP", e.toString());
            return false;
        } finally {
            tmp.delete();
        }
    }

    /** Why the big-order data can't be shown now ("" when it can): the subscription check's answer. */
    public String reason_dontbg() {
        // Gives "" while the feed client has not been created.
        return bgc == null ? "" : bgc.bgvc_ngreason;
    }

    /**
     * Synchronized because the one Cipher instance is shared across threads and a Cipher keeps
     * state between calls. NO_WRAP output has no line breaks, which decrypt expects.
     */
    public synchronized String encrypt(String plain) {
        try {
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w("encrypt", e.toString());
            return "";
        }
    }

    public synchronized String decrypt(String text) throws Exception {
        // Unlike encrypt, bad Base64 or a padding error is thrown to the caller.
        return new String(decipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    public byte[] hexToByteArray(String hex) {
        try {
            // Odd-length or non-hex input throws inside decodeHex and gives an empty array.
            return Hex.decodeHex(hex.toCharArray());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** True when some element of arr has the same values as obj under every key. */
    public boolean jsonObjectinJsonArray(JSONArray arr, JSONObject obj, String[] keys) {
        for (int i = 0; i < arr.length(); i++) {
            // Elements that are not objects are skipped. Values are compared as optString, so a
            // key missing on both sides counts as equal, and an empty keys array matches the first
            // object element.
            JSONObject item = arr.optJSONObject(i);
            boolean same = item != null;
            for (int k = 0; same && k < keys.length; k++) {
                same = item.optString(keys[k]).equals(obj.optString(keys[k]));
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /** The codes of over-the-counter stocks (category with 櫃) as keys, from the stock database. */
    public JSONObject getmdotc() {
        // The cache is rebuilt whenever it is empty, so a database without such rows is queried on
        // every call.
        if (mdotc == null || mdotc.length() == 0) {
            mdotc = new JSONObject();
            DataBaseHelper db = new DataBaseHelper(this);
            // Without a database file, the result is an empty object.
            if (db.checkDataBase()) {
                try {
                    db.openDataBase();
                    for (Bundle b : db.querybundle("select code from symbol where category like '%櫃%'")) {
                        mdotc.put(b.getString("code"), 1);
                    }
                } catch (Exception e) {
                    Log.w("getmdotc", e.toString());
                } finally {
                    // Closed in finally, so a failed query still releases the database.
                    db.close();
                }
            }
        }
        return mdotc;
    }

    /** Days in an ISO-8601 period such as the free trial "P7D" or "P1W". */
    public int parseDuration(String period) {
        // The groups are Y, M, W and D in that order. Example: "P1M2D" gives 30 + 2 = 32 days. A
        // null string, a time part such as "PT1H", or other text fails the match and gives 0.
        Matcher m = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?").matcher(period == null ? "" : period);
        if (!m.matches()) {
            return 0;
        }
        // Fixed day counts: 365 per year and 30 per month.
        int[] days = {365, 30, 7, 1};
        int total = 0;
        for (int i = 0; i < days.length; i++) {
            if (m.group(i + 1) != null) {
                total += Integer.parseInt(m.group(i + 1)) * days[i];
            }
        }
        return total;
    }

    public actionSheetAdapter getDialogAdapter() {
        return new actionSheetAdapter(this, android.R.layout.select_dialog_item);
    }

    public boolean isnumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Calendar days from the day of fromMs to the day of toMs. */
    public int daydiff(long fromMs, long toMs) {
        // Rounding the float absorbs days of 23 or 25 hours at a daylight-saving change; for
        // example 23 h is about 0.958 and rounds to 1.
        return Math.round((startofday(toMs) - startofday(fromMs)) / 86400000f);
    }

    long startofday(long ms) {
        // Uses the default time zone, so "day" means the device's local day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** "今天", "昨天" or "前天" for 0 to 2 days ago; "" otherwise, so that the date is shown. */
    public String dolblday(int days) {
        String[] labels = {"今天", "昨天", "前天"};
        // Negative or larger counts fall outside the labels and give "".
        return days >= 0 && days < labels.length ? labels[days] : "";
    }

    /** Asks for a group and adds the listed stocks (code, cname) to it, each at most once. */
    public void btnfav_click(final Context ctx, final JSONArray arr) {
        // The index of the chosen item becomes the stored page (0 to 3), and the toast shows page
        // + 1.
        final String[] groups = {"加入群組1", "加入群組2", "加入群組3", "加入群組4"};
        new AlertDialog.Builder(ctx)
                .setTitle("加入投資組合")
                .setItems(groups, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int page) {
                        try {
                            int added = 0;
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                boolean ishave = false;
                                // A stock is a duplicate only when the same code is already in the
                                // same page; the same code may sit in other groups.
                                for (int f = 0; f < arrfav.length() && !ishave; f++) {
                                    JSONObject fav = arrfav.getJSONObject(f);
                                    // Older entries without "page" read as 0 through optInt, so
                                    // they count as group 1.
                                    ishave = fav.getString("code").equals(item.getString("code")) && fav.optInt("page") == page;
                                }
                                if (!ishave) {
                                    JSONObject fav = new JSONObject();
                                    fav.put("code", item.getString("code"));
                                    fav.put("cname", item.getString("cname"));
                                    fav.put("page", page);
                                    arrfav.put(fav);
                                    added++;
                                }
                            }
                            // Saved even when nothing was added. Example: 3 stocks with 1 already
                            // in the group report 2 added.
                            savearrfav();
                            Toast.makeText(ctx, String.format("%d 檔已加入群組%d", added, page + 1), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.w("btnfav_click", e.toString());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}

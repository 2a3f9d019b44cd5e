/*
 * Drives a fragment with two tabs: a list of intraday trade records with a minute-by-minute trend
 * chart, and a chat room. Records come either from app.arrbgvcdata, which getDynamicTask merges
 * with a downloaded encrypted file, or from a per-date report that getreport reads from disk or
 * downloads as a zip. Every data path ends in bgclient_reload, which filters rows by focus,
 * segment and favourites into arrsource and rebuilds the trend buckets. Chat messages live in
 * app.arrbgvcchat, are requested and sent through app.bgc, and come back through the bgclient_*
 * callbacks that merge, sort and scroll them. A $ typed in the message box opens a symbol lookup
 * popup whose pick is stored as $name plus a zero-width space, which chatAdapter turns into a
 * chart link. onResume refreshes the login and subscription state, and bgclient_reload shows
 * nothing while app.bgc.bgvc_passed is false.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.codec.binary.Hex;

public class bgfg extends templatefg implements
        AdapterView.OnItemClickListener, View.OnClickListener, Imizurlconnection, Ibgvc{
    LinearLayout llmain, llseg, lltab, lltab0, lltab1, lltrend, llempty, llemptychat, llsegmode;
    public vcAdapter adapter;
    chatAdapter chatadapter;
    codeAdapter codeadapter;
    Bundle pvcBundle;
    mizurlconnection conngetreport;
    /**
     * arrhistory holds the rows of the last loaded dated report, arrsource the rows currently
     * listed after bgclient_reload filters them, and arrcode the symbol matches shown in the $
     * lookup popup.
     */
    JSONArray arrhistory = new JSONArray(), arrsource = new JSONArray(), arrcode = new JSONArray();
    bgtrendVC bgtrendvc;
    /**
     * dfhm gets its HH:mm pattern in onCreateView; chatAdapter uses it both to label messages and
     * to decide whether two consecutive messages fall in the same minute.
     */
    SimpleDateFormat dfhm = new SimpleDateFormat();

    File fpath;
    SwipeRefreshLayout swiperefresh;
    Button btnall, btnmode0, btnmode1, btnendfocus, btnlogin;
    ListView tblview, tblchat;
    TextView txtnodata, txtnochat;
    EditText txtmsg, txtdate;
    ImageButton btnleft, btnright, btnsend;
    PopupWindow popupWindow;
    private CalendarView cal;
    private AlertDialog dateDialog;
    /**
     * sdf parses the date box in the day-step buttons and the calendar dialog, dfholiday formats
     * days for lookup in app.mdholiday, and dfhms labels each row's time in vcAdapter.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dfholiday = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat dfhms = new SimpleDateFormat("HH:mm:ss");
    LinearLayout llPurchase;

    int green = Color.parseColor("#008F00"), red = Color.parseColor("#FF2600");
    LinearLayout llpop;
    ListView tblcode;
    /**
     * selectedSegmentIndex picks the row filter in bgclient_reload: 5 shows all rows, 4 every
     * favourite, and 0 to 3 only favourites saved on that page; segmode_SegmentIndex 1 reads
     * arrhistory, any other value reads app.arrbgvcdata.
     */
    int selectedSegmentIndex = 5, segmode_SegmentIndex = 0;
    AlertDialog diaBox;
    /**
     * currentFocus, when non-empty, restricts the list to rows whose c equals it and takes
     * precedence over the segment filter.
     */
    String currentFocus = "", lastseldate;
    /**
     * islogin and the chat identity fields are filled or reset by doLoginButton; a non-empty
     * chatUserEmail becomes the base of the chat uid in getuid.
     */
    boolean islogin = false;
    String chatUserName = "訪客", chatUserEmail = "";
    /**
     * lastSendts is the time of the last accepted send, used for the two-second limit in
     * btnsend_click.
     */
    long lastSendts = 0;
    /**
     * pos1 is the index of the $ that started a symbol lookup in txtmsg and pos2 the end of the
     * key typed after it; -1 means no lookup is active.
     */
    int pos1 = -1, pos2 = -1;
    /**
     * lastkbHeight lets the global layout listener react only when the keyboard gap changes, not
     * on every layout pass.
     */
    int lastkbHeight = 0;
    // ----------------------------------------------------------------------
    // 基礎事件
    // ----------------------------------------------------------------------
    @Override
    public void runOnUiThread(Runnable o){
        // Delegates to the host activity so code holding this fragment through its interfaces can
        // post work to the UI thread.
        getActivity().runOnUiThread(o);
    }
    @Override
    public void onClick(View v) {
        // Routes every click registered on this fragment to its handler by view id; ids not listed
        // fall through and are ignored.
        int vid = v.getId();
        switch(vid) {
            case (R.id.btnseg0):
            case (R.id.btnseg1):
            case (R.id.btnseg2):
            case (R.id.btnseg3):
            case (R.id.btnseg4):
            case (R.id.btnall): {
                btnseg_click(v);
            } break;
            case (R.id.txtdate): {
                txtdate_click(v);
            } break;
            case (R.id.btnleft): {
                btnleft_click(v);
            } break;
            case (R.id.btnright): {
                btnright_click(v);
            } break;
            case (R.id.btnmode0):
            case (R.id.btnmode1): {
                btnsegmode_click(v);
            } break;
            case (R.id.btnsend): {
                btnsend_click(v);
            } break;
            case (R.id.btntab0):
            case (R.id.btntab1): {
                btntab_click(v);
            } break;
            case (R.id.btnendfocus): {
                btnendfocus_click(v);
            } break;
            case (R.id.btnlogin): {
                btnlogin_click(v);
            } break;
        }
    }
    /**
     * Moves the shown report one day back, skipping days listed in app.mdholiday: len grows while
     * the candidate day is listed. For example, from a Monday whose Saturday and Sunday are both
     * listed, len ends at 3 and the Friday report is requested.
     */
    public void btnleft_click(View v){
        try {
            Date d1 = sdf.parse(txtdate.getText().toString());
            int len = 1;
            while (true) {
                if (app.mdholiday.has(dfholiday.format(d1.getTime() - 24 * 1000 * 3600 * len))){
                    len += 1;
                } else {
                    break;
                }
            }
            Date d2 = new Date(d1.getTime() - 24 * 1000 * 3600 * len);
            Calendar earliestCal = Calendar.getInstance();
            // Days more than 100 days before now are refused with a toast instead of being
            // requested.
            earliestCal.add(Calendar.DAY_OF_MONTH, -100);
            if (d2.getTime() < earliestCal.getTimeInMillis()) {
                Toast.makeText(getContext(), "已無更多資料", Toast.LENGTH_SHORT).show();
                return;
            }
            // getreport expects the day in app.dfymd4 form, the same form used to build the report
            // file names.
            String t = app.dfymd4.format(d2);
            getreport(t);
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Same stepping as btnleft_click but forward, still skipping listed days, and refusing any day
     * later than the current time; exceptions here are swallowed without a toast.
     */
    public void btnright_click(View v){
        try {
            Date d1 = sdf.parse(txtdate.getText().toString());
            int len = 1;
            while (true) {
                if (app.mdholiday.has(dfholiday.format(d1.getTime() + 24 * 1000 * 3600 * len))){
                    len += 1;
                } else {
                    break;
                }
            }
            Date d2 = new Date(d1.getTime() + 24 * 1000 * 3600 * len);
            Date now = new Date();
            if (d2.getTime() > now.getTime()) {
                Toast.makeText(getContext(), "已無更多資料", Toast.LENGTH_SHORT).show();
                return;
            }
            String t = app.dfymd4.format(d2);
            getreport(t);
        } catch (Exception e) {}
    }
    void getDynamic(){
        // The background fetch is skipped whenever app.reason_dontbg returns a non-empty reason;
        // btnsegmode_click calls this only while app.bgc.isGotDynamic is false.
        if (app.reason_dontbg().length() > 0) {
            return;
        }
        new getDynamicTask().execute();
    }
    /**
     * Downloads a text file, decrypts each line into a JSON object with an arr array, merges those
     * rows ahead of the stored app.arrbgvcdata and reloads the list on the UI thread. Any failure
     * is only logged, and app.arrbgvcdata then keeps its old content.
     */
    private class getDynamicTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                String host = null;
                // The host comes from the apphost entry of app.mdkey when app.mdkey exists and has
                // that entry; otherwise a built-in default host is used.
                if (app.mdkey != null) {
                    host = app.getndstr(app.mdkey, "apphost", null);
                }
                if (host == null) {
                    host = "http://stock.example";
                }
                String aurl = String.format("%s/twstock/dailybg/dynamic.txt", host);
                URL url = new URL(aurl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setReadTimeout(10000); // timeout is 10 sec
                con.setConnectTimeout(3000); // timeout 3 sec
                con.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = reader.readLine()) != null) {
                    sb.append(output + "\n");
                }
                reader.close();
                con.disconnect();
                // isGotDynamic is set once the body splits into lines, before any line is
                // decrypted, so a later decrypt or parse failure still leaves the fetch marked as
                // done.
                String[] lines = sb.toString().split("\n");
                if (lines.length > 0) {
                    app.bgc.isGotDynamic = true;
                } else {
                    return null;
                }
                // lastintraday is the tlong of the first stored row; 0 means nothing is stored,
                // and then every fetched row that has tlong is taken.
                long lastintraday = 0L;
                if (app.arrbgvcdata.length() > 0) {
                    JSONObject job = app.arrbgvcdata.getJSONObject(0);
                    lastintraday = job.getLong("tlong");
                }
                JSONArray arr = new JSONArray();
                for (int x = 0; x < lines.length; x++) {
                    String dec = app.decrypt(lines[x]);
                    JSONObject robj = new JSONObject(dec);
                    JSONArray rarr = robj.getJSONArray("arr");
                    for (int y = 0; y < rarr.length(); y++) {
                        JSONObject job = rarr.getJSONObject(y);
                        if (!job.has("tlong")) {
                            continue;
                        }
                        // With rows stored, a fetched row later than lastintraday is dropped, one
                        // equal to it is added only if no stored row has the same c and tlong, and
                        // an earlier one is added. For example, with lastintraday 1000, fetched
                        // rows with tlong 900, 1000 and 1100 yield 900, plus 1000 when it is not
                        // already stored.
                        if (job.getLong("tlong") >= lastintraday && lastintraday != 0L) {
                            if (job.getLong("tlong") == lastintraday) {
                                boolean ishave = false;
                                for (int i = 0; i < app.arrbgvcdata.length(); i++) {
                                    JSONObject jorc = app.arrbgvcdata.getJSONObject(i);
                                    if (jorc.getString("c").equals(job.getString("c")) && jorc.getString("tlong").equals(job.getString("tlong"))) {
                                        ishave = true;
                                        break;
                                    }
                                }
                                if (!ishave) {
                                    arr.put(job);
                                }
                            }
                        } else {
                            arr.put(job);
                        }
                    }
                }
                // Stored rows are appended after the fetched ones, so the fetched rows come first
                // and the next fetch takes its lastintraday from the first of them.
                for (int y = 0; y < app.arrbgvcdata.length(); y++) {
                    JSONObject job = app.arrbgvcdata.getJSONObject(y);
                    arr.put(job);
                }
                // Reparsing gives a fresh array that replaces app.arrbgvcdata in one assignment;
                // the reload is posted to the UI thread because it updates the adapter and views,
                // which Android allows only there.
                app.arrbgvcdata = new JSONArray(arr.toString());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bgclient_reload(null);
                    }
                });
            } catch (Exception e){
                Log.wtf("", e.getLocalizedMessage());
            }
            return null;
        }
    }
    /**
     * Accepts a report JSON with a date string in app.dfymd4 form and an arrdata array; without
     * date, or on any parse error, nothing changes. The date is saved as bgvc_bgdate so
     * onCreateView can restore the date box next time, then arrhistory is replaced and the list
     * rebuilt.
     */
    void loadjson(String json, int tag, Boolean isFromNet){
        try{
            JSONObject obj = new JSONObject(json);
            if(!obj.has("date")){
                return;
            }
            Date d1 = app.dfymd4.parse(obj.getString("date"));
            if (d1 == null) {
                return;
            }
            app.appndeditor.putLong("bgvc_bgdate", d1.getTime());
            app.appndeditor.commit();
            txtdate.setText(app.dfymd3.format(d1));
            arrhistory = obj.getJSONArray("arrdata");
            bgclient_reload(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void mizUrlConnectionDidFailWithError(Exception error, mizurlconnection conn) {
        // Only the report download, which getreport tags 0, tells the user about a failure; other
        // tags fail silently here.
        if(conn.tag == 0){
            Toast.makeText(getApp(),"Oops!該日未開盤或資料未備妥\n請稍候再試", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File file, mizurlconnection conn) {
        try {
            ZipFile zipFile = new ZipFile(file);
            zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            List<FileHeader> fileList = zipFile.getFileHeaders();
            Boolean replaced = false;
            String fpath = "";
            for (int i = 0, len = fileList.size(); i < len; i++) {
                FileHeader fh = fileList.get(i);
                String fn = fh.getFileName();
                // Only the last path component of the entry name is kept, so entries stored under
                // folders still land directly beside the zip.
                fn = new File(fn).getName();
                // This local fpath shadows the field; after the loop it names the last entry,
                // which is the file read below.
                fpath = file.getParent() + "/" + fn;
                boolean isExist = new File(fpath).exists();
                if (isExist) {
                    // replaced is set when an extracted name already existed and is passed
                    // inverted; loadjson does not read this argument or the tag.
                    replaced = true;
                    new File(fpath).delete();
                }
                // 一律解在壓縮檔所在目錄下
                zipFile.extractFile(fh, file.getParent(), null, fn);
            }
            //刪除原始壓縮檔
            file.delete();
            String json = app.file2str(fpath);
            app.logTrace("bgvc_loadhistory");
            loadjson(json, conn.tag, !replaced);
        } catch (ZipException e1) {
            e1.printStackTrace();
            Toast.makeText(getContext(), "Oops! 請稍候再試", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the report for day t in app.dfymd4 form: a cached bg.<t>.txt in fpath is read
     * directly, otherwise bg.<t>.zip is downloaded and handled by
     * mizUrlConnectionDidFinishLoadingFile or, on failure, mizUrlConnectionDidFailWithError.
     */
    void getreport(String t){
        String bgname = String.format("bg.%s.txt", t);
        File f1 = new File(fpath, bgname);
        if (f1.exists()) {
            loadjson(app.file2str(f1.getPath()), 99, false);
        } else {
            // The field keeps only the newest report connection, so any earlier one is cancelled
            // before the new one starts.
            if (conngetreport != null) {
                conngetreport.cancel(true);
            }
            String zipname = String.format("bg.%s.zip", t);
            conngetreport = new mizurlconnection(this, app,"http://stock.example/twstock/dailybg/" + zipname);
            conngetreport.conntype = mizurlconnection.connectiontype.FILE;
            // Tag 0 is what makes mizUrlConnectionDidFailWithError show its toast for this
            // download.
            conngetreport.tag = 0;
            conngetreport.execute();
        }
    }

    /**
     * Builds the calendar dialog once: one button loads today's report, one loads the picked day
     * after dismissing diaBox, and one only closes. The CalendarView is stored in cal so
     * txtdate_click can position it; any exception returns null.
     */
    private AlertDialog dateDialogBox() {
        try {
            View dialogView = getLayoutInflater().inflate(R.layout.calendar_view, null);
            dateDialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setNegativeButton("今天", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        cal.setDate(Calendar.getInstance().getTimeInMillis());
                        String t = app.dfymd4.format(cal.getDate());
                        getreport(t);
                    }
                })
                .setNeutralButton("確定", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int i) {
                        String t = app.dfymd4.format(cal.getDate());
                        diaBox.dismiss();
                        getreport(t);
                    }
                })
                .setPositiveButton("關閉", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int i) {
                    }
                })
                .create();
            cal = (CalendarView) dialogView.findViewById(R.id.calendarView);
            Calendar latestCal = Calendar.getInstance();
            // The latest selectable moment is five minutes after the dialog is built, so no later
            // day can be picked.
            latestCal.add(Calendar.MINUTE, 5);
            cal.setMaxDate(latestCal.getTimeInMillis());
            return dateDialog;
        } catch (Exception e) {
            Log.wtf("", e.getLocalizedMessage());
            return null;
        }
    }
    /**
     * Shows the dialog built in onCreateView and moves the calendar to the day in txtdate, or to
     * today when the box is empty; an unparseable date leaves the calendar where it was.
     */
    public void txtdate_click(View v) {
        diaBox.show();
        if (txtdate.length() == 0) {
            cal.setDate(Calendar.getInstance().getTimeInMillis());
        } else {
            try {
                Date d = sdf.parse(txtdate.getText().toString());
                cal.setDate(d.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds the chat uid from the signed-in email, else app.gac when non-empty, else
     * app.deviceid, encoded as hex of its bytes and then reversed. For example, "ab" gives hex
     * "6162" and then "2616"; onCreateContextMenu reverses this to show the plain id.
     */
    String getuid(){
        String uid = app.deviceid;
        if (chatUserEmail.length() > 0) {
            uid = chatUserEmail;
        } else if (app.gac.length() > 0){
            uid = app.gac;
        }
        String temp = new String(Hex.encodeHex(uid.getBytes()));
        temp = new StringBuilder(temp).reverse().toString();
        return temp;
    }
    /**
     * Adds each message from obj's arrchat array that app.jsonObjectinJsonArray, given ts and uid
     * as key fields, does not find in app.arrbgvcchat, then sorts the whole array by ts; errors
     * leave the array as far as it got.
     */
    void reorderChatMsg(JSONObject obj) {
        try {
            JSONArray rarr = obj.getJSONArray("arrchat");
            String[] uniarr = new String[]{"ts", "uid"};
            for (int i = 0; i < rarr.length(); i++) {
                JSONObject rjob = rarr.getJSONObject(i);
                if (!app.jsonObjectinJsonArray(app.arrbgvcchat, rjob, uniarr)) {
                    app.arrbgvcchat.put(rjob);
                }
            }
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            for (int i = 0; i < app.arrbgvcchat.length(); i++) {
                JSONObject job = app.arrbgvcchat.getJSONObject(i);
                jsonValues.add(job);
            }
            // ts values are compared as strings, so timestamps with the same digit count sort in
            // time order; an entry without ts compares as the empty string and sorts first.
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                private static final String KEY_NAME = "ts";
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String valA = "";
                    String valB = "";
                    try {
                        valA = a.get(KEY_NAME).toString();
                        valB = b.get(KEY_NAME).toString();
                    } catch (JSONException e) {
                    }
                    return valA.compareTo(valB);
                }
            });
            // The sorted list is copied into a fresh array and reparsed, replacing app.arrbgvcchat
            // in one assignment.
            JSONArray sortedJsonArray = new JSONArray();
            for (int i = 0; i < app.arrbgvcchat.length(); i++) {
                sortedJsonArray.put(jsonValues.get(i));
            }
            app.arrbgvcchat = new JSONArray(sortedJsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void bgclient_olderchat(JSONObject obj) {
        try{
            int preCount = app.arrbgvcchat.length();
            swiperefresh.setRefreshing(false);
            JSONObject firstjob = null;
            if (app.arrbgvcchat.length() > 0) {
                firstjob = app.arrbgvcchat.getJSONObject(0);
            }
            reorderChatMsg(obj);
            chatadapter.notifyDataSetChanged();
            int postCount = app.arrbgvcchat.length();
            // With no messages held before the merge, the view jumps to the newest one as for a
            // first load.
            if (firstjob == null) {
                tblchat.setSelection(app.arrbgvcchat.length() - 1);
            } else {
                // x is the number of added messages minus four, so a few of them show above the
                // previous first one. For example, with 50 messages before and 70 after, x is 16;
                // if all 20 new ones sort earlier, the old first message at index 20 sits four
                // rows below the top.
                int x = postCount - preCount - 4;
                if (x > 0) {
                    tblchat.setSelection(x);
                } else {
                    tblchat.setSelection(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void bgclient_latestchat(JSONObject obj) {
        try{
            swiperefresh.setRefreshing(false);
            reorderChatMsg(obj);
            chatadapter.notifyDataSetChanged();
            tblchat.setSelection(app.arrbgvcchat.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bgclient_chat() {
        chatadapter.notifyDataSetChanged();
        tblchat.setSmoothScrollbarEnabled(false);
        tblchat.smoothScrollToPosition(app.arrbgvcchat.length() - 1);
    }
    /**
     * When signed in, signs out of Google, creating the client on demand, and of Facebook, then
     * lets doLoginButton fall back to the guest identity; when signed out, opens the sign-in
     * activity, and onResume calls doLoginButton again when this fragment resumes.
     */
    public void btnlogin_click(View v){
        try{
            if(islogin){
                // Each sign-out has its own try so a failure in one provider does not skip the
                // other.
                try {
                    if (app.googleSignInClient == null) {
                        GoogleSignInOptions gso = new GoogleSignInOptions
                                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();
                        app.googleSignInClient = GoogleSignIn.getClient(getContext(), gso);
                    }
                    app.googleSignInClient.signOut();
                } catch (Exception e) {}
                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {}
                doLoginButton();
            } else {
                Intent intent = new Intent(getApp(), signinvc.class);
                startActivity(intent);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sends the typed message through app.bgc with the current uid and display name; empty text
     * and sends within 2000 ms of the previous accepted one are refused, and the box is cleared
     * after any send attempt that got past those checks, even one that threw.
     */
    public void btnsend_click(View v) {
        try {
            if (txtmsg.getText().length() == 0) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastSendts < 2000) {
                Toast.makeText(getContext(), "發言過於頻繁，請稍候。", Toast.LENGTH_SHORT).show();
                return;
            }
            // After trimming, leading and trailing newlines are removed and each non-overlapping
            // pair of consecutive newlines is replaced by one.
            String m = txtmsg.getText().toString().trim();
            while (true) {
                if (m.lastIndexOf("\n") == m.length() - 1) {
                    m = m.substring(0, m.length()-1);
                } else {
                    break;
                }
            }
            while (true) {
                if (m.indexOf("\n") == 0) {
                    m = m.substring(1, m.length());
                } else {
                    break;
                }
            }
            m = m.replace("\n\n", "\n");
            // The time is recorded only for messages that passed the checks, so refused taps do
            // not extend the wait.
            lastSendts = now;
            JSONObject sendobj = new JSONObject();
            sendobj.put("type", "chat");
            sendobj.put("msg", m);
            sendobj.put("uid", getuid());
            sendobj.put("name", chatUserName);
            app.bgc.sendMsg(sendobj, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtmsg.setText("");
    }
    /**
     * Leaves focus mode: shows the segment bar again, hides this button and reloads with the
     * segment filter in effect.
     */
    public void btnendfocus_click(View v) {
        llseg.setVisibility(View.VISIBLE);
        btnendfocus.setVisibility(View.GONE);
        currentFocus = "";
        bgclient_reload(null);
    }
    /**
     * Highlights the tapped tab and shows its page. Tab 0 shows the record list with the mode bar,
     * and the date controls only while history mode is selected; any other tab shows the chat page
     * and the login button, after checkSign may show the rules.
     */
    public void btntab_click(View v) {
        lltab0.setVisibility(View.GONE);
        lltab1.setVisibility(View.GONE);
        for (int i = 0; i < lltab.getChildCount(); i++) {
            Button b = (Button)lltab.getChildAt(i);
            b.setBackgroundResource(R.drawable.tab0);
            b.setTextColor(Color.rgb(40, 40, 40));
            if (b == v) {
                b.setBackgroundResource(R.drawable.tab1);
                b.setTextColor(Color.WHITE);
                llsegmode.setVisibility(View.GONE);
                txtdate.setVisibility(View.GONE);
                btnleft.setVisibility(View.GONE);
                btnright.setVisibility(View.GONE);
                if (i == 0) {
                    llsegmode.setVisibility(View.VISIBLE);
                    if (segmode_SegmentIndex == 1) {
                        txtdate.setVisibility(View.VISIBLE);
                        btnleft.setVisibility(View.VISIBLE);
                        btnright.setVisibility(View.VISIBLE);
                    }
                    btnlogin.setVisibility(View.GONE);
                    lltab0.setVisibility(View.VISIBLE);
                } else {
                    checkSign();
                    btnlogin.setVisibility(View.VISIBLE);
                    lltab1.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Shows the chat rules dialog until the user accepts them; only the positive button stores
     * chat_sign, so closing the dialog another way shows it again on the next visit.
     */
    void checkSign() {
        try {
            boolean isagreed = app.appnd.getBoolean("chat_sign", false);
            if (!isagreed) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle("歡迎大家來聊天,懇請遵循以下幾點原則");
                alertDialog.setMessage(
                        "請勿公開任何可能被搜尋到的個人資訊。\n\n" +
                                "網路世界走過必留痕跡,請勿從事違法行為。\n\n" +
                                "請勿進行商業廣告,為特定網站宣傳,騷擾網友等行為。"
                );
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "我瞭解了",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                app.appndeditor.putBoolean("chat_sign", true);
                                app.appndeditor.commit();
                            }
                        });
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Selects the data mode and saves it as bgvc_segmode. The first button shows live rows,
     * starting the dynamic fetch if it has not succeeded yet, and hides the date controls; the
     * last button shows history, loading the report for the date in txtdate or, when the box is
     * empty, rebuilding from the current arrhistory.
     */
    public void btnsegmode_click(View v) {
        try {
            for (int i = 0; i < llsegmode.getChildCount(); i++) {
                Button b = (Button)llsegmode.getChildAt(i);
                if (i == 0) {
                    b.setBackgroundResource(R.drawable.segleft0);
                } else if (i == llsegmode.getChildCount() - 1) {
                    b.setBackgroundResource(R.drawable.segright0);
                } else {
                    b.setBackgroundResource(R.drawable.segcenter0);
                }
                b.setTextColor(Color.rgb(0, 122, 255));
                if (b == v) {
                    segmode_SegmentIndex = i;
                    app.appndeditor.putInt("bgvc_segmode", segmode_SegmentIndex);
                    app.appndeditor.commit();
                    // Date controls are shown for every selected mode and hidden again below for
                    // the first button.
                    txtdate.setVisibility(View.VISIBLE);
                    btnleft.setVisibility(View.VISIBLE);
                    btnright.setVisibility(View.VISIBLE);
                    if (i == 0) {
                        if (!app.bgc.isGotDynamic) {
                            getDynamic();
                        }
                        b.setBackgroundResource(R.drawable.segleft1);
                        txtdate.setVisibility(View.GONE);
                        btnleft.setVisibility(View.GONE);
                        btnright.setVisibility(View.GONE);
                        bgclient_reload(null);
                    } else if (i == llsegmode.getChildCount() - 1) {
                        b.setBackgroundResource(R.drawable.segright1);
                        if (txtdate.getText().length() > 0) {
                            // txtdate holds the app.dfymd3 form written by loadjson; it is
                            // converted to the app.dfymd4 form getreport expects.
                            Date d2 = app.dfymd3.parse(txtdate.getText().toString());
                            String t = app.dfymd4.format(d2);
                            getreport(t);
                        } else {
                            bgclient_reload(null);
                        }
                    } else {
                        b.setBackgroundResource(R.drawable.segcenter1);
                    }
                    b.setTextColor(Color.WHITE);
                }
            }
        } catch (Exception e) {
            Log.wtf("", e.getLocalizedMessage());
        }
    }
    /**
     * Highlights the tapped button, stores its position in llseg as selectedSegmentIndex and
     * reloads, so the button order decides which filter bgclient_reload applies.
     */
    public void btnseg_click(View v) {
        for (int i = 0; i < llseg.getChildCount(); i++) {
            Button b = (Button)llseg.getChildAt(i);
            if (i == 0) {
                b.setBackgroundResource(R.drawable.segleft0);
            } else if (i == llseg.getChildCount() - 1) {
                b.setBackgroundResource(R.drawable.segright0);
            } else {
                b.setBackgroundResource(R.drawable.segcenter0);
            }
            b.setTextColor(Color.rgb(0, 122, 255));
            if (b == v) {
                selectedSegmentIndex = i;
                if (i == 0) {
                    b.setBackgroundResource(R.drawable.segleft1);
                } else if (i == llseg.getChildCount() - 1) {
                    b.setBackgroundResource(R.drawable.segright1);
                } else {
                    b.setBackgroundResource(R.drawable.segcenter1);
                }
                b.setTextColor(Color.WHITE);
                bgclient_reload(null);
            }
        }
    }
    @Override
    public void bgclient_reload(JSONArray arr) {
        try {
            if (!app.bgc.bgvc_passed) {
                return;
            }
            JSONArray srcarr;
            if (segmode_SegmentIndex == 1) {
                srcarr = arrhistory;
            } else {
                srcarr = app.arrbgvcdata;
            }
            if (arr != null) {
                JSONObject obj = new JSONObject();
                obj.put("type", "chat");
                obj.put("msg", "");
                obj.put("uid", "appSystem");
                obj.put("name", "投資組合管家");
                String msg = "";
                // For each favourite, each row in arr whose c matches its code and which has tv,
                // z, cg2 and diff adds two lines to the summary; rows missing any of these keys
                // are skipped.
                for (int i = 0; i < app.arrfav.length(); i++) {
                    JSONObject fobj = app.arrfav.getJSONObject(i);
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject sobj = arr.getJSONObject(j);
                        if (!sobj.getString("c").equals(fobj.get("code"))) {
                            continue;
                        }
                        if (!sobj.has("tv")) {
                            continue;
                        }
                        if (!sobj.has("z")) {
                            continue;
                        }
                        if (!sobj.has("cg2")) {
                            continue;
                        }
                        if (!sobj.has("diff")) {
                            continue;
                        }
                        String tmpstr = "";
                        // cg2 equal to 1 picks the first word, any other value the second.
                        if (sobj.getInt("cg2") == 1) {
                            tmpstr = "追";
                        } else {
                            tmpstr = "砍";
                        }
                        // The name is wrapped as $name followed by a zero-width space, the same
                        // marker the $ lookup writes, so chatAdapter renders it as a chart link.
                        msg = String.format("%s$%s\u200B %s %s 張\n%s (%s)\n",
                                msg, sobj.getString("n"), tmpstr, sobj.getString("tv"),
                                sobj.getString("z"), sobj.getString("diff"));
                    }
                }
                // Trailing newlines are cut, and the message, stamped with the current UTC
                // milliseconds under the appSystem uid, is appended to app.arrbgvcchat without
                // re-sorting.
                if (msg.length() > 0) {
                    while (true) {
                        if (msg.lastIndexOf("\n") == msg.length() - 1) {
                            msg = msg.substring(0, msg.length()-1);
                        } else {
                            break;
                        }
                    }
                    obj.put("ts", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
                    obj.put("ip", "");
                    obj.put("msg", msg);
                    app.arrbgvcchat.put(obj);
                    bgclient_chat();
                }
            }
            // Focus mode is checked first: only rows whose c equals currentFocus are kept,
            // whatever segment is selected.
            if (currentFocus.length() > 0) {
                arrsource = new JSONArray();
                for (int i = 0; i < srcarr.length(); i++) {
                    JSONObject sobj = srcarr.getJSONObject(i);
                    if (sobj.getString("c").equals(currentFocus)) {
                        arrsource.put(sobj);
                    }
                }
            } else if (selectedSegmentIndex == 5) {
                // Segment 5 lists the source array itself rather than a copy.
                arrsource = srcarr;
            } else if (selectedSegmentIndex == 4) {
                // Segment 4 collects the rows of every favourite, grouped in favourite order.
                arrsource = new JSONArray();
                for (int i = 0; i < app.arrfav.length(); i++) {
                    JSONObject fobj = app.arrfav.getJSONObject(i);
                    for (int j = 0; j < srcarr.length(); j++) {
                        JSONObject sobj = srcarr.getJSONObject(j);
                        if (sobj.getString("c").equals(fobj.get("code"))) {
                            arrsource.put(sobj);
                        }
                    }
                }
            } else {
                // Segments 0 to 3 keep only rows whose code is a favourite saved on that page.
                arrsource = new JSONArray();
                for (int i = 0; i < app.arrfav.length(); i++) {
                    JSONObject fobj = app.arrfav.getJSONObject(i);
                    for (int j = 0; j < srcarr.length(); j++) {
                        JSONObject sobj = srcarr.getJSONObject(j);
                        if (sobj.getString("c").equals(fobj.get("code")) && fobj.getInt("page") == selectedSegmentIndex) {
                            arrsource.put(sobj);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            tblview.setSelection(arrsource.length() - 1);
            if (bgtrendvc != null) {
                // Each row with tlong is bucketed by its hour and minute in GMT+8, keyed as
                // h*100+m, so 09:05 becomes 905 and 13:30 becomes 1330; each bucket sums tv*z/10
                // into otc when app.getmdotc has the row's code, else into tse.
                long max_sloti = 0;
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                JSONObject mobj = new JSONObject();
                for (int i = 0; i < arrsource.length(); i++) {
                    JSONObject tmpobj = arrsource.getJSONObject(i);
                    if (!tmpobj.has("tlong")) {
                        continue;
                    }
                    c.setTimeInMillis(tmpobj.getLong("tlong"));
                    int h = c.get(Calendar.HOUR_OF_DAY);
                    int m = c.get(Calendar.MINUTE);
                    String t = String.format("%d", h*100+m);
                    JSONObject mtmpobj = null;
                    if (mobj.has(t)) {
                        mtmpobj = mobj.getJSONObject(t);
                    }
                    if (mtmpobj == null) {
                        long tslot = (long)h * 100L + m;
                        if (tslot > max_sloti) {
                            max_sloti = tslot;
                        }
                        mtmpobj = new JSONObject();
                        mtmpobj.put("ts", t);
                        mtmpobj.put("tse", 0);
                        mtmpobj.put("otc", 0);
                        mobj.put(t, mtmpobj);
                    }
                    // The sign is +1 by default, -1 when cg2 is 0 and 0 when the row has lasteven.
                    // For example, tv 50 and z 120.5 with cg2 0 add -602 to the bucket, since
                    // 50*120.5/10 is 602.5 and the long cast truncates toward zero.
                    int plusminus = 1;
                    if (tmpobj.getInt("cg2") == 0) {
                        plusminus = -1;
                    }
                    if (tmpobj.has("lasteven")) {
                        plusminus = 0;
                    }
                    String mkey = "otc";
                    if (!app.getmdotc().has(tmpobj.getString("c"))) {
                        mkey = "tse";
                    }
                    double tv = tmpobj.getLong("tv");
                    double z = tmpobj.getDouble("z");
                    long diffv = (long)(1.0 * tv * z / 10.0 * plusminus);
                    mtmpobj.put(mkey, diffv+mtmpobj.getLong(mkey));
                }
                JSONArray mlistarr = new JSONArray();
                // The chart series runs from 900 to the latest bucket with one entry per minute:
                // values whose last two digits exceed 59, such as 960 to 999, are skipped, and
                // minutes without rows get zero totals. When no bucket is at or after 900 the
                // series is empty.
                for (long ts = 900; ts <= max_sloti; ts++) {
                    if (ts%100 > 59) {
                        continue;
                    }
                    String s = String.format("%d", ts);
                    JSONObject si = null;
                    if (mobj.has(s)) {
                        si = mobj.getJSONObject(s);
                    }
                    if (si == null) {
                        si = new JSONObject();
                        si.put("ts", s);
                        si.put("tse", 0);
                        si.put("otc", 0);
                    }
                    if (si != null) {
                        if (ts > max_sloti) {
                            si.put("future", "");
                        }
                        mlistarr.put(si);
                    }
                }
                bgtrendvc.remakeData(mlistarr);
            }
        } catch (Exception e) {
            Log.wtf("", e.getLocalizedMessage());
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            if (item.getItemId() == 0 || item.getItemId() == 1) {
                JSONObject chatobj = app.arrbgvcchat.getJSONObject(menuInfo.position);
                JSONObject sendobj = new JSONObject();
                sendobj.put("type", "updchat");
                sendobj.put("ts", chatobj.getLong("ts"));
                sendobj.put("uid", chatobj.getString("uid"));
                sendobj.put("hide", item.getItemId());
                app.bgc.sendMsg(sendobj, false);
            } else if (item.getItemId() == 2) {
                getActivity().closeContextMenu();
            }
            return super.onContextItemSelected(item);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // do not allow if no admin
        if (!chatUserEmail.equals("admin@mail.example") && !app.testDevice.contains(app.deviceid)) {
            return;
        }
        try {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            JSONObject chatobj = app.arrbgvcchat.getJSONObject(info.position);
            StringBuilder sb = new StringBuilder(chatobj.getString("uid"));
            sb.reverse();
            menu.setHeaderTitle(String.format("%s", new String(app.hexToByteArray(sb.toString()))));
            menu.add(0, 0, 0, "顯示訊息");
            menu.add(0, 1, 1, "隱藏訊息");
            menu.add(0, 2, 2, "關閉");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        try {
            final JSONObject selected = arrsource.getJSONObject(position);
            // Dialog rows are JSON objects whose cmd drives the click handler below and whose
            // title is the shown text.
            ArrayAdapter adapter = new ArrayAdapter<JSONObject>(getContext(), android.R.layout.select_dialog_item) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView text;
                    try {
                        JSONObject item = getItem(position);
                        LayoutInflater inflater = (LayoutInflater)getApp().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (convertView == null) {
                            convertView = inflater.inflate(android.R.layout.select_dialog_item, null);
                        }
                        text = (TextView) convertView.findViewById(android.R.id.text1);
                        text.setText(item.getString("title"));
                        text.setTextColor(Color.rgb(64,64,64));
                    } catch (Exception e) {
                    }
                    return convertView;
                }
            };
            for (int i = 0; i < 4; i++) {
                JSONObject obj = new JSONObject();
                obj.put("cmd", "addtopage");
                obj.put("page", i);
                obj.put("title", String.format("加入群組%d", (i + 1)));
                adapter.add(obj);
            }
            if(selectedSegmentIndex >= 0 && selectedSegmentIndex <= 3) {
                JSONObject obj = new JSONObject();
                obj.put("cmd", "delfrompage");
                obj.put("page", selectedSegmentIndex);
                obj.put("title", String.format("從群組%d移除", (selectedSegmentIndex + 1)));
                adapter.add(obj);
            }
            if(selectedSegmentIndex == 4) {
                JSONObject obj = new JSONObject();
                obj.put("cmd", "delfromallpage");
                obj.put("title", "從投資組合中移除");
                adapter.add(obj);
            }
            JSONObject obj = new JSONObject();
            obj.put("cmd", "chart");
            obj.put("title", "技術線圖");
            adapter.add(obj);
            JSONObject focusobj = new JSONObject();
            focusobj.put("cmd", "focus");
            focusobj.put("title", String.format("只顯示 %s %s", selected.getString("c"), selected.getString("n")));
            adapter.add(focusobj);
            JSONObject closeobj = new JSONObject();
            closeobj.put("cmd", "close");
            closeobj.put("title", "關閉");
            adapter.add(closeobj);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject item = (JSONObject)adapter.getItem(which);
                        if (item.getString("cmd").equals("addtopage")) {
                            boolean ishave = false;
                            // Adding is skipped when the same code is already on that page, but
                            // the confirmation toast is shown either way.
                            for (int i = app.arrfav.length() - 1; i >= 0; i--) {
                                JSONObject obj = app.arrfav.getJSONObject(i);
                                if (obj.getString("code").equals(selected.get("c")) && obj.getInt("page") == item.getInt("page")) {
                                    ishave = true;
                                    break;
                                }
                            }
                            if (!ishave){
                                JSONObject mobj = new JSONObject();
                                mobj.put("code", selected.getString("c"));
                                mobj.put("cname", selected.getString("n"));
                                mobj.put("page", item.getInt("page"));
                                app.arrfav.put(mobj);
                                app.savearrfav();
                            }
                            Toast.makeText(getContext(),String.format("%s %s 已加入群組%d", selected.get("c"), selected.get("n"), (item.getInt("page") + 1)), Toast.LENGTH_SHORT).show();
                        } else if (item.getString("cmd").equals("delfrompage")) {
                            // Removal walks backwards so removing an entry does not shift the
                            // indexes still to be visited.
                            for (int i = app.arrfav.length() - 1; i >= 0; i--) {
                                JSONObject obj = app.arrfav.getJSONObject(i);
                                if (obj.getString("code").equals(selected.get("c")) && obj.getInt("page") == item.getInt("page")) {
                                    app.arrfav.remove(i);
                                }
                            }
                            app.savearrfav();
                            Toast.makeText(getContext(),String.format("%s %s 已從群組%d移除", selected.get("c"), selected.get("n"), (item.getInt("page") + 1)), Toast.LENGTH_SHORT).show();
                            bgclient_reload(null);
                        } else if (item.getString("cmd").equals("delfromallpage")) {
                            for (int i = app.arrfav.length() - 1; i >= 0; i--) {
                                JSONObject obj = app.arrfav.getJSONObject(i);
                                if (obj.getString("code").equals(selected.get("c"))) {
                                    app.arrfav.remove(i);
                                }
                            }
                            app.savearrfav();
                            Toast.makeText(getContext(),String.format("%s %s 已從投資組合移除", selected.get("c"), selected.get("n")), Toast.LENGTH_SHORT).show();
                            bgclient_reload(null);
                        } else if (item.getString("cmd").equals("chart")) {
                            // 開新視窗，顯示線圖
                            app.chartcode = selected.getString("c");
                            app.chartcpname = selected.getString("n");
                            Bundle ibundle = new Bundle();
                            ibundle.putString("code", app.chartcode);
                            ibundle.putString("cname", app.chartcpname);
                            ibundle.putString("fg", "rootFG");
                            ibundle.putString("showad", "showad");
                            if (app.isTabletDevice(getContext())) {
                                oncallroot_listener.OnCallRoot();
                            } else {
                                // phone
                                Intent intent = new Intent(getApp(), vcvc.class);
                                intent.putExtras(ibundle);
                                startActivity(intent);
                            }
                        } else if (item.getString("cmd").equals("focus")) {
                            // Focus mode hides the segment bar and shows the end-focus button;
                            // btnendfocus_click undoes both.
                            currentFocus = selected.getString("c");
                            bgclient_reload(null);
                            llseg.setVisibility(View.GONE);
                            btnendfocus.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        // Clears the app-wide reference set in onCreateView so the app no longer holds this
        // destroyed fragment.
        app.bgvc = null;
        super.onDestroy();
    }
    /**
     * Resolves the chat identity: a valid Facebook token wins and is filled in asynchronously from
     * a Graph me request, otherwise the last Google account is used, otherwise the user becomes a
     * guest with an empty email. islogin stays false until one of these paths sets it, which for
     * Facebook happens only when the request completes.
     */
    void doLoginButton(){
        try{
            islogin = false;
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if (isLoggedIn) {
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(org.json.JSONObject object, GraphResponse response) {
                        btnlogin.setText(object.optString("name") + "\n登出");
                        chatUserName = object.optString("name");
                        // An email already held is kept when the response has none.
                        if (object.has("email")) {
                            chatUserEmail = object.optString("email");
                        }
                        islogin = true;
                        ((ViewGroup.MarginLayoutParams)btnlogin.getLayoutParams()).
                                setMargins(0, 0, app.dpToPx(5), 0);
                        btnlogin.requestLayout();
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,link,email");
                request.setParameters(parameters);
                request.executeAsync();
            } else {
                GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getContext());
                if (acct != null) {
                    btnlogin.setText(acct.getDisplayName() + "\n登出");
                    chatUserName = acct.getDisplayName();
                    if (acct.getEmail() != null) {
                        chatUserEmail = acct.getEmail();
                    }
                    islogin = true;
                    ((ViewGroup.MarginLayoutParams)btnlogin.getLayoutParams()).
                            setMargins(0, 0, app.dpToPx(5), 0);
                } else {
                    // The guest margin is applied only when the button's layout params support
                    // margins.
                    if (btnlogin.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams)btnlogin.getLayoutParams()).
                                setMargins(0, app.dpToPx(5), app.dpToPx(5), app.dpToPx(5));
                        btnlogin.requestLayout();
                    }
                    chatUserName = "訪客";
                    chatUserEmail = "";
                    btnlogin.setText("登入");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a full-width button to llPurchase whose id is the index of a SKU in
     * app.bgc.skuDetailsList; tapping it hides the panel and starts the billing flow for that SKU.
     * An id at or beyond the list size, as given to the close button, finishes the host activity
     * instead.
     */
    void createPurchaseButton(int id, String txt){
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final Button b = new Button(getActivity());
        b.setId(id);
        b.setTextSize(24);
        b.setText(txt);
        llPurchase.addView(b, llp);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() < app.bgc.skuDetailsList.size()) {
                    llPurchase.setVisibility(View.GONE);
                    final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(app.bgc.skuDetailsList.get(v.getId()))
                            .build();
                    app.billingClient.launchBillingFlow(getActivity(), flowParams);
                } else {
                    getActivity().finish();
                }
            }
        });
    }
    // ----------------------------------------------------------------------
    // 子頁事件
    // ----------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, binds views, builds the purchase buttons, the trend chart and the
        // three adapters, then restores the saved mode and date and wires the keyboard, $ lookup,
        // refresh and popup handlers. An exception stops setup at that point and is only printed,
        // and the partly built root is still returned.
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            pvcBundle = getArguments();
            llRoot = (LinearLayout) inflater.inflate(R.layout.bgvc, container, false);
            loopViews(llRoot);
            // Keeps the screen on while the host window is visible.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            dfhm.applyPattern("HH:mm");
            tblview = (ListView)findViewById(R.id.tblview);
            tblchat = (ListView)findViewById(R.id.tblchat);
            swiperefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
            lltrend = (LinearLayout)findViewById(R.id.lltrend);
            llmain = (LinearLayout)findViewById(R.id.mainLayout);
            llempty = (LinearLayout)findViewById(R.id.llempty);
            llemptychat = (LinearLayout)findViewById(R.id.llemptychat);
            llseg = (LinearLayout)findViewById(R.id.llseg);
            llsegmode = (LinearLayout)findViewById(R.id.llsegmode);
            lltab = (LinearLayout)findViewById(R.id.lltab);
            lltab0 = (LinearLayout)findViewById(R.id.lltab0);
            lltab1 = (LinearLayout)findViewById(R.id.lltab1);
            llPurchase = (LinearLayout)findViewById(R.id.llPurchase);
            txtnodata = (TextView)llempty.findViewById(R.id.txtnodata);
            // Both empty views contain a child with id txtnodata, so each is looked up inside its
            // own parent.
            txtnochat = (TextView)llemptychat.findViewById(R.id.txtnodata);
            txtnochat.setText("尚未連線");
            txtmsg = (EditText)findViewById(R.id.txtmsg);
            txtdate = (EditText)findViewById(R.id.txtdate);
            btnall = (Button)findViewById(R.id.btnall);
            btnmode0 = (Button)findViewById(R.id.btnmode0);
            btnmode1 = (Button)findViewById(R.id.btnmode1);
            btnlogin = (Button)findViewById(R.id.btnlogin);
            btnleft = (ImageButton)findViewById(R.id.btnleft);
            btnright = (ImageButton)findViewById(R.id.btnright);
            btnsend = (ImageButton)findViewById(R.id.btnsend);
            btnendfocus = (Button)findViewById(R.id.btnendfocus);
            try{
                app.getDialogAdapter();
                // When the SKU list is empty, get(0) throws and the catch skips every purchase
                // button.
                SkuDetails skuDetails = app.bgc.skuDetailsList.get(0);
                new AlertDialog.Builder(getActivity());
                for (int i = 0; i < app.bgc.skuDetailsList.size(); i++) {
                    SkuDetails skd = app.bgc.skuDetailsList.get(i);
                    createPurchaseButton(i, String.format("購買%s\n%s\n免費試用%d天", skd.getTitle(), skd.getPrice(), app.parseDuration(skd.getFreeTrialPeriod())));
                }
                // Phones also get a close button whose id equals the list size, which
                // createPurchaseButton treats as finishing the activity.
                if (!app.isTabletDevice(getActivity())) {
                    createPurchaseButton(app.bgc.skuDetailsList.size(), "關閉");
                }
            } catch(Exception e){
                System.out.println(e.getLocalizedMessage());
            }
            bgtrendvc = new bgtrendVC();
            bgtrendvc.pvc = this;
            bgtrendvc.init();
            lltrend.addView(bgtrendvc.llmain);
            tblview.setOnItemClickListener(this);
            adapter = new vcAdapter();
            chatadapter = new chatAdapter();
            codeadapter = new codeAdapter();
            tblview.setAdapter(adapter);
            tblchat.setAdapter(chatadapter);
            registerForContextMenu(tblchat);
            // app.bgvc lets code outside this class reach this fragment until onDestroy clears it.
            app.bgvc = this;
            // 讀回上次狀態
            btnseg_click(btnall);
            diaBox = dateDialogBox();
            // Reports are cached in the app's external files directory when one is available, else
            // in internal storage.
            fpath = ApplicationBanner.getAppContext().getFilesDir();
            if(getApp().getExternalFilesDir(null) != null){
                fpath = getApp().getExternalFilesDir(null);
            }
            // A saved report date of 0 means none was loaded, leaving the box empty so history
            // mode falls back to a plain reload.
            long dt = app.appnd.getLong("bgvc_bgdate", 0);
            if (dt != 0) {
                Date d = new Date(dt);
                txtdate.setText(app.dfymd3.format(d));
            } else {
                txtdate.setText("");
            }
            // The saved mode is replayed through the click handler after fpath and txtdate are
            // set, because history mode calls getreport with the date in txtdate and the report
            // path.
            if (app.appnd.getInt("bgvc_segmode", 0) == 0) {
                btnsegmode_click(btnmode0);
            } else {
                btnsegmode_click(btnmode1);
            }
            // Treats a gap of more than 15% of the root height below the visible frame as an open
            // keyboard and scrolls the chat to the newest message. For example, a root height of
            // 2000 and a visible bottom of 1200 give a gap of 800, above the 300 threshold.
            llmain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    llmain.getWindowVisibleDisplayFrame(r);
                    int screenHeight = llmain.getRootView().getHeight();
                    int kbHeight = screenHeight - r.bottom;
                    if (kbHeight == lastkbHeight) {
                        return;
                    }
                    lastkbHeight = kbHeight;
                    if (kbHeight > screenHeight * 0.15) {
                        // keyboard opened
                        Log.wtf("tblchat1", "setSelection");
                        tblchat.setSelection(app.arrbgvcchat.length() - 1);
                    }
                }
            });
            // The ad layout is hidden while the message box has focus and shown again when it
            // loses focus.
            txtmsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        if (adlayout != null) {
                            if (hasFocus) {
                                adlayout.setVisibility(View.GONE);
                            } else {
                                adlayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            txtmsg.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (before > count && pos1 >= 0) {
                            if (pos1 >= start && pos1 <= start + before) {
                                pos1 = -1;
                                pos2 = -1;
                                popupWindow.dismiss();
                            } else {
                                pos2 = start;
                            }
                            return;
                        }
                        // Pastes, replacements and other multi-character edits leave both
                        // positions unchanged.
                        if (before != 0 || count != 1) {
                            return;
                        }
                        if (pos1 < 0) {
                            if (txtmsg.getText().toString().substring(start, start + 1).equals("$")) {
                                pos1 = start;
                            }
                        } else {
                            pos2 = start + count; // before:0, count:1
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Searches symbols whose code starts with the key or whose name contains
                        // it, but only while both positions are set and the key is not empty.
                        if (pos1 < 0 || pos2 < 0) {
                            return;
                        }
                        String m = txtmsg.getText().toString();
                        String key = m.substring(pos1 + 1, pos2);
                        if (key.length() == 0) {
                            return;
                        }
                        // 單引號跳脫，避免 SQL 字串被截斷
                        String safeKey = key.replace("'", "''");
                        String qry = String.format("select code,cpname,category from symbol where code like '%s%%' or cpname like '%%%s%%'", safeKey, safeKey);
                        // Nothing is searched or shown when the symbol database is not available.
                        if (!mizsql.checkDataBase()) {
                            return;
                        }
                        mizsql.openDataBase();
                        arrcode = new JSONArray();
                        Cursor dbCursor = mizsql.query(qry);
                        if (dbCursor.getCount() > 0) {
                            dbCursor.moveToFirst();
                            try {
                                while (!dbCursor.isAfterLast()) {
                                    JSONObject job = new JSONObject();
                                    job.put("code", dbCursor.getString(0));
                                    job.put("cname", dbCursor.getString(1));
                                    job.put("category", dbCursor.getString(2));
                                    arrcode.put(job);
                                    dbCursor.moveToNext();
                                }
                                // The popup is sized at app.dpToPx(50) per match plus
                                // app.dpToPx(10), capped at the space above the message box, and
                                // placed above the box by offsetting it by both heights. For
                                // example, if dpToPx(50) is 150, three matches ask for 450 pixels
                                // plus the margin.
                                Rect r = new Rect();
                                txtmsg.getGlobalVisibleRect(r);
                                int avail = r.top;
                                int h = (arrcode.length() * app.dpToPx(50));
                                if (h > avail) {
                                    popupWindow.setHeight(avail);
                                } else {
                                    popupWindow.setHeight(h+app.dpToPx(10));
                                }
                                codeadapter.notifyDataSetChanged();
                                if (popupWindow.isShowing()) {
                                    popupWindow.update(
                                            txtmsg, 0,
                                            -txtmsg.getHeight() - popupWindow.getHeight(),
                                            popupWindow.getWidth(), popupWindow.getHeight()
                                    );
                                } else {
                                    popupWindow.showAsDropDown(
                                        txtmsg, 0,
                                        -txtmsg.getHeight() - popupWindow.getHeight()
                                    );
                                }
                            } catch (Exception e) {
                                Log.wtf(e.getLocalizedMessage(), e.getMessage());
                            }
                        }
                        dbCursor.close();
                        mizsql.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Pull-to-refresh asks for messages older than the first one held, or for the latest
            // page when none are held.
            swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        if (app.arrbgvcchat.length() > 0) {
                            JSONObject job = app.arrbgvcchat.getJSONObject(0);
                            getOlderChat(job.getLong("ts"));
                        } else {
                            getLatestChat();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // With fewer than 50 messages held the latest ones are requested; otherwise the list
            // only scrolls to the end.
            if (app.arrbgvcchat.length() < 50) {
                getLatestChat();
            } else {
                tblchat.setSelection(app.arrbgvcchat.length() - 1);
            }
            llpop = (LinearLayout) inflater.inflate(R.layout.popupcode, null);
            tblcode = (ListView) llpop.findViewById(R.id.tblcode);
            tblcode.setAdapter(codeadapter);
            // Picking a match replaces the key after the $ with the symbol name and appends a
            // zero-width space after any text that followed the key, which closes the $name marker
            // chatAdapter links; both positions are reset and the popup closes.
            tblcode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        JSONObject job = arrcode.getJSONObject(position);
                        String m = txtmsg.getText().toString();
                        String key = m.substring(pos1 + 1, pos2);
                        if (key.length() == 0) {
                            return;
                        }
                        String head = m.substring(0, pos1 + 1), tail = m.substring(pos2);
                        pos1 = -1;
                        pos2 = -1;
                        String cname = job.getString("cname");
                        txtmsg.setText(head + cname + tail + "\u200B");
                        txtmsg.setSelection(txtmsg.getText().length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupWindow.dismiss();
                }
            });
            // The popup is 250 dp tall until afterTextChanged resizes it, and is created
            // non-focusable so typing stays in txtmsg.
            popupWindow = new PopupWindow(llpop, ViewGroup.LayoutParams.WRAP_CONTENT,
                    app.dpToPx(250), false);
            popupWindow.setOutsideTouchable(true);
        } catch (Exception e) {
            System.out.println("bgfg_oncreateview_" + e.getLocalizedMessage());
        }
        return llRoot;
    }
    /**
     * Both chat requests go through app.bgc.sendMsg like chat sends; olderchat carries the ts of
     * the earliest held message as its anchor, latestchat carries no anchor.
     */
    void getOlderChat(long ts) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "olderchat");
            obj.put("ts", ts);
            app.bgc.sendMsg(obj, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void getLatestChat() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "latestchat");
            app.bgc.sendMsg(obj, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(getContext(), "keyboard visible", Toast.LENGTH_SHORT).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(getContext(), "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void dispatchTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() ==  MotionEvent.ACTION_DOWN) {
                View v = getActivity().getCurrentFocus();
                if (v instanceof EditText) {
                    Rect outRect = new Rect();
                    Rect btnSendRect = new Rect();
                    Rect tblchatRect = new Rect();
                    v.getGlobalVisibleRect(outRect);
                    btnsend.getGlobalVisibleRect(btnSendRect);
                    tblchat.getGlobalVisibleRect(tblchatRect);
                    int x = (int)event.getRawX(), y = (int)event.getRawY();
                    if (!outRect.contains(x, y) && !btnSendRect.contains(x, y) && !tblchatRect.contains(x, y)) {
                        v.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists arrsource; getCount also switches between the list and the empty view, which shows the
     * text from app.reason_dontbg when it has one and a waiting message otherwise.
     */
    public class vcAdapter extends BaseAdapter{
        public bgfg pvc;
        @Override
        public int getCount() {
            if (arrsource.length() == 0) {
                try {
                    String reason = app.reason_dontbg();
                    if (reason.length() > 0) {
                        txtnodata.setText(reason);
                    } else {
                        txtnodata.setText("尚無盤中大單進出資料\n請稍候");
                    }
                } catch (Exception e) {
                    Log.wtf(e.getLocalizedMessage(), "");
                }
                tblview.setVisibility(View.GONE);
                llempty.setVisibility(View.VISIBLE);
                return 0;
            } else {
                tblview.setVisibility(View.VISIBLE);
                llempty.setVisibility(View.GONE);
                return arrsource.length();
            }
        }
        @Override
        public Object getItem(int i) {
            try {
                return arrsource.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.bgcell, null);
            }
            try {
                TextView txtc = (TextView)view.findViewById(R.id.txtc);
                txtc.setTextColor(Color.rgb(64,64,64));

                TextView txtn = (TextView)view.findViewById(R.id.txtn);
                txtn.setTextColor(Color.rgb(64,64,64));

                TextView txtprice = (TextView)view.findViewById(R.id.txtprice);
                TextView txtdiff = (TextView)view.findViewById(R.id.txtdiff);
                TextView txttv = (TextView)view.findViewById(R.id.txttv);
                TextView txttime = (TextView)view.findViewById(R.id.txttime);
                JSONObject obj = arrsource.getJSONObject(i);
                String c = obj.getString("c");
                txtc.setText(c);
                txtn.setText(obj.getString("n"));
                txtprice.setText(obj.getString("z"));
                txtdiff.setText(obj.getString("diff"));
                txttv.setText(obj.getString("tv"));
                txttime.setText(obj.getString("tv"));
                if (obj.has("tlong")) {
                    long dt = obj.getLong("tlong");
                    txttime.setText(dfhms.format(new Date(dt)));
                }
                if(obj.getDouble("diff") > 0) {
                    txtprice.setTextColor(red);
                    txtdiff.setTextColor(red);
                } else {
                    txtprice.setTextColor(green);
                    txtdiff.setTextColor(green);
                }
                if (obj.getInt("cg2") == 1) {
                    txttv.setTextColor(red);
                    txttv.setTypeface(null, Typeface.BOLD);
                } else {
                    txttv.setTextColor(green);
                    txttv.setTypeface(null, Typeface.NORMAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
    /**
     * Lists app.arrbgvcchat and, like vcAdapter, toggles the list and its empty view from
     * getCount.
     */
    public class chatAdapter extends BaseAdapter{
        public bgfg pvc;
        @Override
        public int getCount() {
            if (app.arrbgvcchat.length() == 0) {
                swiperefresh.setVisibility(View.GONE);
                llemptychat.setVisibility(View.VISIBLE);
            } else {
                swiperefresh.setVisibility(View.VISIBLE);
                llemptychat.setVisibility(View.GONE);
            }
            return app.arrbgvcchat.length();
        }

        @Override
        public Object getItem(int i) {
            try {
                return app.arrbgvcchat.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.chatcell, null);
            }
            try{
                LinearLayout ll = view.findViewById(R.id.ll);
                TextView lblusername = view.findViewById(R.id.lblusername);
                TextView lbltimel = view.findViewById(R.id.lbltimel);
                TextView lbltimer = view.findViewById(R.id.lbltimer);
                TextView lblmsg = view.findViewById(R.id.lblmsg);
                JSONObject job = app.arrbgvcchat.getJSONObject(i);
                // Messages whose uid equals this user's current getuid value sit at the end in
                // orange with the left time label; others sit at the start in blue with the name
                // and the right time label, so signing in with another identity changes which past
                // messages count as own.
                if (job.getString("uid").equals(getuid())) {
                    lblusername.setVisibility(View.GONE);
                    lbltimel.setVisibility(View.VISIBLE);
                    lbltimer.setVisibility(View.GONE);
                    ll.setGravity(Gravity.END);
                    lblmsg.setTextColor(Color.WHITE);
                    lblmsg.setBackgroundResource(R.drawable.rounded_rectangle_orange);
                    lblmsg.setLinkTextColor(Color.parseColor("#EEEEEE"));
                } else {
                    lblusername.setVisibility(View.VISIBLE);
                    lbltimel.setVisibility(View.GONE);
                    lbltimer.setVisibility(View.VISIBLE);
                    ll.setGravity(Gravity.START);
                    lblmsg.setTextColor(Color.WHITE);
                    lblmsg.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                    lblmsg.setLinkTextColor(Color.parseColor("#EEEEEE"));
                }
                if (job.getString("uid").equals("appSystem")){
                    lblmsg.setBackgroundResource(R.drawable.rounded_rectangle_gray);
                    lblmsg.setTextColor(Color.rgb(90,90,90));
                    lblmsg.setLinkTextColor(Color.parseColor("#6666cc"));
                }
                Date d = new Date(job.getLong("ts"));
                String time = dfhm.format(d);
                // The name is hidden when the previous message has the same uid, and the time when
                // the next one has the same uid and the same HH:mm, so a burst within one minute
                // shows one name and one time.
                int previ = i - 1;
                if (previ >= 0) {
                    JSONObject prevjob = app.arrbgvcchat.getJSONObject(previ);
                    if (prevjob.getString("uid").equals(job.getString("uid"))) {
                        lblusername.setVisibility(View.GONE);
                    }
                }
                int nexti = i + 1;
                if (nexti < app.arrbgvcchat.length()) {
                    JSONObject nextjob = app.arrbgvcchat.getJSONObject(nexti);
                    if (nextjob.getString("uid").equals(job.getString("uid"))) {
                        if (dfhm.format(new Date(job.getLong("ts"))).equals(dfhm.format(new Date(nextjob.getLong("ts"))))) {
                            lbltimel.setVisibility(View.GONE);
                            lbltimer.setVisibility(View.GONE);
                        }
                    }
                }
                lblusername.setText(job.getString("name"));
                lbltimel.setText(time);
                lbltimer.setText(time);
                // A hide value of 1 replaces the text and clears the name; 0 or a missing key
                // shows the message normally.
                boolean ishide = false;
                if (job.has("hide")) {
                    if (job.getInt("hide") == 1) {
                        ishide = true;
                    }
                }
                String msg = job.getString("msg");
                if (ishide){
                    lblusername.setText("");
                    msg = "此則發言已被隱藏";
                }
                final SpannableStringBuilder sb = new SpannableStringBuilder(msg);
                // Each $ followed later by a zero-width space becomes a link over both markers,
                // and the text between them is the symbol name looked up on tap. A $ with no later
                // zero-width space stays plain, and the scan resumes one character after each $.
                int from = 0;
                while (true) {
                    int pos1 = msg.indexOf("$", from);
                    if (pos1 < 0) {
                        break;
                    }
                    int pos2 = msg.indexOf("\u200B", pos1);
                    if (pos2 >= 0){
                        final String cpname = msg.substring(pos1 + 1, pos2);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                // Taps do nothing when the symbol database is unavailable or no
                                // symbol has exactly that name; the first exact match opens the
                                // chart as the row menu does.
                                if (!mizsql.checkDataBase()) {
                                    return;
                                }
                                try{
                                    mizsql.openDataBase();
                                    String qry = String.format(
                                            "select code,cpname,category from symbol where cpname='%s'", cpname.replace("'", "''")
                                    );
                                    ArrayList<Bundle> bundlearr = mizsql.querybundle(qry);
                                    if (bundlearr.size() > 0){
                                        Bundle gbundle = bundlearr.get(0);
                                        app.chartcode = gbundle.getString("code");
                                        app.chartcpname = gbundle.getString("cpname");
                                        Bundle ibundle = new Bundle();
                                        ibundle.putString("code", app.chartcode);
                                        ibundle.putString("cname", app.chartcpname);
                                        ibundle.putString("fg", "rootFG");
                                        ibundle.putString("showad", "showad");
                                        if (app.isTabletDevice(getContext())) {
                                            oncallroot_listener.OnCallRoot();
                                        } else {
                                            Intent intent = new Intent(getApp(), vcvc.class);
                                            intent.putExtras(ibundle);
                                            startActivity(intent);
                                        }
                                    }
                                } catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        };
                        sb.setSpan(clickableSpan, pos1, pos2+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    from = pos1 + 1;
                }
                lblmsg.setMovementMethod(LinkMovementMethod.getInstance());
                lblmsg.setText(sb);
            } catch(Exception e){
                e.printStackTrace();
            }
            return view;
        }
    }
    /**
     * Shows each lookup match as code and name from arrcode, which afterTextChanged replaces
     * before calling notifyDataSetChanged.
     */
    public class codeAdapter extends BaseAdapter{
        public bgfg pvc;
        @Override
        public int getCount() {
            return arrcode.length();
        }
        @Override
        public Object getItem(int i) {
            try {
                return arrcode.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(android.R.layout.simple_list_item_1, null);
            }
            try {
                JSONObject job = arrcode.getJSONObject(i);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setText(String.format("%s %s", job.getString("code"), job.getString("cname")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Starts the billing flow for the first SKU in app.bgc.skuDetailsList, the same flow each
     * createPurchaseButton button starts for its own SKU.
     */
    public void btnPurchase_click(View v){
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(app.bgc.skuDetailsList.get(0))
                .build();
        app.billingClient.launchBillingFlow(getActivity(), flowParams);
    }
    /**
     * goodToGO hides and showPurchase shows the purchase panel filled in onCreateView.
     */
    public void goodToGO() {
        llPurchase.setVisibility(View.GONE);
    }
    public void showPurchase(){
        llPurchase.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // app.Gbgfg points at this fragment only between onResume and onPause.
        app.Gbgfg = null;
    }
    @Override
    public void onResume() {
        if (isFirstLoad) {
        }
        // Each resume re-reads the login state and the owned subscriptions, passes them to
        // app.bgc.check_bgvc_passed and lets app.bgc choose between the purchase panel and access;
        // bgclient_reload does nothing while bgvc_passed is false.
        super.onResume();
        app.Gbgfg = this;
        doLoginButton();
        Purchase.PurchasesResult result = app.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        app.bgc.check_bgvc_passed(result.getPurchasesList());
        app.bgc.makeBgvcShowPurchaseOrGoodtoGo();
    }
}

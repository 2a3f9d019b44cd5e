/*
 * Shows an activity with two tabs: a list of per-stock trade records with a per-minute trend
 * chart, and a chat room. Records come either from the shared live array app.arrbgvcdata, which
 * getDynamicTask tops up, or from a daily history file that getreport reads from cache or
 * downloads as a zip. bgclient_reload filters whichever set is active into arrsource by focus,
 * favourite page or all, refreshes the list and rebuilds the trend data. Chat messages live in
 * app.arrbgvcchat; they are requested and sent through app.bgc, merged and sorted by
 * reorderChatMsg, and drawn with tappable $name links. Typing "$" in the message box opens a popup
 * of matching symbols from the local database, and the Facebook or Google login state sets the
 * chat name and the id that getuid derives.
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

/**
 * Serves as its own list click listener, its file-download callback target (Imizurlconnection) and
 * the Ibgvc callback target for chat and data pushes, so several entry points below run on events
 * this activity does not start itself.
 */
public class bgvc extends templatevc implements AdapterView.OnItemClickListener, View.OnClickListener, Imizurlconnection, Ibgvc {

    Button btnlogin;
    EditText txtmsg;
    EditText txtdate;
    Button btnendfocus;
    Button btnall;
    Button btnmode0;
    Button btnmode1;
    ImageButton btnright;
    ImageButton btnleft;
    ImageButton btnsend;
    LinearLayout llmain;
    LinearLayout llpop;//升起鍵盤聯想
    LinearLayout llempty;
    LinearLayout llemptychat;
    LinearLayout llsegmode;
    LinearLayout llseg;
    LinearLayout lltrend;
    LinearLayout lltab;
    LinearLayout lltab0;
    LinearLayout lltab1;
    ListView tblview;
    ListView tblcode; //升起鍵盤聯想清單
    ListView tblchat;
    SwipeRefreshLayout swiperefresh;
    PopupWindow popupWindow;
    public vcAdapter adapter;
    chatAdapter chatadapter;
    codeAdapter codeadapter;
    TextView txtnodata;
    TextView txtnochat;
    bgtrendVC bgtrendvc;


    /**
     * Records of the history day last loaded by loadjson. bgclient_reload reads it only while
     * segmode_SegmentIndex is 1.
     */
    JSONArray arrhistory = new JSONArray();
    /**
     * Filtered rows shown by tblview. bgclient_reload rebuilds it on every call, and vcAdapter and
     * onItemClick index it by list position, so it must be rebuilt before positions are used.
     */
    JSONArray arrsource = new JSONArray();
    /**
     * Symbol matches for the "$" popup; afterTextChanged replaces it on each query and codeAdapter
     * and the popup click handler read it by position.
     */
    JSONArray arrcode = new JSONArray();//升起鍵盤聯想
    /**
     * The pattern is applied in onCreate; chatAdapter uses it both to show message times and to
     * decide whether two neighbouring messages fall in the same minute.
     */
    SimpleDateFormat dfhm = new SimpleDateFormat();//time
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//datepicker
    /**
     * Key format of app.mdholiday, so btnleft_click and btnright_click can test a candidate day
     * for a holiday entry.
     */
    private SimpleDateFormat dfholiday = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat dfhms = new SimpleDateFormat("HH:mm:ss");

    int green = Color.parseColor("#008F00");
    int red = Color.parseColor("#FF2600");

    /**
     * 0 to 3 select one favourite page, 4 all favourites and 5 every record. onItemClick also uses
     * it to decide which remove actions to offer.
     */
    int selectedSegmentIndex = 5;//0-3分頁,4最愛,5全部
    /**
     * 0 shows live data and 1 shows a history day. It is saved to preferences as bgvc_segmode and
     * restored in onCreate.
     */
    int segmode_SegmentIndex = 0;

    /**
     * Stock code chosen with the "focus" action; while it is non-empty bgclient_reload keeps only
     * records with that code and ignores selectedSegmentIndex.
     */
    String currentFocus = "";
    /**
     * Directory for cached and downloaded daily files. onCreate sets it to the external files dir
     * when one exists, else the internal files dir.
     */
    File fpath;
    String lastseldate;

    boolean islogin = false;

    String chatUserName = "訪客";
    String chatUserEmail = "";
    /**
     * Time in ms of the last accepted send; btnsend_click refuses a new message until 2000 ms have
     * passed.
     */
    long lastSendts = 0;

    AlertDialog diaBox;
    private CalendarView cal;

    /**
     * Kept so getreport can cancel a download still running when a new day is requested.
     */
    mizurlconnection conngetreport;

    /**
     * Index of the "$" that started a symbol lookup in txtmsg, or -1 when no lookup is active.
     */
    int pos1 = -1; //升起鍵盤聯想
    /**
     * End index (exclusive) of the text typed after pos1. The text between pos1 + 1 and pos2 is
     * the search term.
     */
    int pos2 = -1; //升起鍵盤聯想

    /**
     * Last computed keyboard height, so the layout listener acts only when the height changes.
     */
    int lastkbHeight = 0;

    @Override
    public ApplicationBanner getApp() {
        return app;
    }

    /**
     * Steps back to the previous trading day. i grows while the day i days earlier is in the
     * holiday map. For example, if the two days before are both listed, i ends at 3 and the report
     * for three days earlier is requested. Days older than 100 days before now are refused with a
     * toast.
     */
    public void btnleft_click(View v) {
        try {
            Date d = sdf.parse(txtdate.getText().toString());
            int i = 1;
            // The candidate day is formatted with dfholiday because that is the key form of
            // app.mdholiday.
            while (app.mdholiday.has(dfholiday.format(d.getTime() - i * 24 * 1000 * 3600))) {
                i++;
            }
            long l = d.getTime() - i * 24 * 1000 * 3600;
            d = new Date(l);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -100);

            if (d.getTime() < c.getTimeInMillis()) {
                Toast.makeText(this, "已無更多資料", Toast.LENGTH_SHORT).show();
                return;
            }

            // The request key uses app.dfymd4, the same format getreport builds its file and URL
            // names from.
            getreport(app.dfymd4.format(d));
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Steps forward to the next trading day, skipping holiday entries the same way btnleft_click
     * does. It refuses a day later than the current time. A parse error is ignored without a
     * message.
     */
    public void btnright_click(View v) {
        try {
            Date d = sdf.parse(txtdate.getText().toString());
            int i = 1;
            while (app.mdholiday.has(dfholiday.format(d.getTime() + i * 24 * 1000 * 3600))) {
                i++;
            }
            long l = d.getTime() + i * 24 * 1000 * 3600;
            d = new Date(l);
            if (d.getTime() > new Date().getTime()) {
                Toast.makeText(this, "已無更多資料", Toast.LENGTH_SHORT).show();
                return;
            }
            getreport(app.dfymd4.format(d));
        } catch (Exception e) {

        }
    }

    /**
     * Starts the background download of live records unless app.reason_dontbg gives a reason not
     * to. A non-empty reason is also what vcAdapter shows in the empty view.
     */
    void getDynamic() {

        if (app.reason_dontbg().length() > 0) return;
        getDynamicTask myTask = new getDynamicTask();
        myTask.execute();

    }


    /**
     * Parses one history-day JSON document. It needs a "date" key in app.dfymd4 form and an
     * "arrdata" array. It saves the date to preferences as epoch ms (restored in onCreate), shows
     * it in txtdate with app.dfymd3, replaces arrhistory and redraws. Any parse error leaves the
     * previous state and prints the trace.
     */
    void loadjson(String str, int tag, Boolean isoverwrite) {

        try {

            JSONObject json = new JSONObject(str);

            if (json.has("date") == false) return;

            Date date = app.dfymd4.parse(json.getString("date"));
            if (date == null) return;

            // commit writes synchronously, so the stored date is in place before the list is
            // redrawn.
            app.appndeditor.putLong("bgvc_bgdate", date.getTime());
            app.appndeditor.commit();

            txtdate.setText(app.dfymd3.format(date));

            arrhistory = json.getJSONArray("arrdata");
            bgclient_reload(null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the day-report download uses tag 0, so only it reports a failure to the user; other
     * connections fail silently.
     */
    @Override
    public void mizUrlConnectionDidFailWithError(Exception error, mizurlconnection conn) {
        if (conn.tag == 0) {
            Toast.makeText(getApplicationContext(), "Oops!該日未開盤或資料未備妥\n請稍候再試", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the downloaded zip with its password and extracts every entry into the zip's own
     * directory, deleting any file of the same name first. str ends as the path of the last entry,
     * so when the archive holds one file that file's text is what gets loaded. The zip is deleted
     * after extraction.
     */
    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File file, mizurlconnection conn) {
        try {

            ZipFile zipFile = new ZipFile(file);
            zipFile.setPassword("ZIP_PASSWORD");
            List fileHeaderList = zipFile.getFileHeaders();
            String str = "";

            Boolean isoverwrite = false;

            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                File entry = new File(fileHeader.getFileName());
                String fname = file.getParent() + "/" + entry.getName();

                if (new File(fname).exists()) {
                    isoverwrite = true;
                    new File(fname).delete();
                }

                str = fname;
                zipFile.extractFile(fileHeader, file.getParent(), null, entry.getName());
            }

            file.delete();

            // Reads the extracted file into a string; loadjson then parses it.
            str = app.file2str(str);

            app.logTrace("bgvc_loadhistory");

            // A ZipException shows a retry toast; other exceptions from loadjson are handled
            // inside it.
            loadjson(str, conn.tag, !isoverwrite);

        } catch (ZipException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Oops! 請稍候再試", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Loads the history day dt (app.dfymd4 form). A cached "bg.<dt>.txt" under fpath is read
     * directly; otherwise any earlier download is cancelled and "bg.<dt>.zip" is fetched as a
     * file, and mizUrlConnectionDidFinishLoadingFile continues from there.
     */
    void getreport(String dt) {
        String fname = String.format("bg.%s.txt", dt);
        File filepath = new File(fpath, fname);

        if (filepath.exists()) {
            loadjson(app.file2str(filepath.getPath()), 99, false);
        } else {
            if (conngetreport != null) {
                conngetreport.cancel(true);
            }
            String str = "http://stockserver.example/twstock/dailybg/" + String.format("bg.%s.zip", dt);
            conngetreport = new mizurlconnection(this, app, str);
            conngetreport.conntype = mizurlconnection.connectiontype.FILE;
            // Tag 0 marks this as the day-report request, which mizUrlConnectionDidFailWithError
            // checks.
            conngetreport.tag = 0;
            conngetreport.execute();
        }
    }

    private AlertDialog dateDialog;

    /**
     * Builds the date-picker dialog once, from onCreate. "今天" jumps to today and loads it, the
     * neutral button loads the picked day, and the positive button only closes. cal is kept in a
     * field so txtdate_click can set its date before showing. It returns null if building fails.
     */
    private AlertDialog dateDialogBox() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.calendar_view, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);

            builder.setNegativeButton("今天", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The calendar is moved to today first so cal.getDate below formats today's
                    // day.
                    cal.setDate(Calendar.getInstance().getTimeInMillis());
                    String str = app.dfymd4.format(cal.getDate());
                    getreport(str);

                }
            });

            builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String str = app.dfymd4.format(cal.getDate());
                    diaBox.dismiss();
                    getreport(str);

                }
            });

            builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dateDialog = builder.create();

            cal = view.findViewById(R.id.calendarView);
            Calendar calen = Calendar.getInstance();
            // The latest pickable date is five minutes past the moment the dialog is built.
            calen.add(Calendar.MINUTE, 5);
            cal.setMaxDate(calen.getTimeInMillis());

            return dateDialog;
        } catch (Exception e) {
            Log.wtf("", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Shows the date dialog positioned at the day in txtdate, parsed with the yyyy-MM-dd pattern,
     * or at today when the field is empty. A parse error leaves the calendar where it was.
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
     * Chat user id: the login email if known, else app.gac, else the device id, hex-encoded and
     * then reversed. For example "ab" hex-encodes to "6162" and reverses to "2616".
     * onCreateContextMenu undoes it by reversing and hex-decoding, and chatAdapter compares it
     * with each message uid to mark the user's own messages.
     */
    String getuid() {

        String s = "";
        if (chatUserEmail.length() > 0) {
            s = chatUserEmail;
        } else if (app.gac.length() > 0) {
            s = app.gac;
        } else {
            s = app.deviceid;
        }
        String hex = new String(Hex.encodeHex(s.getBytes()));
        StringBuilder buffer = new StringBuilder(hex);
        buffer.reverse();
        hex = buffer.toString();
        return hex;

    }

    /**
     * Merges the "arrchat" array of a server reply into app.arrbgvcchat, skipping entries that
     * already match on both ts and uid, then sorts the whole list by ts. The sorted list goes back
     * to app.arrbgvcchat as a fresh array rebuilt from its JSON text. An error leaves the list as
     * it was at that point.
     */
    void reorderChatMsg(JSONObject responsejson) {
        try {

            JSONArray arrchat = responsejson.getJSONArray("arrchat");

            String[] keyNames = {"ts", "uid"};
            for (int i = 0; i < arrchat.length(); i++) {

                JSONObject jo = arrchat.getJSONObject(i);
                if (app.jsonObjectinJsonArray(app.arrbgvcchat, jo, keyNames) == false) {
                    app.arrbgvcchat.put(jo);
                }

            }

            List<JSONObject> jsons = new ArrayList<JSONObject>();
            for (int i = 0; i < app.arrbgvcchat.length(); i++) {
                jsons.add(app.arrbgvcchat.getJSONObject(i));
            }
            // The comparator compares the string forms of ts. This gives numeric order when every
            // ts has the same number of digits; a missing key compares as an empty string and
            // sorts first.
            Collections.sort(jsons, new Comparator<JSONObject>() {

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

            JSONArray sorted = new JSONArray();
            for (int i = 0; i < app.arrbgvcchat.length(); i++) {
                sorted.put(jsons.get(i));
            }

            app.arrbgvcchat = new JSONArray(sorted.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a reply to getOlderChat. It remembers whether the list was empty before merging. If
     * it was, the view jumps to the last message. Otherwise it lands near the old first message,
     * four rows above it: with 20 messages before and 50 after, i = 50 - 20 - 4 = 26.
     */
    @Override
    public void bgclient_olderchat(final JSONObject json) {


        try {
            int oldcount = app.arrbgvcchat.length();
            // Stops the pull-to-refresh spinner started by the swipe gesture, whatever the
            // outcome.
            swiperefresh.setRefreshing(false);

            JSONObject firstobj = null;
            if (app.arrbgvcchat.length() > 0) {
                firstobj = app.arrbgvcchat.getJSONObject(0);
            }

            reorderChatMsg(json);

            chatadapter.notifyDataSetChanged();

            int newcount = app.arrbgvcchat.length();

            if (firstobj == null) {
                tblchat.setSelection(app.arrbgvcchat.length() - 1);
            } else {
                int i = newcount - oldcount - 4;
                if (i > 0) {
                    tblchat.setSelection(i);
                } else {
                    tblchat.setSelection(0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the latest-chat reply: merges it, redraws and scrolls to the newest message.
     */
    @Override
    public void bgclient_latestchat(JSONObject json) {
        try {
            swiperefresh.setRefreshing(false);
            reorderChatMsg(json);
            chatadapter.notifyDataSetChanged();
            tblchat.setSelection(app.arrbgvcchat.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Redraws after a new message has been appended to app.arrbgvcchat and scrolls smoothly to the
     * end.
     */
    @Override
    public void bgclient_chat() {

        chatadapter.notifyDataSetChanged();

        tblchat.setSmoothScrollbarEnabled(false);
        tblchat.smoothScrollToPosition(app.arrbgvcchat.length() - 1);

    }

    /**
     * When logged in, signs out of both Google and Facebook, each in its own try so one failing
     * does not stop the other, then lets doLoginButton reset the button to the guest state. When
     * logged out it opens the sign-in screen, and onResume refreshes the state on return.
     */
    public void btnlogin_click(View v) {
        try {

            if (islogin) {

                try {
                    // A Google client is built only on first use and kept on app for later
                    // sign-outs.
                    if (app.googleSignInClient == null) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();
                        app.googleSignInClient = GoogleSignIn.getClient(this, gso);
                    }
                    app.googleSignInClient.signOut();
                } catch (Exception e) {

                }

                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {

                }

                doLoginButton();


            } else {
                Intent intent = new Intent(getApplicationContext(), signinvc.class);
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends txtmsg as a chat message through app.bgc with the user's id and display name. Sends
     * less than 2000 ms apart are refused with a toast. The message box is cleared after every
     * attempt that passes the empty and rate checks, even if sending throws.
     */
    public void btnsend_click(View v) {
        try {

            if (txtmsg.getText().length() == 0) return;

            long now = System.currentTimeMillis(); //ms
            long diff = now - lastSendts;
            if (diff < 2000) {
                Toast.makeText(this, "發言過於頻繁，請稍候。", Toast.LENGTH_SHORT).show();
                return;
            }

            // trim removes surrounding whitespace. The loops then strip leading and trailing
            // newlines, and the replace turns each non-overlapping pair of newlines into one, so
            // three in a row become two.
            String str = txtmsg.getText().toString().trim();
            while (str.lastIndexOf("\n") == str.length() - 1) {
                str = str.substring(0, str.length() - 1);
            }

            while (str.indexOf("\n") == 0) {
                str = str.substring(1, str.length());
            }

            str = str.replace("\n\n", "\n");

            // The timestamp is updated only once the message is about to go out, so a refused or
            // empty attempt does not restart the 2000 ms wait.
            lastSendts = now;
            JSONObject jo = new JSONObject();
            jo.put("type", "chat");
            jo.put("msg", str);
            jo.put("uid", getuid());
            jo.put("name", chatUserName);

            app.bgc.sendMsg(jo, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txtmsg.setText("");

    }

    /**
     * Leaves single-stock focus: clears currentFocus, shows the segment bar again and redraws with
     * the current segment.
     */
    public void btnendfocus_click(View v) {
        llseg.setVisibility(View.VISIBLE);
        btnendfocus.setVisibility(View.GONE);
        currentFocus = "";
        bgclient_reload(null);
    }

    /**
     * Switches between the two tabs by comparing each child of lltab with the clicked view. Index
     * 0 is the records tab: it shows the mode buttons, and the date controls only in history mode.
     * Any other index is the chat tab: it shows the login button and the rules dialog if not yet
     * accepted.
     */
    public void btntab_click(View v) {

        lltab0.setVisibility(View.GONE);
        lltab1.setVisibility(View.GONE);

        for (int i = 0; i < lltab.getChildCount(); i++) {
            Button b = (Button) lltab.getChildAt(i);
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
     * Shows the chat rules dialog until the user presses its confirm button once; that press
     * stores the chat_sign flag, so later visits skip it.
     */
    void checkSign() {

        try {
            if (app.appnd.getBoolean("chat_sign", false) == false) {
                new AlertDialog.Builder(this)
                        .setTitle("歡迎大家來聊天,懇請遵循以下幾點原則")
                        .setMessage("請勿公開任何可能被搜尋到的個人資訊。\n\n網路世界走過必留痕跡,請勿從事違法行為。\n\n請勿進行商業廣告,為特定網站宣傳,騷擾網友等行為。")
                        .setPositiveButton("我瞭解了", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                app.appndeditor.putBoolean("chat_sign", true);
                                app.appndeditor.commit();
                            }
                        })
                        .create().show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects live mode (first child) or history mode (last child) and saves the choice. Live mode
     * hides the date controls, fetches live records if app.bgc has not yet got them, and redraws.
     * History mode reloads the day shown in txtdate, converting it from app.dfymd3 to app.dfymd4,
     * or just redraws when no day is set. A middle child only changes its look. Errors are logged.
     */
    public void btnsegmode_click(View v) {

        try {

            for (int i = 0; i < llsegmode.getChildCount(); i++) {
                Button b = (Button) llsegmode.getChildAt(i);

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

                    txtdate.setVisibility(View.VISIBLE);
                    btnleft.setVisibility(View.VISIBLE);
                    btnright.setVisibility(View.VISIBLE);
                    if (i == 0) {

                        if (app.bgc.isGotDynamic == false) {
                            getDynamic();
                        }

                        b.setBackgroundResource(R.drawable.segleft1);
                        txtdate.setVisibility(View.GONE);
                        btnleft.setVisibility(View.GONE);
                        btnright.setVisibility(View.GONE);

                        bgclient_reload(null);

                    } else if (i == llsegmode.getChildCount() - 1) {
                        b.setBackgroundResource(R.drawable.segright1);


                        // The date controls are made visible before this branch, so history mode
                        // always shows them, even when no day has been loaded yet.
                        if (txtdate.getText().length() > 0) {
                            Date d = app.dfymd3.parse(txtdate.getText().toString());
                            String str = app.dfymd4.format(d);
                            getreport(str);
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
     * Marks the clicked segment button and stores its child index as selectedSegmentIndex, then
     * refilters. The styling picks left, centre or right backgrounds by position so the bar draws
     * as one rounded control.
     */
    public void btnseg_click(View v) {

        for (int i = 0; i < llseg.getChildCount(); i++) {
            Button b = (Button) llseg.getChildAt(i);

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

    /**
     * Rebuilds arrsource and the trend chart from the active record set. When deldata is given it
     * first posts a local summary message for favourite stocks found in it. Filtering order: a
     * focused code wins, then segment 5 (everything), 4 (all favourites) or a single favourite
     * page 0 to 3.
     */
    @Override
    public void bgclient_reload(JSONArray deldata) {
        try {


            JSONArray fullData = arrhistory;
            if (segmode_SegmentIndex == 1) { //歷史資料
                fullData = arrhistory;
            } else  {//盤中即時資料
                fullData = app.arrbgvcdata;
            }

            // The summary is built from deldata and appended only to the local chat list with a
            // fixed uid, which chatAdapter draws with the gray style; it is not sent through
            // app.bgc.
            if (deldata != null) { // post a summary of favourite stocks to the chat
                JSONObject jo = new JSONObject();
                jo.put("type", "chat");
                jo.put("msg", "");
                jo.put("uid", "ralleZa");
                jo.put("name", "投資組合管家");
                String strmsg = "";
                // Each favourite entry is matched against every deldata record, so a code listed
                // on two pages yields two lines. Records missing tv, z, cg2 or diff are skipped.
                for (int i = 0; i < app.arrfav.length(); i++) {

                    JSONObject joc = app.arrfav.getJSONObject(i);
                    for (int j = 0; j < deldata.length(); j++) {

                        JSONObject joclog = deldata.getJSONObject(j);
                        if (joclog.getString("c").equals(joc.get("code"))) {

                            if (joclog.has("tv") == false) continue;
                            if (joclog.has("z") == false) continue;
                            if (joclog.has("cg2") == false) continue;
                            if (joclog.has("diff") == false) continue;

                            String chase = (joclog.getInt("cg2") == 1) ? "追" : "砍";
                            // Each line starts with "$" and ends the stock name with a zero-width
                            // space, the marker chatAdapter uses to make the name a tappable chart
                            // link.
                            strmsg = String.format("%s$%s\u200B %s %s 張\n%s (%s)\n",
                                    strmsg, joclog.getString("n"), chase, joclog.getString("tv"), joclog.getString("z"), joclog.getString("diff"));

                        }
                    }
                }
                if (strmsg.length() > 0) {
                    while (strmsg.lastIndexOf("\n") == strmsg.length() - 1) {
                        strmsg = strmsg.substring(0, strmsg.length() - 1);
                    }

                    // ts is epoch milliseconds like the other chat entries.
                    long ms = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

                    jo.put("ts", ms);
                    jo.put("ip", "");
                    jo.put("msg", strmsg);
                    app.arrbgvcchat.put(jo);
                    bgclient_chat();
                }
            }


            if (currentFocus.length() > 0) {//點選單一個股進入查詢

                arrsource = new JSONArray();
                for (int i = 0; i < fullData.length(); i++) {

                    JSONObject jo = fullData.getJSONObject(i);
                    if (jo.getString("c").equals(currentFocus)) {
                        arrsource.put(jo);
                    }

                }


            } else if (selectedSegmentIndex == 5) {//點選全部

                arrsource = fullData;


            } else  if (selectedSegmentIndex == 4) {//點選最愛

                arrsource = new JSONArray();
                for (int i = 0; i < app.arrfav.length(); i++) {
                    JSONObject joc = app.arrfav.getJSONObject(i);
                    for (int j = 0; j < fullData.length(); j++) {
                        JSONObject jo = fullData.getJSONObject(j);
                        if (jo.getString("c").equals(joc.get("code"))) {
                            arrsource.put(jo);
                        }
                    }
                }

            } else { //分頁過濾

                arrsource = new JSONArray();
                for (int i = 0; i < app.arrfav.length(); i++) {
                    JSONObject joc = app.arrfav.getJSONObject(i);
                    for (int j = 0; j < fullData.length(); j++) {
                        JSONObject jo = fullData.getJSONObject(j);
                        if (jo.getString("c").equals(joc.get("code"))) {
                            // Page filter: only favourite entries whose page equals the selected
                            // segment index contribute records.
                            if (joc.getInt("page") == selectedSegmentIndex) {
                                arrsource.put(jo);
                            }
                        }
                    }
                }

            }

            adapter.notifyDataSetChanged();
            // Scrolls to the last row. The list redraw first goes through vcAdapter.getCount,
            // which also switches to the empty view when nothing matched.
            tblview.setSelection(arrsource.length() - 1);

            //編製jsondata for trend
            if (bgtrendvc != null) {

                // Records are bucketed by the minute of their tlong in GMT+8. The bucket key is
                // hour * 100 + minute, so 13:05 becomes "1305". mts keeps the largest key seen and
                // bounds the output below.
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                JSONObject jotrenddata = new JSONObject();
                long mts = 0;

                for (int i = 0; i < arrsource.length(); i++) {
                    JSONObject jo = arrsource.getJSONObject(i);
                    if (jo.has("tlong") == false) continue;

                    cal.setTimeInMillis(jo.getLong("tlong"));
                    int h = cal.get(Calendar.HOUR_OF_DAY);
                    int m = cal.get(Calendar.MINUTE);
                    String strhm = String.format("%d", h * 100 + m);
                    JSONObject trendjo = null;
                    if (jotrenddata.has(strhm)) {
                        trendjo = jotrenddata.getJSONObject(strhm);
                    }

                    if (trendjo == null) {
                        long ts = h * 100 + m;

                        if (ts > mts) {
                            mts = ts;
                        }

                        trendjo = new JSONObject();
                        trendjo.put("ts", strhm);
                        trendjo.put("tse", 0);
                        trendjo.put("otc", 0);
                        jotrenddata.put(strhm, trendjo);
                    }

                    // Direction sign: cg2 of 0 counts as selling (-1), anything else as buying
                    // (+1), and a record with "lasteven" counts as 0.
                    int plusminus = (jo.getInt("cg2") == 0) ? -1 : 1;

                    if (jo.has("lasteven") == true) {
                        plusminus = 0;
                    }

                    String otcsym = app.getmdotc().has(jo.getString("c")) ? "otc" : "tse";
                    // Adds the record's signed value to its market column: "otc" when the code is
                    // in app.getmdotc(), else "tse". The value is z * tv / 10 truncated to a long;
                    // for z = 50.5 and tv = 200 that is 1010, or -1010 on the sell side.
                    trendjo.put(otcsym, trendjo.getLong(otcsym) + (long) (jo.getDouble("z") * jo.getLong("tv") / 10) * plusminus);
                }

                // one entry per minute from 09:00 up to the latest minute seen
                JSONArray sortedarr = new JSONArray();
                // Walks every minute key from 900 to mts, skipping keys whose last two digits
                // exceed 59 (960 to 999 and so on), so 959 is followed by 1000. Minutes without
                // records get zero entries. When no record has tlong, mts stays 0 and the array is
                // empty.
                long hm = 900;
                while (hm <= mts) {
                    int m = (int) (hm % 100);
                    if (m > 59) {
                        hm++;
                        continue;
                    }
                    String strhm = String.format("%d", hm);
                    JSONObject slotjo = null;
                    if (jotrenddata.has(strhm)) {
                        slotjo = jotrenddata.getJSONObject(strhm);
                    }
                    if (slotjo == null) {
                        slotjo = new JSONObject();
                        slotjo.put("ts", strhm);
                        slotjo.put("tse", 0);
                        slotjo.put("otc", 0);
                    }

                    if (slotjo != null) {

                        if (hm > mts) {
                            slotjo.put("future", "");
                        }
                        sortedarr.put(slotjo);

                    }

                    hm++;
                }

                // Hands the ordered minute series to the trend view built in onCreate.
                bgtrendvc.remakeData(sortedarr);

            }

        } catch (Exception e) {
            Log.wtf("", e.getLocalizedMessage());
        }
    }

    /**
     * Handles the admin chat menu. Items 0 and 1 send an "updchat" request with the message's ts
     * and uid and hide set to the item id, so 0 shows and 1 hides it. Item 2 just closes the menu.
     * The menu position indexes app.arrbgvcchat, the chat list's data.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        try {

            //由 ContextMenu 取得資訊
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (item.getItemId() == 0 || item.getItemId() == 1) {
                JSONObject jo = app.arrbgvcchat.getJSONObject(info.position);

                JSONObject jomsg = new JSONObject();
                jomsg.put("type", "updchat");
                jomsg.put("ts", jo.getLong("ts"));
                jomsg.put("uid", jo.getString("uid"));
                jomsg.put("hide", item.getItemId());
                app.bgc.sendMsg(jomsg, false);
            } else if (item.getItemId() == 2) {
                closeContextMenu();
            }

            return super.onContextItemSelected(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Opens the chat moderation menu only for one fixed admin login email or a device listed in
     * app.testDevice. The header shows the poster's id decoded back from getuid's form by
     * reversing it and hex-decoding.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (chatUserEmail.equals("admin@stockserver.example") == false && app.testDevice.contains(app.deviceid) == false) {
            return;
        }

        try {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            JSONObject jo = app.arrbgvcchat.getJSONObject(info.position);
            StringBuilder buffer = new StringBuilder(jo.getString("uid"));
            buffer.reverse();
            String str = new String(app.hexToByteArray(buffer.toString()));
            menu.setHeaderTitle(String.format("%s", str));

            //以 ID 排序
            menu.add(0, 0, 0, "顯示訊息");
            menu.add(0, 1, 1, "隱藏訊息");
            menu.add(0, 2, 2, "關閉");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens an action dialog for the tapped record: add to group 1 to 4 (pages 0 to 3), remove
     * from the current page when one page is shown, remove from every page when the favourites
     * view is shown, open the chart, focus on this code, or close. Each entry is a JSONObject
     * whose "cmd" the click handler dispatches on and whose "title" the row displays.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        try {

            final JSONObject jo = arrsource.getJSONObject(position);

            // Rows reuse the platform dialog item layout and show each action's title; the finally
            // returns the row even if reading the title fails.
            final ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(bgvc.this, android.R.layout.select_dialog_item) {
                @Override
                public View getView(int pos, View cv, ViewGroup parent) {
                    try {
                        JSONObject jo = this.getItem(pos);

                        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (cv == null)
                            cv = li.inflate(android.R.layout.select_dialog_item, null);
                        TextView text = (TextView) cv.findViewById(android.R.id.text1);
                        text.setText(jo.getString("title"));
                        text.setTextColor(Color.rgb(64, 64, 64));
                    } catch (Exception ex) {

                    } finally {
                        return cv;
                    }
                }
            };


            for (int i = 0; i < 4; i++) {
                JSONObject jaddpg = new JSONObject();
                jaddpg.put("cmd", "addtopage");
                jaddpg.put("page", i);
                jaddpg.put("title", String.format("加入群組%d", i + 1));
                adapter.add(jaddpg);
            }

            if (selectedSegmentIndex >= 0 && selectedSegmentIndex <= 3) {
                JSONObject jadel = new JSONObject();
                jadel.put("cmd", "delfrompage");
                jadel.put("page", selectedSegmentIndex);
                jadel.put("title", String.format("從群組%d移除", selectedSegmentIndex + 1));
                adapter.add(jadel);
            }

            if (selectedSegmentIndex == 4) {
                JSONObject jadelall = new JSONObject();
                jadelall.put("cmd", "delfromallpage");
                jadelall.put("title", "從投資組合中移除");
                adapter.add(jadelall);
            }

            JSONObject jachatc = new JSONObject();
            jachatc.put("cmd", "chart");
            jachatc.put("title", "技術線圖");
            adapter.add(jachatc);

            JSONObject joc = new JSONObject();
            joc.put("cmd", "focus");
            joc.put("title", String.format("只顯示 %s %s", jo.getString("c"), jo.getString("n")));
            adapter.add(joc);

            JSONObject jclose = new JSONObject();
            jclose.put("cmd", "close");
            jclose.put("title", "關閉");
            adapter.add(jclose);


            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {

                        JSONObject item = adapter.getItem(which);

                        // Adding is skipped when the same code is already on that page, but the
                        // confirmation toast shows either way. The favourites list is saved only
                        // when it changes.
                        if (item.getString("cmd").equals("addtopage")) {

                            boolean isfound = false;
                            for (int i = app.arrfav.length() - 1; i >= 0; i--) {

                                JSONObject jofav = app.arrfav.getJSONObject(i);

                                if (jofav.getString("code").equals(jo.get("c")) && jofav.getInt("page") == item.getInt("page")) {
                                    isfound = true;
                                    break;
                                }

                            }

                            if (isfound == false) {
                                JSONObject jofav = new JSONObject();
                                jofav.put("code", jo.getString("c"));
                                jofav.put("cname", jo.getString("n"));
                                jofav.put("page", item.getInt("page"));
                                app.arrfav.put(jofav);
                                app.savearrfav();
                            }

                            Toast.makeText(bgvc.this, String.format("%s %s 已加入群組%d", jo.get("c"), jo.get("n"), item.getInt("page") + 1), Toast.LENGTH_SHORT).show();


                        } else if (item.getString("cmd").equals("delfrompage")) {


                            // Walks backwards so removing an entry does not shift the indexes
                            // still to be visited.
                            for (int i = app.arrfav.length() - 1; i >= 0; i--) {

                                JSONObject joc = app.arrfav.getJSONObject(i);

                                if (joc.getString("code").equals(jo.get("c")) && joc.getInt("page") == item.getInt("page")) {
                                    app.arrfav.remove(i);
                                }

                            }
                            app.savearrfav();
                            Toast.makeText(getApplicationContext(), String.format("%s %s 已從群組%d移除", jo.get("c"), jo.get("n"), item.getInt("page") + 1), Toast.LENGTH_SHORT).show();

                            bgclient_reload(null);

                        } else if (item.getString("cmd").equals("delfromallpage")) {


                            for (int i = app.arrfav.length() - 1; i >= 0; i--) {

                                JSONObject joc = app.arrfav.getJSONObject(i);

                                if (joc.getString("code").equals(jo.get("c"))) {
                                    app.arrfav.remove(i);
                                }

                            }
                            app.savearrfav();
                            Toast.makeText(getApplicationContext(), String.format("%s %s 已從投資組合移除", jo.get("c"), jo.get("n")), Toast.LENGTH_SHORT).show();

                            bgclient_reload(null);

                        } else if (item.getString("cmd").equals("chart")) {

                            // The chart code and name are stored on app as well as passed in the
                            // intent extras.
                            app.chartcode = jo.getString("c");
                            app.chartcpname = jo.getString("n");
                            Bundle bundle = new Bundle();
                            bundle.putString("code", app.chartcode);
                            bundle.putString("cname", app.chartcpname);
                            Intent intent = new Intent(getApplicationContext(), rootvc.class);
                            intent.putExtras(bundle);
                            startActivity(intent);

                        } else if (item.getString("cmd").equals("focus")) {
                            // Sets the focus code, refilters to that code, then hides the segment
                            // bar and shows the button that ends focus.
                            currentFocus = jo.getString("c");
                            bgclient_reload(null);
                            llseg.setVisibility(View.GONE);
                            btnendfocus.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builderSingle.create().show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the app-wide reference set in onCreate so it is no longer used after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        app.bgvc = null;
        super.onDestroy();

    }

    /**
     * Refreshes login state, checking a live Facebook token first and then the last Google
     * account. The Facebook profile arrives through an asynchronous Graph request, so islogin,
     * chatUserName and chatUserEmail change only in its callback. Until then islogin stays false,
     * as set at the start. With neither login the chat identity falls back to the guest name and
     * an empty email.
     */
    void doLoginButton() {


        try {


            islogin = false;
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();


            if (isLoggedIn) {

                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(org.json.JSONObject object, GraphResponse response) {

                                btnlogin.setText(object.optString("name") + "\n登出");
                                chatUserName = object.optString("name");

                                if (object.has("email")) {
                                    chatUserEmail = object.optString("email");
                                }

                                islogin = true;

                                ((ViewGroup.MarginLayoutParams) btnlogin.getLayoutParams()).setMargins(0, 0, app.dpToPx(5), 0);
                                btnlogin.requestLayout();

                            }
                        });
                Bundle parameters = new Bundle();
                // Asks for the email field explicitly; the callback sets chatUserEmail only when
                // the reply contains one.
                parameters.putString("fields", "id,name,link,email");
                request.setParameters(parameters);
                request.executeAsync();

            } else {

                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                if (account != null) {

                    btnlogin.setText(account.getDisplayName() + "\n登出");
                    chatUserName = account.getDisplayName();
                    if (account.getEmail() != null) {
                        chatUserEmail = account.getEmail();
                    }

                    islogin = true;


                    ((ViewGroup.MarginLayoutParams) btnlogin.getLayoutParams()).setMargins(0, 0, app.dpToPx(5), 0);


                } else {

                    if (btnlogin.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) btnlogin.getLayoutParams()).setMargins(0, app.dpToPx(5), app.dpToPx(5), app.dpToPx(5));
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
     * Sets up the screen. The order matters: adapters and app.bgvc are set before the first
     * btnseg_click, and diaBox and fpath are set before the saved mode is restored, because
     * history mode calls getreport, which needs fpath. Listeners for keyboard height, ad
     * visibility, "$" lookup and pull-to-refresh follow. The popup is created last and is not
     * focusable, so txtmsg keeps the keyboard while it shows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the base class sees it during its own setup.
        isThisShowAD = true;
        super.onCreate(savedInstanceState);

        try {


            setContentView(R.layout.bgvc);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            dfhm.applyPattern("HH:mm"); //chat show

            tblview = findViewById(R.id.tblview);
            tblchat = findViewById(R.id.tblchat);
            swiperefresh = findViewById(R.id.swiperefresh);
            lltrend = findViewById(R.id.lltrend);




            llmain = findViewById(R.id.mainLayout);
            llempty = findViewById(R.id.llempty);
            llemptychat = findViewById(R.id.llemptychat);
            llseg = findViewById(R.id.llseg);
            llsegmode = findViewById(R.id.llsegmode);

            lltab = findViewById(R.id.lltab);
            lltab0 = findViewById(R.id.lltab0);
            lltab1 = findViewById(R.id.lltab1);


            txtnodata = llempty.findViewById(R.id.txtnodata);
            // Both empty views use the same child id, so each is found within its own container.
            txtnochat = llemptychat.findViewById(R.id.txtnodata);
            txtnochat.setText("尚未連線");
            txtmsg = findViewById(R.id.txtmsg);
            txtdate = findViewById(R.id.txtdate);
            btnall = findViewById(R.id.btnall);
            btnmode0 = findViewById(R.id.btnmode0);
            btnmode1 = findViewById(R.id.btnmode1);

            btnlogin = findViewById(R.id.btnlogin);
            btnleft = findViewById(R.id.btnleft);
            btnright = findViewById(R.id.btnright);
            btnsend = findViewById(R.id.btnsend);
            btnendfocus = findViewById(R.id.btnendfocus);






            bgtrendvc = new bgtrendVC();
            bgtrendvc.pvc = this;
            bgtrendvc.init();
            lltrend.addView(bgtrendvc.llmain);



            tblview.setOnItemClickListener(this);

            adapter = new vcAdapter();
            chatadapter = new chatAdapter();
            codeadapter = new codeAdapter();  //升起鍵盤聯想

            tblview.setAdapter(adapter);
            tblchat.setAdapter(chatadapter);
            registerForContextMenu(tblchat);

            app.bgvc = this;

            // Selects the btnall segment as the starting filter and draws the list once.
            btnseg_click(btnall);


            diaBox = dateDialogBox();
            fpath = ApplicationBanner.getAppContext().getFilesDir();
            File externalDir = getApplicationContext().getExternalFilesDir(null);
            if (externalDir != null) {
                fpath = externalDir;
            }

            // 0 means no day has been saved yet by loadjson, so the date field starts empty.
            long cachebgdate = app.appnd.getLong("bgvc_bgdate", 0);
            if(cachebgdate!=0){
                Date bgdate = new Date(cachebgdate);
                txtdate.setText(app.dfymd3.format(bgdate));
            }else{
                txtdate.setText("");
            }

            int defaultSegMode = app.appnd.getInt("bgvc_segmode", 0);
            if(defaultSegMode == 0 ){
                btnsegmode_click(btnmode0);
            }else{
                btnsegmode_click(btnmode1);
            }


            // Estimates the keyboard height as root view height minus the visible frame bottom.
            // For a 2000 px screen with r.bottom at 1100 it gets 900, above the 15 percent
            // threshold of 300, so the chat list jumps to its newest message.
            llmain.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            llmain.getWindowVisibleDisplayFrame(r);
                            int screenHeight = llmain.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device bottombuttons.
                            // Calculate the difference.
                            int kbHeight = screenHeight - r.bottom;

                            if (kbHeight == lastkbHeight) return;
                            lastkbHeight = kbHeight;

                            if (kbHeight > screenHeight * 0.15) {
                                // keyboard probably just became visible
                                Log.wtf("tblchat1", "setSelection");
                                tblchat.setSelection(app.arrbgvcchat.length() - 1);
                            }
                        }
                    }
            );


            // Hides the ad area while the message box has focus and shows it again on focus loss.
            txtmsg.setOnFocusChangeListener(new View.OnFocusChangeListener() { //升起鍵盤聯想ad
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


            // Tracks the "$" lookup span. Typing a single "$" with no lookup active sets pos1, and
            // later single-character inserts move pos2 to just past the insert. Deleting across
            // pos1 ends the lookup and closes the popup; other deletions move pos2 to the deletion
            // start. For "$23" typed at the start, pos1 is 0 and pos2 becomes 3, giving the term
            // "23".
            txtmsg.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (before > count) { //刪除

                            if (pos1 >= 0) {
                                if (pos1 >= start && pos1 <= start + before) {

                                    pos1 = -1;
                                    pos2 = -1;
                                    popupWindow.dismiss();
                                } else {
                                    pos2 = start;
                                }

                            }

                        } else if (before == 0 && count == 1) { //增加
                            if (pos1 < 0) {
                                if (txtmsg.getText().toString().substring(start, start + 1).equals("$")) {
                                    pos1 = start;
                                }
                            } else {
                                pos2 = start + count;
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {

                        // Queries only while a lookup is active and the term between "$" and pos2
                        // is non-empty. It matches codes starting with the term or names
                        // containing it; single quotes are doubled for the SQL literal.
                        if (pos1 >= 0 && pos2 >= 0) {

                            String str = txtmsg.getText().toString().substring(pos1 + 1, pos2);
                            if (str.length() == 0) return;

                            String safestr = str.replace("'", "''");
                            String strsql = String.format("select code,cpname,category from symbol where code like '%s%%' or cpname like '%%%s%%'", safestr, safestr);

                            if (mizsql.checkDataBase() == false) return;
                            mizsql.openDataBase();
                            arrcode = new JSONArray();
                            Cursor c = mizsql.query(strsql);
                            if (c.getCount() <= 0) {

                            } else {
                                c.moveToFirst();
                                try {
                                    while (!c.isAfterLast()) {
                                        JSONObject co = new JSONObject();
                                        co.put("code", c.getString(0));
                                        co.put("cname", c.getString(1));
                                        co.put("category", c.getString(2));
                                        arrcode.put(co);
                                        c.moveToNext();
                                    }

                                    Rect r = new Rect();
                                    txtmsg.getGlobalVisibleRect(r);

                                    // Each match gets 50 dp of height plus 10 dp padding, so 3
                                    // matches give 160 dp. If the content is taller than the space
                                    // above txtmsg (r.top), the popup height becomes r.top
                                    // instead.
                                    int contentHeight = arrcode.length() * app.dpToPx(50);
                                    if (contentHeight > r.top) {
                                        popupWindow.setHeight(r.top);
                                    } else {
                                        popupWindow.setHeight(contentHeight + app.dpToPx(10));
                                    }


                                    codeadapter.notifyDataSetChanged();

                                    if (popupWindow.isShowing()) {
                                        // The negative y offset of the field height plus the popup
                                        // height places the popup just above txtmsg instead of
                                        // below it.
                                        popupWindow.update(txtmsg, 0, -txtmsg.getHeight() - popupWindow.getHeight(), popupWindow.getWidth(), popupWindow.getHeight());
                                    } else {
                                        popupWindow.showAsDropDown(txtmsg, 0, -txtmsg.getHeight() - popupWindow.getHeight());
                                    }

                                } catch (Exception e) {
                                    Log.wtf(e.getLocalizedMessage(), e.getMessage());
                                }

                            }

                            c.close();
                            mizsql.close();

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // Pulling down asks for messages older than the first one held, or for the latest
            // messages when none are held yet.
            swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {

                        if (app.arrbgvcchat.length() > 0) {

                            JSONObject jo = app.arrbgvcchat.getJSONObject(0);
                            getOlderChat(jo.getLong("ts"));

                        } else {
                            getLatestChat();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // With fewer than 50 cached messages the latest ones are requested; otherwise the
            // cached list is shown scrolled to the end.
            if (app.arrbgvcchat.length() < 50) {
                getLatestChat();
            } else {
                tblchat.setSelection(app.arrbgvcchat.length() - 1);
            }


            // inflate the layout of the popup window
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            llpop = (LinearLayout)inflater.inflate(R.layout.popupcode, null);

            tblcode = llpop.findViewById(R.id.tblcode); //升起鍵盤聯想清單
            tblcode.setAdapter(codeadapter);

            // Replaces the typed term after "$" with the chosen company name and appends a
            // zero-width space. That marker lets chatAdapter find the end of the name and make
            // "$name" a link. The lookup state is reset and the cursor goes to the end.
            tblcode.setOnItemClickListener(new AdapterView.OnItemClickListener() { //清單連結
                @Override
                public void onItemClick(AdapterView<?> parent, View mview, int position, long id) {
                    try {
                        JSONObject jo = arrcode.getJSONObject(position);

                        String str = txtmsg.getText().toString();
                        String oldmsg = str.substring(pos1 + 1, pos2);
                        if (oldmsg.length() == 0) return;
                        str = str.substring(0, pos1 + 1) + jo.getString("cname") + str.substring(pos2);
                        pos1 = -1;
                        pos2 = -1;
                        str = str + "\u200B";
                        txtmsg.setText(str);
                        txtmsg.setSelection(txtmsg.getText().length());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupWindow.dismiss();
                }
            });


            popupWindow = new PopupWindow(llpop, ViewGroup.LayoutParams.WRAP_CONTENT, app.dpToPx(250), false);
            popupWindow.setOutsideTouchable(true);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Asks app.bgc for chat messages older than ts, which is the first message's timestamp when
     * called from the swipe listener.
     */
    void getOlderChat(long ts) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("type", "olderchat");
            jo.put("ts", ts);
            app.bgc.sendMsg(jo, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks app.bgc for the newest chat messages; used when nothing is cached or fewer than 50
     * messages are held.
     */
    void getLatestChat() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("type", "latestchat");
            app.bgc.sendMsg(jo, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a toast when a hardware keyboard is attached or removed.
     */
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
        }
        if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On each touch-down with an EditText focused, a touch outside that field, the send button and
     * the chat list clears focus and hides the keyboard. Taps on the send button and the list keep
     * it open, so a message can be sent without the keyboard closing first. With no EditText
     * focused, any open symbol popup is dismissed. The event is always passed on to the normal
     * dispatch.
     */
    public boolean dispatchTouchEvent(MotionEvent event) //升起鍵盤聯想
    {

        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {

                    Rect outRect = new Rect();

                    v.getGlobalVisibleRect(outRect);

                    Rect btnsendrect = new Rect();
                    Rect tblchatrect = new Rect();
                    btnsend.getGlobalVisibleRect(btnsendrect);
                    tblchat.getGlobalVisibleRect(tblchatrect);

                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()) &&
                            !btnsendrect.contains((int) event.getRawX(), (int) event.getRawY()) &&
                            !tblchatrect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        v.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            }
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;

    }

    /**
     * Refreshes the login button on every resume, which picks up a sign-in finished on the sign-in
     * screen.
     */
    @Override
    public void onResume() {
        if (isFirstLoad == true) {

        }
        super.onResume();

        doLoginButton();

    }

    /**
     * Binds arrsource to the record list. getCount also switches between the list and the empty
     * view. When it is empty, the empty view shows app.reason_dontbg if there is one, else a wait
     * message.
     */
    public class vcAdapter extends BaseAdapter {
        public bgvc pvc;

        @Override
        public int getCount() {

            if (arrsource.length() == 0) {

                try {
                    String txtreason = app.reason_dontbg();
                    if (txtreason.length() > 0) {
                        txtnodata.setText(txtreason);
                    } else {
                        txtnodata.setText("尚無盤中大單進出資料\n請稍候");
                    }
                } catch (Exception e) {
                    Log.wtf(e.getLocalizedMessage(), "");
                }


                tblview.setVisibility(View.GONE);
                llempty.setVisibility(View.VISIBLE);
                return 0;
            }

            tblview.setVisibility(View.VISIBLE);
            llempty.setVisibility(View.GONE);
            return arrsource.length();
        }

        @Override
        public Object getItem(int position) {
            try {

                JSONObject jo = arrsource.getJSONObject(position);
                return jo;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater li = (LayoutInflater) bgvc.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.bgcell, null);
            }

            try {
                TextView txtc = view.findViewById(R.id.txtc);
                txtc.setTextColor(Color.rgb(64, 64, 64));
                TextView txtn = view.findViewById(R.id.txtn);
                txtn.setTextColor(Color.rgb(64, 64, 64));
                TextView txtprice = view.findViewById(R.id.txtprice);
                TextView txtdiff = view.findViewById(R.id.txtdiff);
                TextView txttv = view.findViewById(R.id.txttv);
                TextView txt11 = view.findViewById(R.id.txttime);

                JSONObject jo = arrsource.getJSONObject(position);
                txtc.setText(jo.getString("c"));
                txtn.setText(jo.getString("n"));
                txtprice.setText(jo.getString("z"));
                txtdiff.setText(jo.getString("diff"));
                txttv.setText(jo.getString("tv"));
                // The time cell first shows tv and is replaced by the HH:mm:ss of tlong when that
                // key exists.
                txt11.setText(jo.getString("tv"));

                if (jo.has("tlong")) {

                    long h = jo.getLong("tlong");
                    txt11.setText(dfhms.format(new Date(h)));

                }

                // A positive diff colours price and change red; zero or negative colours them
                // green.
                if (jo.getDouble("diff") > 0) {
                    txtprice.setTextColor(red);
                    txtdiff.setTextColor(red);
                } else {
                    txtprice.setTextColor(green);
                    txtdiff.setTextColor(green);
                }

                // cg2 of 1 draws the volume bold red; any other value draws it plain green.
                if (jo.getInt("cg2") == 1) {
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
     * Binds app.arrbgvcchat to the chat list; getCount also swaps between the list and the "not
     * connected" empty view.
     */
    public class chatAdapter extends BaseAdapter {
        public bgvc pvc;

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
        public Object getItem(int position) {
            try {

                JSONObject jo = app.arrbgvcchat.getJSONObject(position);
                return jo;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater li = (LayoutInflater) bgvc.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.chatcell, null);
            }

            try {
                LinearLayout ll = view.findViewById(R.id.ll);
                TextView txtname = view.findViewById(R.id.lblusername);
                TextView txtts0 = view.findViewById(R.id.lbltimel);
                TextView txtts1 = view.findViewById(R.id.lbltimer);
                TextView txtmsg = view.findViewById(R.id.lblmsg);

                JSONObject jo = app.arrbgvcchat.getJSONObject(position);
                // The user's own messages, matched by getuid, sit at the end in orange with the
                // time on the left and no name; others sit at the start in blue with the name and
                // the time on the right. The fixed summary uid then overrides the bubble with
                // gray.
                if (jo.getString("uid").equals(getuid())) {
                    txtname.setVisibility(View.GONE);
                    txtts0.setVisibility(View.VISIBLE);
                    txtts1.setVisibility(View.GONE);
                    ll.setGravity(Gravity.END);
                    txtmsg.setTextColor(Color.WHITE);
                    txtmsg.setBackgroundResource(R.drawable.rounded_rectangle_orange);
                    txtmsg.setLinkTextColor(Color.parseColor("#EEEEEE"));
                } else {
                    txtname.setVisibility(View.VISIBLE);
                    txtts0.setVisibility(View.GONE);
                    txtts1.setVisibility(View.VISIBLE);
                    ll.setGravity(Gravity.START);
                    txtmsg.setTextColor(Color.WHITE);
                    txtmsg.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                    txtmsg.setLinkTextColor(Color.parseColor("#EEEEEE"));
                }

                if (jo.getString("uid").equals("ralleZa")) {
                    txtmsg.setBackgroundResource(R.drawable.rounded_rectangle_gray);
                    txtmsg.setTextColor(Color.rgb(90, 90, 90));
                    txtmsg.setLinkTextColor(Color.parseColor("#6666cc"));
                }

                long ts = jo.getLong("ts");


                Date d = new Date(ts);
                String strts = dfhm.format(d);
                // Consecutive messages from one uid show the name only on the first. The time
                // shows only when the next message is from another uid or falls in a different
                // HH:mm minute.
                if (position - 1 >= 0) {
                    JSONObject jof = app.arrbgvcchat.getJSONObject(position - 1);
                    if (jof.getString("uid").equals(jo.getString("uid"))) {
                        txtname.setVisibility(View.GONE);
                    }
                }

                if (position + 1 < app.arrbgvcchat.length()) {
                    JSONObject jol = app.arrbgvcchat.getJSONObject(position + 1);
                    if (jol.getString("uid").equals(jo.getString("uid"))) {
                        if (dfhm.format(new Date(jo.getLong("ts"))).equals(dfhm.format(new Date(jol.getLong("ts"))))) {
                            txtts0.setVisibility(View.GONE);
                            txtts1.setVisibility(View.GONE);
                        }
                    }
                }

                txtname.setText(jo.getString("name"));
                txtts0.setText(strts);
                txtts1.setText(strts);

                boolean isHide = false;
                // A hidden message (hide == 1) keeps its bubble but loses its name and shows a
                // placeholder text.
                if (jo.has("hide")) {
                    isHide = jo.getInt("hide") == 1;
                }

                String str = jo.getString("msg");

                if (isHide) {
                    txtname.setText("");
                    str = "此則發言已被隱藏";
                }

                final SpannableStringBuilder sb = new SpannableStringBuilder(str);

                int k;
                int j = 0;
                // Finds each "$" and the next zero-width space after it and spans that range with
                // a link. A "$" with no later marker stays plain text. The search restarts one
                // character after each "$".
                while (true) {
                    k = str.indexOf("$", j);
                    if (k < 0) break;

                    int k1 = str.indexOf("\u200B", k);
                    if (k1 >= 0) {
                        final String cpname = str.substring(k + 1, k1);

                        // tapping "$name" opens the chart of that stock
                        final ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {

                                // The tap looks up the symbol by exact company name and opens the
                                // chart for the first match; no match does nothing.
                                if (mizsql.checkDataBase() == false) return;

                                try {
                                    mizsql.openDataBase();
                                    String sql = String.format("select code,cpname,category from symbol where cpname='%s'", cpname.replace("'", "''"));
                                    ArrayList<Bundle> rs;
                                    rs = mizsql.querybundle(sql);
                                    if (rs.size() > 0) {
                                        Bundle b = rs.get(0);
                                        app.chartcode = b.getString("code");
                                        app.chartcpname = b.getString("cpname");

                                        Bundle bundle = new Bundle();
                                        bundle.putString("code", app.chartcode);
                                        bundle.putString("cname", app.chartcpname);
                                        Intent intent = new Intent(getApplicationContext(), rootvc.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        };

                        // span covers "$" through the zero-width space
                        sb.setSpan(clickableSpan, k, k1 + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }

                    j = k + 1;
                }

                // LinkMovementMethod is needed for the clickable spans to receive taps.
                txtmsg.setMovementMethod(LinkMovementMethod.getInstance());
                txtmsg.setText(sb);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Feeds arrcode to the "$" lookup popup, one "code name" row per match.
     */
    public class codeAdapter extends BaseAdapter {

        public bgvc pvc;

        @Override
        public int getCount() {

            return arrcode.length();
        }

        @Override
        public Object getItem(int i) {
            try {
                JSONObject jo = arrcode.getJSONObject(i);
                return jo;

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
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if (view == null) {
                LayoutInflater li = (LayoutInflater) bgvc.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(android.R.layout.simple_list_item_1, null);
            }

            try {

                JSONObject jo = arrcode.getJSONObject(position);
                TextView txt1 = view.findViewById(android.R.id.text1);
                txt1.setText(String.format("%s %s", jo.getString("code"), jo.getString("cname")));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Downloads the live record feed from the apphost set in app.mdkey, or the default server,
     * with a 3 s connect and 10 s read timeout. Each line of the reply is decrypted into JSON
     * whose "arr" holds records. New records are placed before the existing app.arrbgvcdata, and
     * the list is redrawn on the UI thread.
     */
    private class getDynamicTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                String serverPath = null;
                if (app.mdkey != null) {
                    serverPath = app.getndstr(app.mdkey, "apphost", null);
                }

                if (serverPath == null) serverPath = "http://stockserver.example";
                String str = String.format("%s/twstock/dailybg/dynamic.txt", serverPath);

                StringBuilder result = new StringBuilder();
                URL url = new URL(str);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(3000);
                urlConnection.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line + "\n");
                }
                reader.close();
                urlConnection.disconnect();

                String[] strs = result.toString().split("\n");
                if (strs.length > 0) {

                    // A reply that reads without error marks the feed as fetched, so
                    // btnsegmode_click will not fetch it again.
                    app.bgc.isGotDynamic = true;

                    // maxTime is the tlong of the first existing record, or 0 when there are none.
                    // With 0, every record that has tlong is taken.
                    long maxTime = 0;
                    if (app.arrbgvcdata.length() > 0) {
                        JSONObject josrc = app.arrbgvcdata.getJSONObject(0);
                        maxTime = josrc.getLong("tlong");
                    }

                    JSONArray arr = new JSONArray();
                    for (int i = 0; i < strs.length; i++) {

                        str = app.decrypt(strs[i]);
                        JSONObject jo = new JSONObject(str);
                        JSONArray arrnew = jo.getJSONArray("arr");

                        for (int j = 0; j < arrnew.length(); j++) {
                            JSONObject jojs = arrnew.getJSONObject(j);
                            if (jojs.has("tlong") == false) continue;
                            // With a nonzero maxTime, a record whose tlong equals it is added only
                            // if no existing record has the same code c and tlong. One with a
                            // larger tlong is not added, and one with a smaller tlong is added.
                            if (jojs.getLong("tlong") >= maxTime && maxTime != 0) {
                                if (jojs.getLong("tlong") == maxTime) {
                                    boolean isfound = false;
                                    for (int k = 0; k < app.arrbgvcdata.length(); k++) {
                                        JSONObject josrc = app.arrbgvcdata.getJSONObject(k);
                                        if (josrc.getString("c").equals(jojs.getString("c")) && josrc.getString("tlong").equals(jojs.getString("tlong"))) {
                                            //重複
                                            isfound = true;
                                            break;
                                        }
                                    }
                                    if (isfound == false) {
                                        arr.put(jojs);
                                    }
                                }
                            } else {
                                arr.put(jojs);
                            }

                        }
                    }
                    for (int j = 0; j < app.arrbgvcdata.length(); j++) {
                        JSONObject josrc = app.arrbgvcdata.getJSONObject(j);
                        arr.put(josrc);
                    }

                    // The merged list replaces app.arrbgvcdata as a new array rebuilt from its
                    // JSON text.
                    app.arrbgvcdata = new JSONArray(arr.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bgclient_reload(null);
                        }
                    });

                }

            } catch (Exception e) {
                Log.wtf("", e.getLocalizedMessage());
            }
            return null;
        }


    }

}

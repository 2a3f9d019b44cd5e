/*
 * Drives a stock-screening list screen: it downloads a dated report archive, unpacks it, parses
 * the JSON inside and shows the report's entries in a list for the chosen date and interval. Every
 * load goes through getreport, which reads a cached file if one exists and otherwise downloads the
 * archive; the download callback unzips it and hands the text to loadjson. loadjson picks the
 * array for the current interval, saves the date and interval, builds a second list pruned to the
 * user's favourites, and refreshes vcAdapter. A switch chooses which list is shown. Entries
 * carrying a lock key stay hidden until a rewarded ad or a flag on app records an unlock time for
 * that key in dlock.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class chooseFG extends templatefg
        implements AdapterView.OnItemClickListener, View.OnClickListener, RewardedVideoAdListener, Imizurlconnection {

    /**
     * Set in onItemClick when a locked row is tapped, and read in onRewarded to record which lock
     * the reward unlocks.
     */
    String currentUnlockID, currentUnlockName;
    /**
     * Formats dates as keys for app.mdholiday, which uses slashes, unlike the dashed report dates
     * held in sdf.
     */
    private SimpleDateFormat dfholiday = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * arrsource is the unfiltered list for the current interval and arrfilter is its
     * favourites-only copy; getCount points arrdata at one of them, and getItem, getView and
     * onItemClick then read arrdata.
     */
    JSONArray arrdata, arrfilter, arrsource;
    /**
     * Folder checked for cached report files; onCreateView prefers external app storage and falls
     * back to internal files.
     */
    File fpath;
    AlertDialog diaBox;
    /**
     * Date of the report last loaded, passed on to the detail screens.
     */
    String lastseldate;
    private EditText txtinterval, txtdate;
    private ImageButton btnleft, btnright;
    /**
     * conngetreport carries user-requested loads (tag 0) and connredownload carries background
     * refreshes of a cached report (tag 6); each is cancelled before it is replaced.
     */
    mizurlconnection conngetreport, connredownload;
    private AlertDialog dateDialog;
    private CalendarView cal;
    Switch swfilter;
    /**
     * Report date format; it is used both for the date box text and for archive names such as
     * report-2020-01-02.zip.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    Dialog dginterval;
    private vcAdapter adapter;
    ListView tblview;
    TextView txtempty;
    /**
     * djson is the parsed current report; dlock maps each lock key to the unlock time in epoch
     * seconds and is saved under "unlock".
     */
    JSONObject djson, dlock;
    Context context;
    //------------push-------------

    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    static final String TAG = "GCM";
    public static final String EXTRA_MESSAGE = "message";
    static final String ISTOKENUPLOAD = "istokenupload";

    /**
     * Row model for the extra-functions dialog: a label plus a drawable resource drawn to the left
     * of it.
     */
    public static class Item {
        public final String text;
        public final int icon;

        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Sends each click to its handler by view id. Any view tagged "intervalkb" also goes to
     * btn_click, whatever its id, so the buttons of the interval keyboard need no ids of their own
     * here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnmore:
                share_click(v);
                break;
            case R.id.swfilter:
                filter_click(v);
                break;
            case R.id.txtdate:
                txtdate_click(v);
                break;
            case R.id.txtinterval:
                txtinterval_click(v);
                break;
            case R.id.btnright:
                btnright_click(v);
                break;
            case R.id.btnleft:
                btnleft_click(v);
                break;
        }
        if (v.getTag() != null && v.getTag().equals("intervalkb")) {
            btn_click(v);
        }
    }

    /**
     * Saves the favourites-switch state both on app and in preferences, then refreshes the list;
     * getCount reads the switch again and swaps arrdata between arrfilter and arrsource.
     */
    public void filter_click(View v) {
        try {
            Switch sv = (Switch) v;
            app.isfavfilter = sv.isChecked();
            app.appndeditor.putBoolean("is_choosevc_favfilter", sv.isChecked());
            app.appndeditor.apply();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps to the nearest earlier non-holiday day. It refuses dates more than 100 days back and
     * shows a "no more data" toast instead.
     */
    public void btnleft_click(View v) {
        try {
            Date dsel = sdf.parse(txtdate.getText().toString());
            int j = 1;
            // skip backwards over holidays
            while (app.mdholiday.has(dfholiday.format(dsel.getTime() - (j++) * 24 * 1000 * 3600))) {

            }
            // A date that fails to parse throws, and the catch shows the parser's message as a
            // toast.
            Date dleft = new Date(dsel.getTime() - (j - 1) * 24 * 1000 * 3600);
            Calendar ca_left = Calendar.getInstance();
            ca_left.add(Calendar.DATE, -100);
            if (dleft.getTime() < ca_left.getTimeInMillis()) {
                Toast.makeText(getContext(), "已無更多資料", Toast.LENGTH_SHORT).show();
                return;
            }
            String sdate = sdf.format(dleft);
            getreport(sdate);

        } catch (Exception e) {
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of btnleft_click, stepping forward over holidays; it refuses any date later than the
     * current moment.
     */
    public void btnright_click(View v) {
        try {
            Date dsel = sdf.parse(txtdate.getText().toString());
            int j = 1;
            // skip forwards over holidays
            while (app.mdholiday.has(dfholiday.format(dsel.getTime() + (j++) * 24 * 1000 * 3600))) {

            }
            // Uses the same j-1 offset as the backward step, so the target is the first
            // non-holiday day after the shown date.
            Date dright = new Date(dsel.getTime() + (j - 1) * 24 * 1000 * 3600);
            if (dright.getTime() > new Date().getTime()) {
                Toast.makeText(getContext(), "已無更多資料", Toast.LENGTH_SHORT).show();
                return;
            }
            String sdate = sdf.format(dright);
            getreport(sdate);

        } catch (Exception e) {
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a three-item dialog: open the social page, share install links, or exit. Choosing exit
     * matches no branch, so the dialog just closes.
     */
    public void share_click(View v) {
        final Item[] moreitems = new Item[]{
                new Item("臉書專頁", R.drawable.ic_fbicon),
                new Item("分享安裝連結", R.drawable.ic_share),
                new Item("離開", R.drawable.ic_exit_to_app)
        };
        ArrayAdapter adapter = new ArrayAdapter<Item>(
                getContext(),
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                moreitems) {
            // Reuses the stock select-dialog row and adds each item's icon to the left of its
            // text.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setCompoundDrawablesWithIntrinsicBounds(moreitems[position].icon, 0, 0, 0);
                // Converts 5dp to pixels with rounding, e.g. density 2.0 gives 10.5, which
                // truncates to 10 px.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle("其他功能")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            try {
                                // Tries the page's app URI first; if no app handles it,
                                // startActivity throws and the catch opens the web URL instead.
                                Intent fbintent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                                startActivity(fbintent);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage")));
                            }
                        } else if (which == 1) {
                            try {
                                String shareBody = "Android安裝連結\nhttps://play.google.com/store/apps/details?id=com.ralleZa.twstock\n\niOS安裝連結\nhttps://itunes.apple.com/us/app/tai-gu-ji-shu-fen-xi+xuan/id582881720?ls=1&mt=8";
                                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                // Lists every activity that accepts plain-text ACTION_SEND, then
                                // keeps only those whose activity class name contains one of the
                                // listed substrings.
                                List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
                                if (!resInfos.isEmpty()) {
                                    System.out.println("Have package");
                                    for (ResolveInfo resInfo : resInfos) {
                                        String activityName = resInfo.activityInfo.name;
                                        String packageName = resInfo.activityInfo.packageName;
                                        if (activityName.contains("twitter") || activityName.contains("facebook.composer") || activityName.contains("jp.naver.line") || activityName.contains("email") || activityName.contains("messaging") || activityName.contains("mms") || activityName.contains("talk") || activityName.contains("com.google.android.gm") || activityName.contains("messenger")) {
                                            Intent intent = new Intent();
                                            intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                            // Each kept target gets an explicit component so the
                                            // chooser launches that exact activity with the share
                                            // text.
                                            intent.setPackage(packageName);
                                            targetedShareIntents.add(intent);
                                        }
                                    }
                                    // The first targeted intent becomes the chooser's main intent
                                    // and the rest go in EXTRA_INITIAL_INTENTS; if nothing
                                    // matched, no chooser appears.
                                    if (!targetedShareIntents.isEmpty()) {
                                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "選擇要分享的應用程式");
                                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                                        startActivity(chooserIntent);
                                    } else {
                                        System.out.println("Do not Have Intent");
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                })
                .show();
    }


    /**
     * Handles the interval keyboard. Any button other than the close label becomes the new
     * interval and reloads the shown date, so loadjson picks the matching array; the dialog closes
     * in every case.
     */
    public void btn_click(View v) {
        String intervalset = ((Button) v).getText().toString();
        if (!intervalset.equals(getString(R.string.interval_close))) {
            txtinterval.setText(intervalset);
            getreport(txtdate.getText().toString());
        }
        dginterval.dismiss();
    }

    public void txtinterval_click(View v) {
        dginterval.show();
    }

    public void fav_click(View v) {
        try {
            Intent intent = new Intent(getApp(), fav2vc.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Same app-URI-then-web fallback as the first share option, here for a profile URI.
     */
    public void fb_click(View v) {
        try {
            Intent fbintent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
            startActivity(fbintent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage")));
        }
    }

    /**
     * Only user-started loads (tag 0) show the "not open or not ready" toast; background fetches
     * with tags 5 and 6 fail silently.
     */
    @Override
    public void mizUrlConnectionDidFailWithError(Exception e, mizurlconnection con) {
        if (con.tag == 0) {
            Toast.makeText(getApp(), "Oops!該日未開盤或資料未備妥\n請稍候再試", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unpacks the downloaded archive with its password into the archive's own folder, deletes the
     * archive and passes the extracted text to loadjson under the connection's tag.
     */
    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File file, mizurlconnection con) {
        String jstrfile = "";
        try {
            Boolean replace = false;
            ZipFile zipFile = new ZipFile(file);
            zipFile.setPassword("ZIP_PASSWORD");
            List fileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                String extractFileName = fileHeader.getFileName();
                // Keeps only the base name, so every entry lands directly in the archive's folder
                // whatever path it has inside the zip.
                extractFileName = new File(extractFileName).getName();
                jstrfile = file.getParent() + "/" + extractFileName;
                // An existing file of the same name is deleted before extraction, and replace is
                // set so that loadjson treats the data as not new.
                if (new File(jstrfile).exists()) {
                    new File(jstrfile).delete();
                    replace = true;
                }
                zipFile.extractFile(fileHeader, file.getParent(), null, extractFileName);
            }
            file.delete();
            // jstrfile holds the path of the last entry extracted, so only that entry is loaded.
            // isnew is true only when no extracted file already existed.
            loadjson(app.file2str(jstrfile), con.tag, !replace);

        } catch (ZipException e) {
            e.printStackTrace();
            Toast.makeText(getApp(), "Oops! 請稍候再試", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Background check for a newer report. The task is kept on app, so a previous check still
     * running is cancelled first. Tag 5 tells loadjson not to replace a date already on screen.
     */
    void getlatest() {
        if (app.choosereporttask != null) {
            app.choosereporttask.cancel(true);
        }
        String url = "http://reports.example/twstock/report/latest.zip";
        app.choosereporttask = new mizurlconnection(this, app, url);
        app.choosereporttask.tag = 5;
        app.choosereporttask.conntype = mizurlconnection.connectiontype.FILE;
        app.choosereporttask.execute();
    }

    /**
     * Opens the date dialog with the calendar set to the shown date, or to today when the box is
     * empty; an unparseable date leaves the calendar where it was.
     */
    public void txtdate_click(View v) {
        diaBox.show();
        if (txtdate.length() == 0) {
            cal.setDate(Calendar.getInstance().getTimeInMillis());
        } else {
            try {
                Date ds = sdf.parse(txtdate.getText().toString());
                cal.setDate(ds.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }


    // -----------------------push------------------
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    uploadToken taskuploadtoken;
    String regid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before super.onCreateView so that the base class sees it during its own setup.
        this.isThisShowAD = true;
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            llRoot = (LinearLayout) inflater.inflate(R.layout.choosevc, container, false);
            loopViews(llRoot);
            // Keeps the screen on while this view is shown.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            txtinterval = ((EditText) findViewById(R.id.txtinterval));
            LinearLayout llintervalkb = ((LinearLayout) findViewById(R.id.mainLayout));
            // The interval keyboard is inflated separately and later becomes the content of
            // dginterval; loopViews is run on it as on the main layout.
            View vintervalkb = inflater.inflate(R.layout.intervalkb, llintervalkb, false);
            loopViews((ViewGroup) vintervalkb);
            btnleft = ((ImageButton) findViewById(R.id.btnleft));
            btnright = ((ImageButton) findViewById(R.id.btnright));
            swfilter = (Switch) findViewById(R.id.swfilter);
            swfilter.setChecked(app.appnd.getBoolean("is_choosevc_favfilter", false));
            // Hides the 5m, 10m and 30m buttons, so those intervals cannot be picked on this
            // screen.
            Button btn5m = ((Button) vintervalkb.findViewById(R.id.btn5m));
            btn5m.setVisibility(View.GONE);
            Button btn10m = ((Button) vintervalkb.findViewById(R.id.btn10m));
            btn10m.setVisibility(View.GONE);
            Button btn30m = ((Button) vintervalkb.findViewById(R.id.btn30m));
            btn30m.setVisibility(View.GONE);
            dginterval = new Dialog(getContext(), R.style.CustomAlertDialog);
            dginterval.setContentView(vintervalkb);
            // Copies the dialog's window attributes and widens it to full width so the keyboard
            // spans the screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dginterval.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dginterval.getWindow().setAttributes(lp);

            tblview = (ListView) findViewById(R.id.tblview);
            tblview.setOnItemClickListener(this);
            txtempty = (TextView) findViewById(R.id.txtempty);
            LinearLayout.LayoutParams lpempty = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            txtempty.setLayoutParams(lpempty);
            // txtempty is shown automatically whenever the adapter reports zero rows.
            tblview.setEmptyView(txtempty);
            fpath = ApplicationBanner.getAppContext().getFilesDir();
            File extFile = getApp().getExternalFilesDir(null);
            if (extFile != null) {
                fpath = extFile;
            }
            txtdate = (EditText) findViewById(R.id.txtdate);
            // Must run before txtdate_click, because it creates both diaBox and the CalendarView
            // cal that the click handler positions.
            diaBox = dateDialogBox();
            String sunlock = app.appnd.getString("unlock", "");
            if (sunlock.length() > 0) {
                // Restores the saved unlock map; an empty preference gives an empty map, so every
                // locked row starts locked.
                dlock = new JSONObject(sunlock);
            } else {
                dlock = new JSONObject();
            }
            // The app-wide saved date wins, then the date saved in vcnd; with neither, the latest
            // report is requested. The interval defaults to the daily label in both cases.
            String lastdate = app.appnd.getString("lastdate", vcnd.getString("lastdate", null));
            if (lastdate != null) {
                txtinterval.setText(app.appnd.getString("lastinterval", "日線"));
                getreport(lastdate);
            } else {
                txtinterval.setText(app.appnd.getString("lastinterval", "日線"));
                getreport("latest");
            }
            // Assigned only after all the setup above; the catch below swallows any earlier
            // failure, leaving context unset and returning the layout as far as it was built.
            context = getApp();
        } catch (Exception e) {

        }

        return llRoot;
    }

    /**
     * Reads the installed versionCode. A missing package is rethrown unchecked, though the app's
     * own package name is always installed.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Builds the calendar dialog. The today button jumps to the current date and loads it, the
     * confirm button loads the picked date, and close does nothing beyond dismissing. Dates can be
     * picked up to 365 days ahead.
     */
    private AlertDialog dateDialogBox() {
        LayoutInflater factory = getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.calendar_view, null);
        AlertDialog.Builder build = new AlertDialog.Builder(getContext()).setView(textEntryView)
                .setNegativeButton("今天", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        cal.setDate(Calendar.getInstance().getTimeInMillis());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String sdate = sdf.format(cal.getDate());
                        getreport(sdate);
                    }
                })
                .setNeutralButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String sdate = sdf.format(cal.getDate());
                        diaBox.dismiss();
                        getreport(sdate);
                    }
                })
                .setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
        dateDialog = build.create();
        cal = ((CalendarView) textEntryView.findViewById(R.id.calendarView));
        Calendar cadisable = Calendar.getInstance();
        cadisable.add(Calendar.DATE, 365);
        cal.setMaxDate(cadisable.getTimeInMillis());
        return dateDialog;
    }

    /**
     * Takes report JSON plus the source tag (0 user load, 5 latest check, 6 background refresh, 99
     * cached file) and isnew, then selects, records and displays the data.
     */
    void loadjson(String json, int tag, Boolean isnew) {
        // A background refresh whose date and uid equal the report already shown is dropped, so
        // the list is not reloaded for nothing. When djson is still null, the comparison throws
        // and the load goes ahead.
        if (tag == 6) {
            try {
                JSONObject temp = new JSONObject(json);
                if (temp.getString("date").equals(djson.getString("date")) && temp.getString("uid").equals(djson.getString("uid"))) {
                    return;
                }
            } catch (Exception e) {
                //IN CASE OF djson==null
            }
        }
        try {
            djson = new JSONObject(json);
            // Parsed a second time on purpose: makearrfilter removes entries from arrfilter in
            // place, and a separate object keeps arrsource untouched.
            final JSONObject temp = new JSONObject(json);
            final String newversion = djson.getString("date");

            Date d1 = sdf.parse(newversion);
            // sdf parses to midnight and integer division drops the fraction, so days is 0 for any
            // report dated today; e.g. 15:00 today gives 15 hours, which is 0 days.
            long days = (Calendar.getInstance().getTimeInMillis() - d1.getTime()) / DateUtils.DAY_IN_MILLIS;
            // Offers to show a freshly downloaded report for today; for a tag 5 load this dialog
            // is the only visible result while a date is already shown.
            if (isnew && days == 0) {
                new AlertDialog.Builder(getContext()).setTitle("本日選股清單已下載完成")
                        .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                            }
                        }
                        ).setPositiveButton("我看看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        getreport(newversion);
                    }
                }

                ).create().show();
            }
            // The background latest check never replaces a report the user is already viewing; it
            // only shows the prompt above.
            if (tag == 5 && txtdate.getText().length() != 0) {
                return;
            }
            // A report read from the cache also triggers a tag 6 download of the same date's
            // archive; that load is dropped later if date and uid have not changed.
            if (tag == 99) {
                if (connredownload != null) {
                    connredownload.cancel(true);
                }
                String nextfilename = String.format("report-%s.zip", newversion);
                String url = "http://reports.example/twstock/report/" + nextfilename;
                connredownload = new mizurlconnection(this, app, url);
                connredownload.conntype = mizurlconnection.connectiontype.FILE;
                connredownload.tag = 6;
                connredownload.execute();
            }

            // Day interval prefers "data2" and falls back to "data". Week and month prefer their
            // "2" arrays, then the plain ones, else an empty list. Any other label uses "data".
            if (txtinterval.getText().toString().equals(getString(R.string.interval_d))) {
                if (djson.has("data2")) {
                    arrsource = djson.getJSONArray("data2");
                    arrfilter = temp.getJSONArray("data2");
                } else {
                    arrsource = djson.getJSONArray("data");
                    arrfilter = temp.getJSONArray("data");
                }

            } else if (txtinterval.getText().toString().equals(getString(R.string.interval_w))) {
                if (djson.has("dataw2")) {
                    arrsource = djson.getJSONArray("dataw2");
                    arrfilter = temp.getJSONArray("dataw2");
                } else if (djson.has("dataw")) {
                    arrsource = djson.getJSONArray("dataw");
                    arrfilter = temp.getJSONArray("dataw");
                } else {
                    arrsource = new JSONArray();
                    arrfilter = new JSONArray();
                }
            } else if (txtinterval.getText().toString().equals(getString(R.string.interval_m))) {
                if (djson.has("datam2")) {
                    arrsource = djson.getJSONArray("datam2");
                    arrfilter = temp.getJSONArray("datam2");
                } else if (djson.has("datam")) {
                    arrsource = djson.getJSONArray("datam");
                    arrfilter = temp.getJSONArray("datam");
                } else {
                    arrsource = new JSONArray();
                    arrfilter = new JSONArray();
                }
            } else {
                arrsource = djson.getJSONArray("data");
                arrfilter = temp.getJSONArray("data");
            }
            // arrdata is still the list set by the last getCount, so the toast shows only when
            // rows were already displayed; tag 6 says updated, other tags say loaded.
            if (txtdate.getText().length() != 0 && arrdata.length() > 0) {
                if (tag == 6) {
                    Toast.makeText(getApp(), "資料已更新", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApp(), "載入完成", Toast.LENGTH_SHORT).show();
                }
            }
            // The date shown comes from inside the report, not from the request, so a "latest"
            // request fills the box with the real report date.
            String date = newversion;
            txtdate.setText(date);
            lastseldate = date;
            //-----紀錄儲存-----
            vcndeditor.putString("lastdate", date);
            vcndeditor.putString("lastinterval", txtinterval.getText().toString());
            vcndeditor.apply();
            app.appndeditor.putString("lastdate", date);
            app.appndeditor.putString("lastinterval", txtinterval.getText().toString());
            app.appndeditor.apply();

            // Must run after arrfilter is set, since it prunes that array in place; the adapter is
            // created once and reused for later loads.
            makearrfilter();
            if (adapter == null) {
                adapter = new vcAdapter();
                tblview.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * List adapter over arrdata. getCount runs first on each refresh and re-points arrdata, so
     * getItem and getView always read the list chosen by the switch.
     */
    public class vcAdapter extends BaseAdapter {
        public chooseFG pvc;

        @Override
        public int getCount() {
            if (swfilter.isChecked()) {
                arrdata = arrfilter;
            } else {
                arrdata = arrsource;
            }
            return arrdata.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return arrdata.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills a row and reuses convertView when given. Group rows show only their name; other
         * rows show the name, a count and the detail codes unless the row is locked.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.choosecell, null);
            }
            try {
                TextView txttitle = ((TextView) v.findViewById(R.id.txtname));
                txttitle.setTextColor(Color.rgb(0x40, 0x40, 0x40));
                TextView txtlist = (TextView) v.findViewById(R.id.txtlist);
                txtlist.setTextColor(Color.rgb(0x66, 0x66, 0x66));
                ImageView ivlock = (ImageView) v.findViewById(R.id.ivlock);
                //--解鎖--//
                final JSONObject jitem = arrdata.getJSONObject(position);
                try {
                    // While app.bgc.bgvc_passed is set, each locked row drawn here gets unlocked:
                    // the current epoch seconds are written under its key and saved.
                    if (app.bgc.bgvc_passed && jitem.has("lock")) {
                        Long tsLong = System.currentTimeMillis() / 1000;
                        String ts = tsLong.toString();
                        dlock.put(jitem.getString("lock"), ts);
                        app.appndeditor.putString("unlock", dlock.toString());
                        app.appndeditor.apply();
                    }
                    // The icon shows when dlock has no value for the row's key; a row without
                    // "lock" throws in getString, and the catch hides the icon.
                    if (jitem.getString("lock") != null && dlock.isNull(jitem.getString("lock"))) {
                        ivlock.setVisibility(View.VISIBLE);
                    } else {
                        ivlock.setVisibility(View.GONE);
                    }
                } catch (Exception exa) {
                    ivlock.setVisibility(View.GONE);
                }

                if (jitem.has("group")) {
                    txttitle.setText(String.format("%s", jitem.getString("cname")));
                    txtlist.setVisibility(View.GONE);
                } else {
                    // In favourites mode the count is dropped from the title; in the full list, cc
                    // from the report is shown in parentheses.
                    if (swfilter.isChecked()) {
                        txttitle.setText(String.format("%s", jitem.getString("cname")));
                    } else {
                        txttitle.setText(String.format("%s(%s)", jitem.getString("cname"), jitem.getString("cc")));
                    }
                    txtlist.setVisibility(View.VISIBLE);
                    JSONArray darr = jitem.getJSONArray("detail");

                    String slist = "";
                    for (int i = 0; i < darr.length(); i++) {
                        JSONObject ditem = darr.getJSONObject(i);
                        // Each detail entry adds its code and name followed by three spaces, e.g.
                        // two entries give "2330NameA   2317NameB   ".
                        slist += String.format("%s%s   ", ditem.getString("code"), ditem.getString("cname"));
                    }
                    // Relies on the visibility set above, so a locked row keeps its title but
                    // shows no stock list.
                    if (ivlock.getVisibility() == View.GONE) {
                        txtlist.setText(slist);
                    } else {
                        txtlist.setText("");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return v;
        }
    }


    /**
     * Removes in place every entry whose "code" is not in app.arrfav and returns the same array,
     * so the caller's detail list shrinks too. Walking backward keeps the remaining indices valid
     * after each removal. An exception stops the walk and leaves the array partly filtered.
     */
    JSONArray filtering(JSONArray arr) {
        JSONArray arritem = arr;
        try {
            for (int i = arritem.length() - 1; i >= 0; i--) {
                JSONObject jitem = arritem.getJSONObject(i);
                Boolean inarrfav = false;
                for (int j = 0; j < app.arrfav.length(); j++) {
                    JSONObject jsonObject = app.arrfav.getJSONObject(j);
                    if (jitem.getString("code").equals(jsonObject.getString("code"))) {
                        inarrfav = true;
                        break;
                    }
                }
                if (!inarrfav) {
                    arritem.remove(i);
                }
            }
        } catch (Exception ex) {

        }
        return arritem;
    }


    /**
     * Prunes arrfilter to favourites. A plain row is kept only if its detail list still has
     * entries, and its cc is reset to that count. A group keeps only the sub-rows that still have
     * entries and is removed when none are left.
     */
    void makearrfilter() {
        try {
            for (int i = arrfilter.length() - 1; i >= 0; i--) {
                JSONObject jitem = arrfilter.getJSONObject(i);
                if (jitem.has("group")) {
                    JSONArray gitem = jitem.getJSONArray("data");
                    // gcount tracks the sub-rows left. Example: a group of 3 where 2 sub-rows
                    // match no favourite drops to 1 and is kept with one sub-row; if all 3 fail,
                    // it reaches 0 and the group is removed.
                    int gcount = gitem.length();
                    for (int j = gitem.length() - 1; j >= 0; j--) {
                        final JSONObject jsubitem = gitem.getJSONObject(j);
                        JSONArray arritem = filtering(jsubitem.getJSONArray("detail"));
                        jsubitem.put("cc", arritem.length());

                        if (arritem.length() == 0) {
                            gitem.remove(j);
                            gcount--;
                        }
                    }
                    if (gcount == 0) {
                        arrfilter.remove(i);
                    }
                } else {
                    JSONArray arritem = filtering(jitem.getJSONArray("detail"));
                    jitem.put("cc", arritem.length());
                    if (arritem.length() == 0) {
                        arrfilter.remove(i);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the report for a "yyyy-MM-dd" date or for "latest". A cached report-<date>.xml in
     * fpath is loaded at once with tag 99; otherwise any download still in flight is cancelled and
     * the archive is fetched with tag 0.
     */
    void getreport(String date) {
        //判斷檔案是否存在
        String xmlname = String.format("report-%s.xml", date);
        File fxml = new File(fpath, xmlname);
        if (fxml.exists()) {
            loadjson(app.file2str(fxml.getPath()), 99, false);
            return;
        }
        if (conngetreport != null) {
            conngetreport.cancel(true);
        }
        String zipname = String.format("report-%s.zip", date);
        // "latest" maps to latest.zip; it never matches a cache file, so it is always downloaded.
        if (date.equals("latest")) {
            zipname = "latest.zip";
        }
        String url = "http://reports.example/twstock/report/" + zipname;
        conngetreport = new mizurlconnection(this, app, url);
        conngetreport.conntype = mizurlconnection.connectiontype.FILE;
        conngetreport.tag = 0;
        conngetreport.execute();
    }

    /**
     * Requests a rewarded ad if none is loaded yet, and after 14:30 fetches the latest report when
     * today's file is not cached. On returns after the first one it reloads the shown date, unless
     * isBackPressed is set.
     */
    @Override
    public void onResume() {
        // isFirstLoad is read before super.onResume runs.
        boolean isfirst = isFirstLoad;
        super.onResume();

        Date today = Calendar.getInstance().getTime();
        // Builds today's date with a fixed 14:30 time, so the comparison below asks only whether
        // the current time is past 14:30 today.
        String checkDate = new SimpleDateFormat("yyyy-MM-dd 14:30").format(today);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (!app.gadr.isLoaded()) {
            app.requestGADR(this);
        }
        try {
            final Date readyDate = format.parse(checkDate);
            String xmlname = String.format("report-%s.xml", sdf.format(today));
            File fxml = new File(fpath, xmlname);
            if (!fxml.exists() && today.compareTo(readyDate) > 0) {
                getlatest();
            }

            // On the first resume onCreateView has already started a load, so the shown date is
            // not requested a second time.
            if (isfirst) {
                return;
            }

            if (isBackPressed) {
            } else if (txtdate.getText().toString().length() > 0) {
                getreport(txtdate.getText().toString());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A tap on a locked row asks whether to unlock it by watching a rewarded ad; other rows open
     * the group or list detail, as a child fragment on tablets or as the vcvc activity on phones.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Stored index 1 opens chooselistFG; any other value, including the default 2, opens
        // chooselist2FG.
        int chooselist_index = app.appnd.getInt("chooselist_index", 2);
        final Intent in = new Intent(getApp(), vcvc.class);
        Bundle pass = new Bundle();
        JSONObject tmpobj = new JSONObject();
        try {
            tmpobj = arrdata.getJSONObject(position);
            // A row without "lock" throws here; the catch only prints, and the tap goes on to open
            // the row.
            if (tmpobj.getString("lock") != null && dlock.isNull(tmpobj.getString("lock"))) {
                currentUnlockID = tmpobj.getString("lock");
                currentUnlockName = tmpobj.getString("lockdesc");
                AlertDialog.Builder dg = new AlertDialog.Builder(getContext()).setTitle(String.format("解鎖%s?", tmpobj.getString("lockdesc"))).setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reward itself is handled in onRewarded, which reads currentUnlockID
                        // set above.
                        if (app.gadr.isLoaded()) {
                            app.gadr.show();
                        } else {
                            Toast.makeText(app, "Oops! 廣告載入中，請稍候再試", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dia2 = dg.create();
                dia2.show();
                return;
            }
        } catch (Exception ex) {
            System.out.println("chooseFG_onItemClick_" + ex.getMessage());
        }


        try {

            // Tells the detail screen which chart period to use; an interval matching none of the
            // three labels leaves app.charttype unchanged.
            String interval = txtinterval.getText().toString();
            if (interval.equals(getString(R.string.interval_d))) {
                app.charttype = "d";
            } else if (interval.equals(getString(R.string.interval_w))) {
                app.charttype = "w";
            } else if (interval.equals(getString(R.string.interval_m))) {
                app.charttype = "m";
            }


            // The id of the container holding this fragment; the tablet path adds the detail
            // fragment into that same container.
            final int resId = ((ViewGroup) getView().getParent()).getId();



            if (tmpobj.has("group")) {
                pass.putString("jsonstr", tmpobj.getJSONArray("data").toString());
                pass.putString("title", tmpobj.getString("cname"));
                pass.putString("date", lastseldate);
                pass.putString("fg", "choosegroupFG");
                pass.putString("showad", "showad");
                in.putExtras(pass);
                // On tablets the detail fragment is added over this one, and the fragment tagged
                // "choosefg" is hidden so it can be shown again later; the extras go on the
                // activity's intent for the new fragment to read.
                if (app.isTabletDevice(getContext())) {
                    FragmentManager fm = getParentFragment()
                            .getChildFragmentManager();
                    getActivity().getIntent().putExtras(pass);
                    final FragmentTransaction ft = fm.beginTransaction();
                    choosegroupFG chooselist = new choosegroupFG();
                    chooselist.prevFG = "choosefg";
                    ft.add(resId, chooselist, "choosegroupfg");
                    ft.hide(fm.findFragmentByTag(chooselist.prevFG));
                    ft.commit();
                } else {
                    startActivity(in);
                }

            } else {
                // A group row passes its sub-row array as jsonstr, while a plain row passes the
                // whole row object.
                app.logTrace(tmpobj.getString("cname"));

                if (chooselist_index == 1) {
                    pass.putString("fg", "chooselistFG");
                } else {
                    pass.putString("fg", "chooselist2FG");
                }
                pass.putString("showad", "showad");
                pass.putString("jsonstr", tmpobj.toString());
                pass.putString("date", lastseldate);
                in.putExtras(pass);
                if (app.isTabletDevice(getContext())) {
                    FragmentManager fm = getParentFragment()
                            .getChildFragmentManager();
                    getActivity().getIntent().putExtras(pass);
                    if (chooselist_index == 1) {
                        final FragmentTransaction ft = fm.beginTransaction();
                        chooselistFG chooselist = new chooselistFG();
                        chooselist.prevFG = "choosefg";
                        ft.add(resId, chooselist, "chooselistfg");
                        ft.hide(fm.findFragmentByTag(chooselist.prevFG));
                        ft.commit();
                    } else {
                        final FragmentTransaction ft = fm.beginTransaction();
                        chooselist2FG chooselist2 = new chooselist2FG();
                        chooselist2.prevFG = "choosefg";
                        ft.add(resId, chooselist2, "chooselist2fg");
                        ft.hide(fm.findFragmentByTag(chooselist2.prevFG));
                        ft.commit();
                    }
                } else {
                    startActivity(in);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Only onRewarded acts on ad events; the other listener callbacks are left empty.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    /**
     * Records the reward as an unlock of currentUnlockID with the epoch-seconds time, saves the
     * map and the reward time in milliseconds, then redraws the list so the lock icon and hidden
     * list disappear.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        try {
            app.logTrace("解鎖 " + currentUnlockName);
            dlock.put(currentUnlockID, ts);
            app.appndeditor.putString("unlock", dlock.toString());
            Date dn = new Date();
            long lastgadi = dn.getTime();
            app.appndeditor.putLong("lastgadi", lastgadi);
            app.appndeditor.apply();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}

/*
 * Shows a daily stock-screening report as a list, and lets the user step between trading days,
 * change the chart interval and limit results to favourite codes. A date goes to getreport, which
 * either reads a local file or downloads a zip; the download callback unzips it, and both paths
 * end in loadjson. loadjson picks the array for the current interval, builds a favourites-only
 * copy through makearrfilter and refreshes vcAdapter. The tag on each connection (0, 5, 6 or 99)
 * tells loadjson where the data came from. Locked entries open after a rewarded ad, and onRewarded
 * saves the unlock in preferences.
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

public class choosevc extends templatevc implements  AdapterView.OnItemClickListener,View.OnClickListener,RewardedVideoAdListener,Imizurlconnection {
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private EditText txtdate;
    private EditText txtinterval;
    private ImageButton btnleft;
    private ImageButton btnright;
    Switch swfilter;
    TextView txtempty;
    ListView tblview;
    private vcAdapter adapter;
    /**
     * arrsource holds the full list for the chosen interval, and arrfilter holds the
     * favourites-only copy from a separate parse. arrdata is whichever of the two
     * vcAdapter.getCount last picked, so getView and onItemClick index the same array the list
     * shows.
     */
    JSONArray arrsource;
    JSONArray arrfilter;
    JSONArray arrdata;
    /**
     * djson is the report object currently shown. A tag 6 reload compares its date and uid with
     * this object to skip a repeated display.
     */
    JSONObject djson;
    File fpath;
    /**
     * lastseldate is the date of the report last loaded. It is passed on to the detail screen so
     * that screen knows which day's list the item came from.
     */
    String lastseldate;
    private static final String PROPERTY_APP_VERSION = "appVersion";
    String regid;
    String SENDER_ID ="YOUR_SENDER_ID";
    static final String TAG = "GCM";
    static final String ISTOKENUPLOAD ="istokenupload";
    Context context;
    mizurlconnection conngetreport;
    mizurlconnection connredownload;
    Dialog dginterval;
    AlertDialog diaBox;
    /**
     * dlock maps lock ids to the epoch second each was unlocked. An id missing from it counts as
     * still locked in both getView and onItemClick.
     */
    JSONObject dlock;
    uploadToken taskuploadtoken;
    /**
     * currentUnlockID and currentUnlockName are set when a locked row is tapped and read later in
     * onRewarded. The ad callback has no other way to know which lock to open.
     */
    String currentUnlockID;
    String currentUnlockName;

    /**
     * sdf is the format for report dates, file names and the date field. dfholiday matches the
     * keys of app.mdholiday, which use slashes instead of dashes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dfholiday = new SimpleDateFormat("yyyy/MM/dd");
    private CalendarView cal;
    private AlertDialog dateDialog;

    /**
     * The switch state is saved to preferences so onCreate can restore it. notifyDataSetChanged
     * makes the adapter call getCount again, which swaps arrdata between the full and filtered
     * arrays.
     */
    public void filter_click(View v)
    {

        try
        {
            Switch sw = (Switch) v;
            app.isfavfilter = sw.isChecked();
            app.appndeditor.putBoolean("is_choosevc_favfilter", sw.isChecked());
            app.appndeditor.apply();

            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Steps one day back from the shown date, skipping any days found in the holiday map. For
     * example, if the previous two days are both listed, offset ends at 3. Dates more than 100
     * days before now are refused with a toast. A date that does not parse ends in the catch,
     * which shows the exception message.
     */
    public void btnleft_click (View v)
    {
        try
        {
            Date lastdate = sdf.parse(txtdate.getText().toString());
            int offset = 1;
            // skip holidays
            while (app.mdholiday.has(dfholiday.format(lastdate.getTime()-offset*24*1000*3600)))
            {
                offset =offset+1;
            }


            lastdate = new Date(lastdate.getTime()-offset*24*1000*3600);
            Calendar thendate = Calendar.getInstance();
            thendate.add(Calendar.DATE, -100);
            // thendate is now minus 100 days. Any target earlier than that stops the move before a
            // report is requested.
            if (lastdate.getTime() < thendate.getTimeInMillis()){

                Toast.makeText(this,"已無更多資料",Toast.LENGTH_SHORT).show();
                return;
            }
            getreport(sdf.format(lastdate));
        }
        catch (Exception e)
        {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Mirror of btnleft_click going forward: it skips listed holidays after the shown date, then
     * refuses any target later than the current moment. That keeps the user from asking for
     * reports that cannot exist yet.
     */
    public void btnright_click (View v)
    {
        try
        {
            Date lastdate = sdf.parse(txtdate.getText().toString());
            int offset = 1;
            // skip holidays
            while (app.mdholiday.has(dfholiday.format(lastdate.getTime()+offset*24*1000*3600)))
            {
                offset =offset+1;
            }


            lastdate = new Date(lastdate.getTime()+offset*24*1000*3600);

            Date now = new Date();
            if (lastdate.getTime() > now.getTime())
            {
                Toast.makeText(this,"已無更多資料",Toast.LENGTH_SHORT).show();
                return;
            }
            getreport(sdf.format(lastdate));
        }
        catch (Exception e)
        {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Item is one row of the share dialog. toString supplies the label that ArrayAdapter draws,
     * and icon is a drawable resource id.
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
     * Opens a three-row menu. Row 0 opens the page in the Facebook app, or in a browser if that
     * fails. Row 1 offers the install links to a chosen set of messaging apps. Row 2 only closes
     * the dialog, because the handler has no branch for it.
     */
    public void share_click (View v)
    {


        final Item[] items = {
                new Item("臉書專頁",R.drawable.ic_fbicon),
                new Item("分享安裝連結", R.drawable.ic_share),
                new Item("離開", R.drawable.ic_exit_to_app)
        };

        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);
                return v;
            }
        };
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("其他功能").setAdapter(
                adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item ) {
                        if (item == 0)
                        {
                            // startActivity throws when no app handles the custom fb scheme. The
                            // catch then opens the same page over http instead.
                            try
                            {
                                String uri = "fb://page/000000000000000";
                                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(facebookIntent);
                            }
                            catch (Exception e)
                            {
                                String uri = "http://www.facebook.com/examplepage";
                                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(facebookIntent);
                            }
                        }
                        else if (item == 1)
                        {
                            try
                            {
                                final List<Intent> targetedShareIntents = new ArrayList<Intent>();
                                Intent share = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                // Asks the package manager for every activity that accepts a
                                // plain-text send. Only those whose class name contains one of the
                                // listed substrings get a targeted intent.
                                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                                if (!resInfo.isEmpty()) {
                                    System.out.println("Have package");
                                    for (ResolveInfo info : resInfo) {
                                        String clsname = info.activityInfo.name;
                                        String packname = info.activityInfo.packageName;
                                        if (clsname.contains("twitter")||clsname.contains("facebook.composer")||clsname.contains("jp.naver.line")||clsname.contains("email")||clsname.contains("messaging")||clsname.contains("mms")||clsname.contains("talk")||clsname.contains("com.google.android.gm")||clsname.contains("messenger"))
                                        {
                                            Intent targetedShare = new Intent();
                                            ComponentName name = new ComponentName(packname, info.activityInfo.name);
                                            targetedShare.setComponent(name);
                                            targetedShare.setAction(Intent.ACTION_SEND);
                                            targetedShare.setType("text/plain");
                                            targetedShare.putExtra(Intent.EXTRA_TEXT, "Android安裝連結\nhttps://play.google.com/store/apps/details?id=com.ralleZa.twstock\n\niOS安裝連結\nhttps://itunes.apple.com/us/app/tai-gu-ji-shu-fen-xi+xuan/id582881720?ls=1&mt=8"); // put submit text here
                                            targetedShare.setPackage(packname);
                                            targetedShareIntents.add(targetedShare);
                                        }

                                    }
                                    // Intent.createChooser needs a main intent, so the first
                                    // targeted intent is taken out of the list for that role. The
                                    // rest go in as initial intents. If no app matched, nothing is
                                    // opened.
                                    if (!targetedShareIntents.isEmpty()) {
                                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "選擇要分享的應用程式");
                                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                                        startActivity(chooserIntent);
                                    } else {
                                        System.out.println("Do not Have Intent");
                                    }
                                }
                            }
                            catch (Exception e)
                            {

                            }
                        }



                    }
                }).show();




    }

    /**
     * The interval dialog's buttons all route here. Any label other than the close string becomes
     * the new interval, and the current date is reloaded so loadjson picks the matching array. The
     * dialog is dismissed in every case.
     */
    public void btn_click (View v)
    {
        String interval = ((Button)v).getText().toString();
        if (!interval.equals(getString(R.string.interval_close)))
        {
            txtinterval.setText(interval);
            this.getreport(txtdate.getText().toString());
        }
        dginterval.dismiss();

    }

    public void txtinterval_click(View v)
    {
        dginterval.show();
    }


    public void fav_click (View v)
    {
        try
        {
            startActivity(new Intent(getApplicationContext(),fav2vc.class));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same app-then-browser fallback as the share menu's first row, but with a profile URI.
     */
    public void fb_click (View v) {

        try {
            String uri = "fb://profile/000000000000000";
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(facebookIntent);
        } catch (Exception e) {
            String uri = "http://www.facebook.com/examplepage";
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(facebookIntent);
        }

    }

    /**
     * Only failures of the user's own report request (tag 0) raise a toast. Failures of the
     * background latest fetch (5) and the refresh (6) pass silently.
     */
    @Override
    public void mizUrlConnectionDidFailWithError(Exception error,mizurlconnection sender) {
        if (sender.tag==0){
            Toast.makeText(this.getApplicationContext(),"Oops!該日未開盤或資料未備妥\n請稍候再試",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Extracts every zip entry flat into the zip's own folder; new File(name).getName() removes
     * any directory part. The zip is then deleted. destfile keeps the path of the last entry, so
     * only that entry's text reaches loadjson, with the connection's tag passed through.
     */
    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File zip,mizurlconnection sender) {

        try
        {
            ZipFile zipFile = new ZipFile(zip);
            zipFile.setPassword("<zip-password>");
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            String filename;
            String destfile = "";
            Boolean replaced = false;
            for (int intf=0;intf<fileHeaders.size();intf++) {
                FileHeader fileHeader = fileHeaders.get(intf);
                filename = fileHeader.getFileName();
                File file = new File(filename);
                filename = file.getName();
                destfile = zip.getParent() + "/" + filename;

                // An existing file with the same name is removed first and marks the report as
                // seen before. replaced makes loadjson run with isdownload false, so the "downloaded"
                // alert appears only for a first download.
                if (new File(destfile).exists())
                {
                    replaced = true;
                    new File(destfile).delete();
                }
                zipFile.extractFile(fileHeader, zip.getParent(), null, filename);
            }
            zip.delete();

            String jstr = app.file2str(destfile);
            loadjson(jstr, sender.tag, !replaced);
        }
        catch (ZipException e)
        {
            e.printStackTrace();
            Toast.makeText(this.getApplicationContext(),"Oops! 請稍候再試",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The latest-report task is kept on app rather than on this activity, so a newer call cancels
     * any request started earlier through app.choosereporttask. Tag 5 tells loadjson to show the
     * result only when no date is shown yet.
     */
    void getlatest()
    {
        if (app.choosereporttask != null)
            app.choosereporttask.cancel(true);

        app.choosereporttask = new mizurlconnection(this,app,"https://reports.example/twstock/report/latest.zip");
        app.choosereporttask.tag = 5;
        app.choosereporttask.conntype = mizurlconnection.connectiontype.FILE;
        app.choosereporttask.execute();
    }


    /**
     * The calendar opens on the date shown in the field, or on today when the field is empty. A
     * date that does not parse leaves the calendar where it was.
     */
    public void txtdate_click(View v)
    {
        diaBox.show();
        if (txtdate.length() == 0) {
            cal.setDate(Calendar.getInstance().getTimeInMillis());
        }else {
            try {
                Date date = sdf.parse(txtdate.getText().toString());
                cal.setDate (date.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * isThisShowAD is set before super.onCreate, so the base activity sees it during its own
     * setup. The whole setup sits in one try, so an exception part-way leaves later views unbound
     * without any message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        isThisShowAD=true;

        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.choosevc);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            txtinterval = (EditText) findViewById(R.id.txtinterval);

            LinearLayout m_Root = (LinearLayout) findViewById(R.id.mainLayout);

            View m_View = getLayoutInflater().inflate(R.layout.intervalkb, m_Root, false);

            btnleft = (ImageButton) findViewById(R.id.btnleft);
            btnright = (ImageButton) findViewById(R.id.btnright);
            swfilter = (Switch) findViewById(R.id.swfilter);
            swfilter.setChecked(app.appnd.getBoolean("is_choosevc_favfilter", false));

            // The shared interval keyboard layout also has 5, 10 and 30 minute buttons. This
            // screen hides them, leaving only the intervals loadjson can map to report arrays.
            final Button btn5 = (Button) m_View.findViewById(R.id.btn5m);
            btn5.setVisibility(View.GONE);

            final Button btn10 = (Button) m_View.findViewById(R.id.btn10m);
            btn10.setVisibility(View.GONE);

            final Button btn30 = (Button) m_View.findViewById(R.id.btn30m);
            btn30.setVisibility(View.GONE);

            dginterval = new Dialog(this, R.style.CustomAlertDialog);
            dginterval.setContentView(m_View);

            // Copies the dialog's window attributes and widens only the width, so the interval
            // keyboard spans the screen while its other window settings stay.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dginterval.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dginterval.getWindow().setAttributes(lp);

            tblview = (ListView) findViewById(R.id.tblview);
            tblview.setOnItemClickListener(this);

            txtempty = (TextView) findViewById(R.id.txtempty);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            txtempty.setLayoutParams(params);
            tblview.setEmptyView(txtempty);
            // Reports are stored in app-specific external storage when it is available, and
            // otherwise in internal files. getreport and onResume both look for report files in
            // this folder.
            fpath = ApplicationBanner.getAppContext().getFilesDir();
            File epath = getApplicationContext().getExternalFilesDir(null);
            if (epath != null)
                fpath = epath;

            txtdate = (EditText) findViewById(R.id.txtdate);

            diaBox = dateDialogBox();

            // Restores the unlocked-lock map saved by onRewarded; an empty string means nothing
            // has been unlocked yet.
            String sunlock = app.appnd.getString("unlock", "");
            if (sunlock.length() > 0)
                dlock = new JSONObject(sunlock);
            else
                dlock = new JSONObject();

            // The last date comes from app-wide preferences, falling back to this screen's own
            // preferences. With neither set, the report named latest is requested. Both branches
            // restore the last interval, defaulting to daily.
            String sdate = app.appnd.getString("lastdate", vcnd.getString("lastdate", null));

            if (sdate != null) {
                txtinterval.setText(app.appnd.getString("lastinterval", "日線"));
                this.getreport(sdate);

            } else {
                txtinterval.setText(app.appnd.getString("lastinterval", "日線"));
                this.getreport("latest");

            }

            context = getApplicationContext();
        }
        catch (Exception e){
        }



    }



    /**
     * Returns the installed versionCode. A missing own package is turned into an unchecked
     * RuntimeException rather than a return value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Builds the date picker once in onCreate; txtdate_click only reshows it. The calendar is
     * capped at 365 days from now. The today button loads today's report, and the confirm button
     * loads the picked date. Close just dismisses, since its listener is empty.
     */
    private AlertDialog dateDialogBox() {
        View dateDialogView = getLayoutInflater().inflate(R.layout.calendar_view, null);
        dateDialog = new AlertDialog.Builder(this)
                .setView(dateDialogView)
                .setNegativeButton("今天",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cal.setDate(Calendar.getInstance().getTimeInMillis());
                        String _date = sdf.format(cal.getDate());
                        getreport(_date);
                    }

                })
                .setNeutralButton("確定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String _date = sdf.format(cal.getDate());
                        diaBox.dismiss();
                        getreport(_date);
                    }
                })
                .setPositiveButton("關閉", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }

                })
                .create();

        cal = (CalendarView) dateDialogView.findViewById(R.id.calendarView);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 365);
        cal.setMaxDate(c.getTimeInMillis());

        return dateDialog;
    }

    /**
     * Parses a report and shows it for the current interval. isdownload is true only when a zip
     * was freshly unpacked with no same-named file before it; it alone triggers the downloaded
     * alert. Any parse error or missing key is printed and leaves the previous list in place.
     */
    void loadjson(String jstr,int tag,Boolean isdownload)
    {
        // A tag 6 refresh with the same date and uid as the report already shown returns early.
        // This avoids a second redraw and toast for identical data.
        if (tag == 6)
        {
            try
            {

                JSONObject dd = new JSONObject(jstr);
                if (dd.getString("date").equals(djson.getString("date")))
                {
                    if (dd.getString("uid").equals(djson.getString("uid")))
                        return;

                }

            }catch (Exception e){

            }
        }
        try
        {
            djson=new JSONObject(jstr);
            // prevjson is a second, independent parse of the same text. makearrfilter removes
            // entries from arrfilter in place, and taking arrfilter from this copy keeps arrsource
            // whole.
            final JSONObject prevjson=new JSONObject(jstr);

            String date = djson.getString("date");
            Date dtlastupdate = sdf.parse(date);
            Date dtnow = Calendar.getInstance().getTime();
            long ts =dtnow.getTime();
            ts = ts - dtlastupdate.getTime();
            // ts is the number of whole days since the report date, which sdf parses as local
            // midnight. At 15:00 on the report day it is 15/24, which integer division truncates
            // to 0. Any time the next day gives 1 or more.
            ts = ts / 1000 / 3600 / 24;

            // The alert appears only for a newly downloaded report dated today. Its second button
            // reloads that date through getreport.
            if (isdownload && (ts == 0))
            {
                new AlertDialog.Builder(this)
                        .setTitle("本日選股清單已下載完成")
                        .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setPositiveButton("我看看", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                getreport(date);
                            }
                        }).create().show();
            }

            // The background latest fetch returns here when a date is already shown, so the screen
            // the user chose is not replaced. The alert above has already been raised by then.
            if (tag == 5)
            {
                if (txtdate.getText().length() != 0)
                    return;
            }

            // tag 99: the report was read from a local file, so fetch a fresh copy as well
            if (tag == 99)
            {
                if (connredownload!=null)
                    connredownload.cancel(true);
                // The local copy is displayed first, then the same date's zip is fetched again
                // with tag 6. If that fetch returns identical date and uid, the early return at
                // the top drops it.
                String report_filename = String.format("report-%s.zip",date);
                connredownload = new mizurlconnection(this,app,"https://reports.example/twstock/report/"+ report_filename);
                connredownload.conntype = mizurlconnection.connectiontype.FILE;
                connredownload.tag = 6;
                connredownload.execute();
            }


            // Arrays ending in 2 are preferred when the report has them. Weekly and monthly fall
            // back to the plain key, then to an empty list, while daily falls back straight to
            // data. Any other interval text uses data.
            if (txtinterval.getText().toString().equals(getString(R.string.interval_d)))
            {
                if (djson.has("data2"))
                {
                    arrsource=djson.getJSONArray("data2");
                    arrfilter=prevjson.getJSONArray("data2");
                }
                else
                {
                    arrsource=djson.getJSONArray("data");
                    arrfilter=prevjson.getJSONArray("data");
                }
            }else if (txtinterval.getText().toString().equals(getString(R.string.interval_w))){

                if (djson.has("dataw2"))
                {
                    arrsource=djson.getJSONArray("dataw2");
                    arrfilter=prevjson.getJSONArray("dataw2");
                }
                else if (djson.has("dataw"))
                {
                    arrsource=djson.getJSONArray("dataw");
                    arrfilter=prevjson.getJSONArray("dataw");
                }
                else
                {
                    arrsource=new JSONArray();
                    arrfilter=new JSONArray();
                }
            }else if (txtinterval.getText().toString().equals(getString(R.string.interval_m))){
                if (djson.has("datam2"))
                {
                    arrsource=djson.getJSONArray("datam2");
                    arrfilter=prevjson.getJSONArray("datam2");
                }
                else if (djson.has("datam"))
                {
                    arrsource=djson.getJSONArray("datam");
                    arrfilter=prevjson.getJSONArray("datam");
                }
                else
                {
                    arrsource=new JSONArray();
                    arrfilter=new JSONArray();
                }
            }

            else
            {
                arrsource=djson.getJSONArray("data");
                arrfilter=prevjson.getJSONArray("data");
            }

            // arrdata still holds the array from the previous getCount, so the toast only appears
            // when a list was already on screen and a date was set. A tag 6 refresh gets the
            // updated message, and every other source gets the loaded message.
            if (txtdate.getText().length() != 0 && arrdata.length()>0) {
                if (tag == 6)
                    Toast.makeText(getApplicationContext(),"資料已更新",Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(),"載入完成",Toast.LENGTH_SHORT).show();
            }
            txtdate.setText(date);
            lastseldate = date;
            // The date and interval are saved to both this screen's preferences and the app-wide
            // ones. onCreate reads the app-wide value first and this screen's value as fallback.
            vcndeditor.putString("lastdate", date);
            vcndeditor.putString("lastinterval", txtinterval.getText().toString());
            vcndeditor.apply();
            app.appndeditor.putString("lastdate", date);
            app.appndeditor.putString("lastinterval", txtinterval.getText().toString());
            app.appndeditor.apply();
            makearrfilter();

            // The adapter is created on the first successful load only. Later loads just notify
            // it, and getCount then re-reads whichever of arrsource or arrfilter is current.
            if (adapter == null)
            {
                adapter = new vcAdapter();
                tblview.setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes, in place, every entry whose code is not in app.arrfav, and returns the same array.
     * The loop runs from the end so a removal never shifts an index not yet visited. An empty
     * favourites list removes everything. An exception stops part-way and returns what is left.
     */
    JSONArray filtering(JSONArray source)
    {
        try
        {

            for (int index = source.length() - 1; index >= 0; index--) {
                JSONObject item = source.getJSONObject(index);
                Boolean isexist = false;
                for (int index2 = 0; index2 < app.arrfav.length(); index2++) {
                    JSONObject item2 = app.arrfav.getJSONObject(index2);
                    if (item.getString("code").equals(item2.getString("code"))) {
                        isexist = true;
                        break;
                    }
                }
                if (!isexist)
                    source.remove(index);
            }

        }catch (Exception e){}
        return source;
    }


    /**
     * Applies favourite filtering to arrfilter, again back to front. Plain entries get cc set to
     * their remaining detail count and are removed at zero. Grouped entries filter each subitem's
     * detail the same way, drop empty subitems, and are removed once none remain.
     */
    void makearrfilter()
    {
        try
        {

            for (int ind = arrfilter.length() - 1; ind >= 0; ind--) {
                JSONObject item = arrfilter.getJSONObject(ind);

                if (item.has("group"))
                {
                    JSONArray subitems = item.getJSONArray("data");
                    int newcount = subitems.length();
                    for (int subindex = subitems.length() - 1; subindex >= 0; subindex--) {
                        JSONObject subitem = subitems.getJSONObject(subindex);
                        JSONArray df = filtering(subitem.getJSONArray("detail"));
                        subitem.put("cc", df.length());
                        if (df.length() == 0) {
                            subitems.remove(subindex);
                            newcount = newcount - 1;
                        }
                    }
                    if (newcount == 0)
                        arrfilter.remove(ind);
                }
                else
                {
                    JSONArray df = filtering(item.getJSONArray("detail"));
                    item.put("cc", df.length());
                    if (df.length() == 0)
                        arrfilter.remove(ind);
                }
            }

        }catch (Exception e){}
    }

    /**
     * A report file already in fpath is read directly and loaded with tag 99, which also triggers
     * a background refresh. Otherwise any earlier user download is cancelled and the zip is
     * fetched with tag 0. The date latest maps to latest.zip instead of a dated name.
     */
    void getreport(String date)
    {
        String report_filename = String.format("report-%s.xml",date);

        File file = new File(fpath, report_filename);
        if (file.exists())
        {
            String jstr = app.file2str(file.getPath());
            loadjson(jstr, 99, false);
        }
        else
        {
            if (conngetreport!=null)
                conngetreport.cancel(true);

            String zipname = String.format("report-%s.zip",date);
            if (date.equals("latest"))
                zipname = "latest.zip";
            conngetreport = new mizurlconnection(this,app,"https://reports.example/twstock/report/"+zipname);
            conngetreport.conntype = mizurlconnection.connectiontype.FILE;
            conngetreport.tag = 0;
            conngetreport.execute();
        }
    }

    /**
     * isfirst is read before super.onResume runs. On the first resume, the method stops after the
     * latest check; on later resumes, the shown date is reloaded unless the screen was left by
     * back.
     */
    @Override
    public void onResume() {
        boolean isfirst=this.isFirstLoad;
        super.onResume();
        Date dd = Calendar.getInstance().getTime();
        // The pattern's digits and colon are copied literally, so nowstr is today's date at 14:30.
        // Parsing it gives that moment, so the latest report is fetched only after 14:30 and only
        // while today's file is absent.
        SimpleDateFormat dd0 = new SimpleDateFormat("yyyy-MM-dd 14:30");
        String nowstr = dd0.format(dd);

        SimpleDateFormat sdchktime = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Requests a rewarded ad whenever none is loaded, so one is ready when a locked row is
        // tapped.
        if(!app.gadr.isLoaded())
        {
            app.requestGADR(this);
        }

        try
        {
            Date dtLatestTime = sdchktime.parse(nowstr);
            String report_filename = String.format("report-%s.xml",sdf.format(dd));
            if ((!new File(fpath,report_filename).exists())&&(dd.compareTo(dtLatestTime)>0))
            {
                getlatest();
            }
            if (isfirst){
                return;

            }
            if ((!this.isBackPressed)&&(txtdate.getText().toString().length() > 0)){
                getreport(txtdate.getText().toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Opens the tapped row of arrdata, the same array the adapter last showed. A chooselist_index
     * of 1 selects chooselist, and any other value, including the default 2, selects chooselist2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent;
        if (app.appnd.getInt("chooselist_index", 2) == 1)
            intent = new Intent(getApplicationContext(),chooselistvc.class);
        else
            intent = new Intent(getApplicationContext(),chooselist2vc.class);

        Bundle bundle=new Bundle();

        JSONObject sitem = new JSONObject();
        try{
            sitem = arrdata.getJSONObject(position);
            // A lock id not in dlock means the row is still locked, so an unlock dialog is shown
            // instead of opening the row. For a row without a lock key, getString throws and the
            // catch lets the row open normally.
            if ((sitem.getString("lock")!=null)&&(dlock.isNull(sitem.getString("lock"))))
            {
                currentUnlockID = sitem.getString("lock");
                currentUnlockName = sitem.getString("lockdesc");
                AlertDialog.OnClickListener diaclickl = new AlertDialog.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The affirmative choice sits on the negative button. It shows the loaded
                        // rewarded ad, and onRewarded later reads currentUnlockID; with no ad
                        // ready, the user is asked to retry.
                        if (app.gadr.isLoaded())
                        {
                            app.gadr.show();
                        }else{
                            Toast.makeText(app, "Oops! 廣告載入中，請稍候再試", Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                AlertDialog obj = new AlertDialog.Builder(this)
                        .setTitle(String.format("解鎖%s?", sitem.getString("lockdesc")))
                        .setNegativeButton("是", diaclickl)
                        .setPositiveButton("否", new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                obj.show();

                return;
            }
        }catch (Exception e){}

        try
        {
            String interval = txtinterval.getText().toString();
            // app.charttype is set to d, w or m from the interval label. An unmatched label leaves
            // the previous value.
            if (interval.equals(getString(R.string.interval_d)))
                app.charttype = "d";
            else if (interval.equals(getString(R.string.interval_w)))
                app.charttype = "w";
            else if (interval.equals(getString(R.string.interval_m)))
                app.charttype = "m";

            // A group row opens the group screen with its nested data array and name as title. A
            // plain row sends its own JSON plus lastseldate to the list screen chosen above.
            if (sitem.has("group"))
            {
                Intent intent2 = new Intent(getApplicationContext(),choosegroupvc.class);

                bundle.putString("jsonstr", sitem.getJSONArray("data").toString());
                bundle.putString("title", sitem.getString("cname"));
                intent2.putExtras(bundle);
                startActivity(intent2);
            }
            else
            {
                app.logTrace(sitem.getString("cname"));
                bundle.putString("jsonstr", sitem.toString());

                bundle.putString("date", lastseldate);

                intent.putExtras(bundle);

                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Binds arrdata rows to choosecell views. getCount must run before getItem and getView,
     * because it is the step that decides which array arrdata points to.
     */
    public class vcAdapter extends BaseAdapter {
        public choosevc pvc;

        @Override
        public int getCount() {
            // The list size and contents follow the switch: the favourites copy when checked, the
            // full list otherwise.
            if (swfilter.isChecked())
                arrdata=arrfilter;
            else
                arrdata=arrsource;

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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and only inflated when the list passes none. Every
            // field is reset below, so old contents do not carry over.
            View cell = convertView;
            if (convertView==null){
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell=inflater.inflate(R.layout.choosecell, null);

            }

            try{

                TextView txt0 = (TextView) cell.findViewById(R.id.txtname);
                txt0.setTextColor(Color.rgb(64,64,64));

                TextView txt1 = (TextView) cell.findViewById(R.id.txtlist);
                txt1.setTextColor(Color.rgb(102,102,102));

                ImageView imgL = (ImageView) cell.findViewById(R.id.ivlock);

                final JSONObject item = arrdata.getJSONObject(position);

                try
                {
                    // The lock icon uses the same rule as onItemClick: shown for a lock id missing
                    // from dlock, and hidden when the row has no lock key.
                    if ((item.getString("lock")!=null)&&(dlock.isNull(item.getString("lock"))))
                    {
                        imgL.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        imgL.setVisibility(View.GONE);
                    }

                }
                catch (Exception e)
                {
                    imgL.setVisibility(View.GONE);

                }



                if (item.has("group"))
                {
                    txt0.setText(String.format("%s", item.getString("cname")));
                    txt1.setVisibility(View.GONE);

                }
                else
                {
                    // Without the filter, the name is followed by cc in brackets; with the filter,
                    // only the name is shown. Group rows show just the name and hide the detail
                    // line.
                    if (swfilter.isChecked()){
                        txt0.setText(String.format("%s", item.getString("cname")));
                    }else{
                        txt0.setText(String.format("%s(%s)", item.getString("cname"), item.getString("cc")));
                    }
                    txt1.setVisibility(View.VISIBLE);
                    JSONArray details = item.getJSONArray("detail");
                    String strdetail = "";
                    // The detail line joins each stock's code and name, separated by three spaces.
                    // A locked row keeps the line empty, so its contents stay hidden until
                    // unlocked.
                    for (int j = 0;j<details.length();j++)
                    {
                        JSONObject tmp = details.getJSONObject(j);
                        strdetail = strdetail + String.format("%s%s   ", tmp.getString("code"), tmp.getString("cname"));
                    }
                    if (imgL.getVisibility() == View.GONE)
                        txt1.setText(strdetail);
                    else
                        txt1.setText("");
                }


            }catch (Exception e){
                e.printStackTrace();
            }
            return cell;
        }
    }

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
     * Records the unlock for currentUnlockID as the current epoch second and saves the whole map.
     * It also stores the reward time in milliseconds under lastgadi. Refreshing the adapter hides
     * the row's lock icon and shows its details.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        String time1 = Long.valueOf(System.currentTimeMillis()/1000).toString();
        try {
            app.logTrace("解鎖 "+currentUnlockName);
            dlock.put(currentUnlockID, time1);
            app.appndeditor.putString("unlock",dlock.toString());
            Date now = new Date();
            long gadi1 = now.getTime();
            app.appndeditor.putLong("lastgadi",gadi1);
            app.appndeditor.apply();

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}

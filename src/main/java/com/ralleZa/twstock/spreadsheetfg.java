/*
 * Downloads a zipped JSON table for one real-time list, unpacks it and draws it as a split
 * spreadsheet: the first two columns go in a left table and the rest in a right table, and the two
 * sides' vertical scroll positions are kept in step. onCreateView reads name and url from the host
 * activity's intent extras and calls btnseg_click with the left segment, which builds the download
 * URL and starts a mizurlconnection. mizUrlConnectionDidFinishLoadingFile extracts the archive and
 * passes its text to loadjson, which rebuilds the headers and rows. Both halves of a row are
 * tagged with the same JSONObject, which lets a tap on either half find and highlight the other.
 * Tapping a row stores the stock code and name on app and opens the rootFG screen, in place on
 * tablets or through vcvc on other devices.
 */
package com.ralleZa.twstock;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONObject;

public class spreadsheetfg extends templatefg implements Imizurlconnection, View.OnClickListener {

    /**
     * Cell width and height in pixels, converted from dp integer resources; loadjson can widen w
     * so the columns fill the view.
     */
    int w,h;
    LinearLayout ltbl;
    LinearLayout rtbl;
    LinearLayout lheader;
    LinearLayout rheader;
    LinearLayout llseg;
    ScrollView svl;
    ScrollView svr;
    TextView lbltitle;
    TextView lbltime;
    Button btnleft;
    mizurlconnection conn;
    JSONArray arrdata;
    String url;
    /**
     * Last scroll offset seen on each side; comparing against it tells a new scroll from one this
     * fragment just copied over.
     */
    int svly=0;
    int svry=0;
    /**
     * The two halves of the highlighted row, kept so the old highlight can be cleared; both are
     * always set together.
     */
    LinearLayout lastSelectedRow0;
    LinearLayout lastSelectedRow1;
    /**
     * Loading spinner, shown by btnseg_click and dismissed by the connection callbacks.
     */
    ProgressDialog lblactivity;

    /**
     * findViewWithTag finds the view whose tag equals the given object, and both halves of a row
     * carry the same JSONObject instance, so these two lookups return the left and right halves of
     * the tapped row.
     */
    private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            JSONObject obj = (JSONObject)v.getTag();
            LinearLayout llr0 = (LinearLayout) ltbl.findViewWithTag(obj);
            LinearLayout llr1 = (LinearLayout) rtbl.findViewWithTag(obj);

            // Only lastSelectedRow0 is checked because the two fields are assigned as a pair.
            if (lastSelectedRow0 != null) {
                lastSelectedRow0.setBackgroundResource(R.drawable.spreadsheet_row_border);
                lastSelectedRow1.setBackgroundResource(R.drawable.spreadsheet_row_border);
            }
            llr0.setBackgroundResource(R.drawable.spreadsheet_selected_row_border);
            llr1.setBackgroundResource(R.drawable.spreadsheet_selected_row_border);
            lastSelectedRow0 = llr0;
            lastSelectedRow1 = llr1;

            try {
                // A row missing either key throws JSONException; the highlight has already moved,
                // but nothing opens.
                app.chartcode = obj.getString("代號");
                app.chartcpname = obj.getString("股票");

                Bundle b = new Bundle();
                b.putString("code", app.chartcode);
                b.putString("cname", app.chartcpname);
                // The whole table goes along as JSON text.
                b.putString("arrdata", arrdata.toString());
                b.putString("fg", "rootFG");
                b.putString("showad", "showad");

                app.logTrace("spreadsheetvc_rootvc");

                // On tablets navigation goes through oncallroot_listener; the bundle is only sent
                // with the vcvc intent.
                if (app.isTabletDevice(getContext())){
                    oncallroot_listener.OnCallRoot();
                }
                else {
                    Intent intent = new Intent(getApp(), vcvc.class);
                    intent.putExtras(b);
                    startActivity(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * The three segment buttons all go to btnseg_click; the base handler runs first for every
     * click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.btncenter:
            case R.id.btnleft:
            case R.id.btnright:
                btnseg_click(v);
                break;
        }
    }

    /**
     * Resets every segment to its unselected look and marks the tapped one. The first segment
     * keeps url as the file name, the last replaces every "rt" with "kt", and any middle one
     * replaces "rt" with "st". For example, url "rt01" with the right button becomes "kt01" and
     * then .../realtime/kt01.zip.
     */
    public void btnseg_click(View v) {

        String strurl = url;

        for (int k = 0; k < llseg.getChildCount(); k++) {
            Button b = (Button)llseg.getChildAt(k);

            // The background image depends on the button's position: left end, right end or
            // middle.
            if (k==0){
                b.setBackgroundResource(R.drawable.segleft0);
            }
            else if (k==llseg.getChildCount()-1){
                b.setBackgroundResource(R.drawable.segright0);
            }
            else {
                b.setBackgroundResource(R.drawable.segcenter0);
            }
            b.setTextColor(Color.rgb(0,122,255));

            if (b==v){
                if (k==0){
                    b.setBackgroundResource(R.drawable.segleft1);
                }
                else if (k==llseg.getChildCount()-1){
                    strurl = strurl.replaceAll("rt", "kt");
                    b.setBackgroundResource(R.drawable.segright1);
                }
                else {
                    strurl = strurl.replaceAll("rt", "st");
                    b.setBackgroundResource(R.drawable.segcenter1);
                }
                b.setTextColor(Color.WHITE);
            }

        }
        // The host and path are fixed, and strurl only supplies the archive's file name.
        strurl = String.format("https://stockdata.example/twstock/realtime/%s.zip", strurl);

        conn = new mizurlconnection(this, app, strurl);
        // Tag 5 identifies this download to the callbacks, which arrive through the
        // Imizurlconnection methods below.
        conn.tag = 5;
        conn.conntype = mizurlconnection.connectiontype.FILE;
        conn.execute();

        // A dialog left from an earlier tap is dismissed, so only one spinner is showing.
        if (lblactivity != null) {
            lblactivity.dismiss();
        }
        lblactivity = ProgressDialog.show(getContext(), "", "載入中...", true);
    }

    /**
     * Reads the file line by line and joins the lines with no separator; on a read error it
     * returns what was read so far, which may be an empty string.
     */
    String file2str(String filepath) {
        StringBuilder ret = new StringBuilder();
        BufferedReader reader;
        try {
            File file = new File(filepath);
            FileInputStream fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line;

            while ((line = reader.readLine()) != null) {
                ret.append(line);
            }
            reader.close();
        }
        catch (Exception e) {
        }
        return ret.toString();
    }

    /**
     * Rebuilds the table from the downloaded JSON. mtime, in seconds, becomes the time label;
     * arrcol gives the column names and their order; arrdata gives the rows, and each cell is
     * looked up in its row by the column's name. A parse error stops the build at that point,
     * leaving whatever was drawn so far.
     */
    void loadjson(String json) {

        try {
            
            clearview();
            JSONObject resp = new JSONObject(json);

            // mtime is scaled from seconds to milliseconds before it is compared with now, and
            // dolblday turns the day gap into a label.
            long days = app.daydiff(resp.getLong("mtime")*1000, new Date().getTime());
            String fromDateString = app.dolblday((int)days);

            Date dt = new Date(resp.getLong("mtime")*1000);

            // An empty label shows the date as month.day. Otherwise the label starts the format
            // pattern, followed by the hour and minutes; k is the 1 to 24 hour field.
            if (fromDateString.length()==0){
                SimpleDateFormat sdf = new SimpleDateFormat("MM.dd k:mm");
                lbltime.setText(sdf.format(dt));
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat(String.format("%s k:mm", fromDateString));
                lbltime.setText(sdf.format(dt));
            }

            JSONArray arrcol = resp.getJSONArray("arrcol");
            arrdata = resp.getJSONArray("arrdata");

            // If an even split of the view's width gives more than w per column, w grows to that
            // share; for example, 1080 px across 6 columns gives 180. w never shrinks across
            // reloads, and an empty arrcol throws ArithmeticException, which the catch below
            // handles.
            int tmpw = getView().getWidth();
            if (tmpw / arrcol.length() > w) {
                w = tmpw / arrcol.length();
            }
            
            int hcolor = 0;
            for (int k = 0; k < arrcol.length(); k++) {

                JSONObject obj = arrcol.getJSONObject(k);
                TextView tv = new TextView(getContext());
                tv.setTextSize(16);
                tv.setLayoutParams(new ViewGroup.LayoutParams(w, h));
                tv.setGravity(Gravity.CENTER);
                tv.setText(obj.getString("name"));

                // Keeps the default label text color so rows that are not favourites can use it.
                hcolor = tv.getCurrentTextColor();
                
                // The first two columns go left and the rest go right; the row cells below follow
                // the same split.
                if (k < 2) {
                    lheader.addView(tv);
                } else {
                    rheader.addView(tv);
                }
            }
            lheader.setBackgroundResource(R.drawable.spreadsheet_row_border);
            rheader.setBackgroundResource(R.drawable.spreadsheet_row_border);

            // A row counts as a favourite when the stored fav string contains its "代號" value
            // wrapped in double quotes, such as "1234" with the quotes.
            String fav = app.appnd.getString("fav", "");

            for (int i = 0; i < arrdata.length(); i++) {

                JSONObject obj = arrdata.getJSONObject(i);

                LinearLayout llr0 = new LinearLayout(getContext());
                llr0.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                llr0.setOrientation(LinearLayout.HORIZONTAL);
                llr0.setGravity(Gravity.CENTER_VERTICAL);
                ltbl.addView(llr0);
                // The same object is used as the tag for llr1 below, which the row click listener
                // relies on.
                llr0.setTag(obj);
                llr0.setBackgroundResource(R.drawable.spreadsheet_row_border);
                llr0.setOnClickListener(rowOnClickListener);

                LinearLayout llr1 = new LinearLayout(getContext());
                llr1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                llr1.setOrientation(LinearLayout.HORIZONTAL);
                rtbl.addView(llr1);
                llr1.setTag(obj);
                llr1.setBackgroundResource(R.drawable.spreadsheet_row_border);
                llr1.setOnClickListener(rowOnClickListener);
                llr1.setGravity(Gravity.CENTER_VERTICAL);

                int color;

                if (fav.contains(String.format("\"%s\"" , obj.get("代號")))){
                    color = Color.parseColor("#007AFF");
                }
                else {
                    color = hcolor;
                }

                for (int a = 0; a < arrcol.length(); a++) {
                    JSONObject col = arrcol.getJSONObject(a);

                    TextView tv = new TextView(getContext());
                    tv.setTextColor(color);
                    tv.setTextSize(16);
                    tv.setLayoutParams(new ViewGroup.LayoutParams(w, h));
                    tv.setGravity(Gravity.CENTER);
                    // A row missing a column's key throws here and ends the whole build.
                    tv.setText(obj.getString(col.getString("name")));

                    if (a < 2) {
                        llr0.addView(tv);
                    } else {
                        llr1.addView(tv);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    @Override
    public void mizUrlConnectionDidFailWithError(Exception e, mizurlconnection conn) {
        lblactivity.dismiss();
        // Shows a toast only for connections tagged 0.
        if (conn.tag == 0) {
            Toast.makeText(getApp(), "Oops!請稍候再試", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unpacks every entry of the password-protected archive into the downloaded file's folder,
     * flattening folders to bare file names and replacing older copies. It then deletes the
     * archive and loads the last extracted file as JSON.
     */
    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File file, mizurlconnection conn) {

        try {
            lblactivity.dismiss();
            ZipFile zipFile = new ZipFile(file);
            zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            List<FileHeader> headerList = zipFile.getFileHeaders();

            String filepath = "";

            for (int k = 0; k < headerList.size(); k++) {
                FileHeader fileHeader = headerList.get(k);
                String son = fileHeader.getFileName();
                String filename = new File(son).getName();
                // filepath keeps the last entry's path, so only that file is loaded; with no
                // entries it stays empty, file2str returns an empty string, and loadjson clears
                // the table and then fails to parse.
                filepath = file.getParent() + "/" + filename;

                // An existing file of the same name is deleted first, so the extraction writes a
                // fresh copy.
                if (new File(filepath).exists() == true) {
                    new File(filepath).delete();
                }
                zipFile.extractFile(fileHeader, file.getParent(),null, filename);
            }

            file.delete();    //移除zip
            
            loadjson(file2str(filepath));

        } catch (ZipException e) {
            e.printStackTrace();
            Toast.makeText(getApp(), "Oops! 請稍候再試", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empties both headers and both tables; loadjson calls it first so that a reload replaces the
     * old rows instead of adding to them.
     */
    void clearview(){
        lheader.removeAllViews();
        rheader.removeAllViews();
        ltbl.removeAllViews();
        rtbl.removeAllViews();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        isThisShowAD = true;
        super.onCreateView(inflater, container, savedInstanceState);

        try {

            llRoot = (LinearLayout) inflater.inflate( R.layout.spreadsheetvc, container, false);
            
            // The cell size comes from integer resources in dp and is converted to pixels.
            w = getResources().getInteger(R.integer.fav2vc_txtwidth);
            h = getResources().getInteger(R.integer.fav2vc_txtheight);
            w = app.dpToPx(w);
            h = app.dpToPx(h);

            lheader = (LinearLayout) findViewById(R.id.ll_lheader);
            rheader = (LinearLayout) findViewById(R.id.ll_rheader);
            ltbl = (LinearLayout) findViewById(R.id.ll_tbll);
            rtbl = (LinearLayout) findViewById(R.id.ll_tblr);
            llseg = (LinearLayout) findViewById(R.id.llseg);
            svl = (ScrollView) findViewById(R.id.svl);
            svr = (ScrollView) findViewById(R.id.svr);
            btnleft = (Button) findViewById(R.id.btnleft);
            lbltitle = (TextView) findViewById(R.id.lbltitle);
            lbltime = (TextView) findViewById(R.id.lbltime);

            svl.setVerticalScrollBarEnabled(false);
            // The name and url are read from the host activity's intent extras; if the extras are
            // missing, this throws, and the catch returns the root without starting a download.
            Bundle bundle = getActivity().getIntent().getExtras();

            lbltitle.setText(bundle.getString("name"));
            url = bundle.getString("url");

            // keep the left and right tables scrolled to the same row
            svr.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                // Only a real change on the right pushes the left side. svly is set to the same
                // value, so the left listener sees no change and does not push the scroll back.
                public void onScrollChanged() {
                    int y = svr.getScrollY();
                    if (svry != y) {
                        svl.scrollTo(svl.getScrollX(), y);
                        svly = y;
                    }
                    svry = y;
                }
            });

            svl.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                // Mirror of the right-side listener: it sets svry so the copied scroll does not
                // come back to this side.
                public void onScrollChanged() {
                    int y = svl.getScrollY();
                    if (svly != y) {
                        svr.scrollTo(svr.getScrollX(), y);
                        svry = y;
                    }
                    svly = y;
                }
            });

            // Starts the first download with the left segment selected; url must already be set
            // above.
            btnseg_click(btnleft);
            clearview();

            loopViews(llRoot);


        } catch (Exception e) {
        }
        return llRoot;
    }

}

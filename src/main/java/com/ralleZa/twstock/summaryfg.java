/*
 * Shows one daily market summary entry at a time from a JSON array, with left and right buttons
 * that step through the entries. On creation it parses a locally stored summary1.json and shows
 * the last entry. getLatest, when called, downloads a zip through mizurlconnection behind a
 * progress dialog; the file callback extracts the archive beside the download, reads the extracted
 * text and passes it to the same loadjson. arrdata and currentIndex are the shared state: loadjson
 * replaces the array and moves the index to its last element, the buttons move the index and clamp
 * it, and currentIndex_changed redraws every label from the entry at that index.
 */
package com.ralleZa.twstock;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class summaryfg extends templatefg  implements Imizurlconnection, View.OnClickListener{
    @Override
    public void onClick(View v) {
        // Handle clicks for Button
        super.onClick(v);
        // super.onClick runs first for every click, then the two navigation buttons are ignored
        // with a toast until loadjson has set arrdata.
        if(arrdata == null){
            Toast.makeText(getContext(),"沒有資料",Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()){
            case R.id.btnleft:
                btnleft_click(v);
                break;
            case R.id.btnright:
                btnright_click(v);
                break;
        }
    }
    /**
     * Moves to the previous (lower) index. At index 0 the step gives -1, which shows a toast and
     * is clamped back to 0; the labels are redrawn either way.
     */
    public void btnleft_click(View view){
        currentIndex--;
        if(currentIndex < 0){
            Toast.makeText(getContext(),"已無更多資料",Toast.LENGTH_SHORT).show();
            currentIndex = 0;
        }
        currentIndex_changed();
    }
    /**
     * Mirror of btnleft_click; with 5 entries, index 4 steps to 5 and is clamped back to 4. With
     * an empty array the clamp gives -1, which is harmless because currentIndex_changed returns
     * early on an empty array.
     */
    public void btnright_click(View view){
        currentIndex++;
        // Stepping past the last entry holds the index there and shows a toast instead of moving.
        if(currentIndex > arrdata.length()-1){
            Toast.makeText(getContext(),"已無更多資料",Toast.LENGTH_SHORT).show();
            currentIndex = arrdata.length()-1;
        }
        currentIndex_changed();
    }

    /**
     * Progress dialog opened by getLatest and dismissed by both connection callbacks; arrdata
     * stays null until loadjson parses successfully.
     */
    ProgressDialog lblactivity;
    org.json.JSONArray arrdata;
    String url;
    Button btnleft;

    mizurlconnection conn;

    int w,h;
    /**
     * Tag 5 marks this download; the failure callback toasts only for tag 0, so a failed fetch
     * here just closes the dialog. FILE type hands the result to
     * mizUrlConnectionDidFinishLoadingFile as a File.
     */
    void getLatest(){
        String fn = "summary1";

        //== 檔案
        String sturl = String.format("http://stockdata.example/twstock/summary/%s.zip", fn);

        conn = new mizurlconnection(this, app, sturl);
        conn.tag = 5;
        conn.conntype = mizurlconnection.connectiontype.FILE;
        conn.execute();

        lblactivity = ProgressDialog.show(getContext(), "", "載入中...", true);
    }

    LinearLayout tbl;

    TextView lbltitle,      lblf1,lblf2,lblf3,lblfs;
    TextView lbltx1,lbltx2,lbltx3,lbltxs;
    TextView lblop1,lblop2,lblop3,lblops;
    TextView lblpowindex,lblpowdiff, lblpowmoney;
    TextView lbltxindex,lbltxdiff;
    TextView lbltime;

    int currentIndex;
    int svly = 0;
    int svry = 0;


    /**
     * Concatenates the lines without separators, so line breaks are dropped, which JSON tolerates.
     * Any exception is swallowed and the text read so far is returned; a missing file gives an
     * empty string, which then fails to parse in loadjson.
     */
    String file2str(String fn){
        StringBuilder sb = new StringBuilder();


        FileInputStream fin = null;
        try {
            File aFile = new File(fn);
            fin = new FileInputStream(aFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));


            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch(Exception ioe) {
        }
        return sb.toString();
    }

    /**
     * Requires currentIndex to lie within arrdata. Every field is read with getString, so a
     * missing key throws, the remaining labels keep the previous entry's text, and the exception
     * is silently dropped.
     */
    void currentIndex_changed(){
        try {
            if(arrdata == null){ return;}
            if(arrdata.length() == 0){ return;}

            org.json.JSONObject jsonobj = arrdata.getJSONObject(currentIndex);
            lbltitle.setText( jsonobj.getString("title"));
            String s;

            // Money amounts get the 億 unit appended to the raw string.
            lblf1.setText(String.format("%s億",jsonobj.getString("f1")));
            lblf2.setText(String.format("%s億",jsonobj.getString("f2")));
            lblf3.setText(String.format("%s億",jsonobj.getString("f3")));
            lblfs.setText(String.format("%s億",jsonobj.getString("fs")));

            // Each value sits over its change in parentheses; for example "123" with diff "+5"
            // shows as "123\n(+5)".
            lbltx1.setText( String.format("%s\n(%s)",jsonobj.getString("tx1"),jsonobj.getString("tx1diff")));
            lbltx2.setText( String.format("%s\n(%s)",jsonobj.getString("tx2"),jsonobj.getString("tx2diff")));
            lbltx3.setText( String.format("%s\n(%s)",jsonobj.getString("tx3"),jsonobj.getString("tx3diff")));
            lbltxs.setText( String.format("%s\n(%s)",jsonobj.getString("txs"),jsonobj.getString("txsdiff")));

            lblop1.setText(String.format("%s\n(%s)",jsonobj.getString("op1"),jsonobj.getString("op1diff")));
            lblop2.setText(String.format("%s\n(%s)",jsonobj.getString("op2"),jsonobj.getString("op2diff")));
            lblop3.setText(String.format("%s\n(%s)",jsonobj.getString("op3"),jsonobj.getString("op3diff")));
            lblops.setText(String.format("%s\n(%s)",jsonobj.getString("ops"),jsonobj.getString("opsdiff")));

            lblpowindex.setText( String.format("加權指數 : %s", jsonobj.getString("powindex")));
            lblpowmoney.setText( String.format("%s億",jsonobj.getString("powmoney")));

            //--- 加權漲跌
            lblpowdiff.setTextColor(Color.BLACK);
            s = jsonobj.getString("powdiff");
            if (s.indexOf("+") != -1) {
                lblpowdiff.setTextColor(Color.RED);
                lblpowdiff.setText(String.format("▲%s", jsonobj.getString("powdiff").replace("+", "")));
            } else if (jsonobj.getString("powdiff").indexOf("-") != -1) {
                lblpowdiff.setText(String.format("▼%s", jsonobj.getString("powdiff").replace("-", "")));
            } else {
                lblpowdiff.setText(String.format("%s", jsonobj.getString("powdiff")));
            }

            //--- TX漲跌
            lbltxdiff.setTextColor(Color.BLACK);
            s = jsonobj.getString("txdiff");
            if (s.indexOf("+") != -1) {
                lbltxdiff.setTextColor(Color.RED);
                lbltxdiff.setText(String.format("▲%s", jsonobj.getString("txdiff").replace("+", "")));
            } else if (jsonobj.getString("txdiff").indexOf("-") != -1) {
                lbltxdiff.setText(String.format("▼%s", jsonobj.getString("txdiff").replace("-", "")));
            } else {
                lbltxdiff.setText(String.format("%s", jsonobj.getString("txdiff")));
            }

            lbltxindex.setText(String.format("台指 : %s", jsonobj.getString("txindex")));

        }catch(Exception e){

        }

    }

    /**
     * Expects an object holding an "arrdata" array and jumps to its last element. On a parse error
     * the previous arrdata and currentIndex stay in place and only a stack trace is printed.
     */
    void loadjson(String jsonstr){
        try {
            org.json.JSONObject jo = new org.json.JSONObject(jsonstr);
            arrdata = jo.getJSONArray("arrdata");
            currentIndex = arrdata.length() - 1;
            currentIndex_changed();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The dialog is dismissed for every failure, but the toast appears only for tag 0.
     */
    @Override
    public void mizUrlConnectionDidFailWithError(Exception error, mizurlconnection conn) {
        lblactivity.dismiss();
        if(conn.tag==0){
            Toast.makeText(getApp(),"Oops!請稍候再試",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The password must be set before the headers are read. Each entry is reduced to its base
     * name, so "data/summary1.json" lands as parent + "/summary1.json", replacing any existing
     * file. filename keeps only the last entry's path, so only that file is parsed. The downloaded
     * zip is deleted afterwards.
     */
    @Override
    public void mizUrlConnectionDidFinishLoadingFile(File result, mizurlconnection urlcon) {
        try {
            lblactivity.dismiss();

            ZipFile zipFile = new ZipFile(result);
            zipFile.setPassword("ZIP_PASSWORD");
            List fileHeaderList = zipFile.getFileHeaders();
            // Loop through the file headers
            String filename = "";
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader)fileHeaderList.get(i);

                // Extract the file to the specified destination
                String fn = fileHeader.getFileName();
                File file = new File(fn);
                fn = file.getName();
                filename = result.getParent() + "/" +  fn;
                if(new File(filename).exists()){
                    new File(filename).delete();
                }
                zipFile.extractFile(fileHeader, result.getParent(), null, fn);
            }
            result.delete();

            //== 讀JSON
            String json = file2str(filename);
            loadjson(json);

        } catch (ZipException e) {
            e.printStackTrace();
            Toast.makeText(getApp(),"Oops! 請稍候再試",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * isThisShowAD is set before super.onCreateView so the template sees it during its own setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isThisShowAD = true;

        super.onCreateView(inflater, container, savedInstanceState);
        try {
            llRoot = (LinearLayout) inflater.inflate(R.layout.summaryvc, container, false);

            loopViews(llRoot);

            tbl = (LinearLayout) findViewById(R.id.ll_tbl);


            lbltitle = (TextView) findViewById(R.id.lbltitle);
            lblf1 = (TextView) findViewById(R.id.lblf1);
            lblf2 = (TextView) findViewById(R.id.lblf2);
            lblf3 = (TextView) findViewById(R.id.lblf3);
            lblfs = (TextView) findViewById(R.id.lblfs);
            lbltx1 = (TextView) findViewById(R.id.lbltx1);
            lbltx2 = (TextView) findViewById(R.id.lbltx2);
            lbltx3 = (TextView) findViewById(R.id.lbltx3);
            lbltxs = (TextView) findViewById(R.id.lbltxs);
            lblop1 = (TextView) findViewById(R.id.lblop1);
            lblop2 = (TextView) findViewById(R.id.lblop2);
            lblop3 = (TextView) findViewById(R.id.lblop3);
            lblops = (TextView) findViewById(R.id.lblops);
            lblpowindex = (TextView) findViewById(R.id.lblpowindex);
            lblpowdiff = (TextView) findViewById(R.id.lblpowdiff);
            lblpowmoney = (TextView) findViewById(R.id.lblpowmoney);
            lbltxindex = (TextView) findViewById(R.id.lbltxindex);
            lbltxdiff = (TextView) findViewById(R.id.lbltxdiff);

            getActivity().getIntent().getExtras();
            // The initial content comes from the locally saved summary1.json, not from a download.
            // Any failure above is swallowed and the root view is still returned, possibly with
            // labels unset.
            loadjson(app.file2str("summary1.json"));
        }catch(Exception e){
        }
        return llRoot;
    }
}

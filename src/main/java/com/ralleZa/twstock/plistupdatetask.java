/*
 * Refreshes cached server data in the background, each part throttled by a timestamp in its own
 * SharedPreferences file. Four blocks run in order, each in its own try so one failure does not
 * skip the rest: the key plist stamp (1 minute), the Taiwan product list (4 hours), the holiday
 * list (1 day) and the summary zip (5 minutes). A timestamp is written only when the fetch yields
 * usable data, so a failed fetch is retried on the next run. Math.abs on the age means a clock set
 * backward also counts as elapsed time. Afterwards, onPostExecute calls plistupdated on the owning
 * templatevc on the UI thread.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.util.Date;

public class plistupdatetask extends AsyncTask<Object, Integer, String> {
    private templatevc pvc;
    private ApplicationBanner app;

    public plistupdatetask(templatevc vc) {
        pvc = vc;
        // The cast requires the application object to be ApplicationBanner; otherwise the
        // constructor throws ClassCastException.
        app = (ApplicationBanner) vc.getApplicationContext();
    }

    @Override
    protected String doInBackground(Object... objects) {
        try {
            SharedPreferences mdkey = pvc.getSharedPreferences("mdkey", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit =mdkey.edit();
            long lastupdate = mdkey.getLong("lastupdate",0);
            Date now = new Date();
            long nownum = now.getTime();
            // This block downloads nothing; it only records the stamp when the key plist contains
            // apphost.
            if(Math.abs(nownum - lastupdate) > 60000){
                if(app.getkeyplist().containsKey("apphost")){
                    edit.putLong("lastupdate", nownum);
                    edit.commit();
                    Log.i("Update Plist", "Update Plist Complete");
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            SharedPreferences mdtw = pvc.getSharedPreferences("mdtw", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mdtw.edit();
            long lastupdate = mdtw.getLong("last_twproduct", 0);
            Date now = new Date();
            long nownum = now.getTime();
            // 4 小時由伺服器更新一次
            long timefromlastupdate=Math.abs(nownum - lastupdate);
            // 60000*60*4 = 14,400,000 ms, which is four hours and fits in int.
            if (timefromlastupdate > 60000*60*4){
                JSONObject j = app.getServerJSON("http://stockapp.example/pricealert/show.php?producttype=taiwan",app.pathmdtw);
                // The response is kept only if it has a price key; it is copied through toString
                // into app.mdtw before the stamp is saved.
                if (j.has("price")){
                    app.mdtw = new JSONObject(j.toString());
                    edit.putLong("last_twproduct", nownum);
                    edit.commit();
                    Log.wtf("Update mdtw", "Update mdtw Complete");
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try {

            SharedPreferences mdholiday = pvc.getSharedPreferences("mdholiday", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mdholiday.edit();
            long lastupdate = mdholiday.getLong("last_twholiday", 0);
            Date now = new Date();
            long nownum = now.getTime();
            long timefromlastupdate=Math.abs(nownum - lastupdate);
            // 60000*60*24 = 86,400,000 ms, one day. The two listed device IDs bypass the interval
            // and refresh on every run.
            if (timefromlastupdate  > 60000*60*24 || app.deviceid.equals("8a57caa39505281d")|| app.deviceid.equals("082ed7c905c5d73f") ){
                JSONObject j = app.getServerJSON("http://stockapp.example/pricealert/holiday.txt", app.pathmdholiday);
                // An empty response keeps the previous mdholiday and the old stamp, so the next
                // run tries again.
                if (j.length()>0){
                app.mdholiday = new JSONObject(j.toString());
                edit.putLong("last_twholiday", nownum);
                edit.commit();
                Log.i("Update mdholiday", "Update mdholiday Complete");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            SharedPreferences mdsummary = pvc.getSharedPreferences("mdsummary", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mdsummary.edit();
            long lastupdate = mdsummary.getLong("last_summary", 0);
            Date now = new Date();
            long nownum = now.getTime();
            long timefromlastupdate=Math.abs(nownum - lastupdate);
            // 60000*5 = 300,000 ms, five minutes, with the same two device IDs always refreshing.
            // The stamp is saved only when getServerZIP reports success.
            if (timefromlastupdate  > 60000*5 ||app.deviceid.equals("8a57caa39505281d")|| app.deviceid.equals("082ed7c905c5d73f")) {
                if (app.getServerZIP(String.format("http://stockapp.example/twstock/summary/%s.zip", "summary1"), "summary1.tmp.zip")) {
                    edit.putLong("last_summary", nownum);
                    edit.commit();
                    Log.i("Update mdsummary", "Update mdsummary Complete");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return "";
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs whether or not any of the updates succeeded, because the result string is always
        // empty and is not checked.
        pvc.plistupdated();
    }
}

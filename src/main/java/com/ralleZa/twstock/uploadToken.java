package com.ralleZa.twstock;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the push token to the app's server once. Only a 200 reply marks it as uploaded
 * ("istokenupload"), so a failed upload is tried again at the next launch.
 */
public class uploadToken extends AsyncTask<String, Integer, Boolean> {
    static final String TOKENURL = "http://stockapp.example/pricealert/token.php?token=%s";

    @Override
    protected Boolean doInBackground(String... tokens) {
        try {
            URL url = new URL(String.format(TOKENURL, URLEncoder.encode(tokens[0], "UTF-8")));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(10000);
            int code = con.getResponseCode();
            con.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.w("uploadToken", e.toString());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        if (uploaded) {
            ApplicationBanner app = (ApplicationBanner) ApplicationBanner.getAppContext();
            app.appndeditor.putBoolean("istokenupload", true);
            app.appndeditor.commit();
        }
    }
}

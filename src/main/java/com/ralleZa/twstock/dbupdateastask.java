/*
 * Brings the local database file up to the version named in app.mdkey, on a background thread.
 * doInBackground compares that version with the one saved in the activity's preferences. When they
 * differ or the file is missing, it calls downloadzip, which fetches the archive through resumable
 * streamit attempts and unpacks each entry into DB_PATH. Progress reaches pvc's progress dialog
 * via publishProgress and onProgressUpdate. onPostExecute treats any non-empty result as success,
 * reports failure to pvc and closes the dialog.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dd.plist.NSDictionary;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class dbupdateastask extends AsyncTask<Object, Integer, String> {
    ApplicationBanner app;
    Bundle ndlocalize;
    templatevc pvc;

    private String DB_PATH;
    private String DB_NAME;

    /**
     * Total expected size in bytes of the current download, used as the progress denominator.
     */
    int fileLength;

    public dbupdateastask(templatevc pvc) {
        this.pvc = pvc;
        app = (ApplicationBanner) pvc.getApplication();
        DB_PATH = ApplicationBanner.ndlocalize.getString("DB_PATH");
        DB_NAME = ApplicationBanner.ndlocalize.getString("DB_NAME");
        //----
        File filesDir = this.pvc.getApplicationContext().getExternalFilesDir(null);
        // When the external files directory is available, it replaces the localized DB_PATH and
        // gets a trailing slash so entry names can be appended.
        if (filesDir != null) DB_PATH = filesDir.getAbsolutePath() + "/";
    }//dataupdateastask

    // Download to the given file, resuming a partial download when the file already exists
    private boolean streamit(String path, File file) {

        try {
            URL url = new URL(path);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setReadTimeout(5000); //set timeout to 5 seconds

            con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            con.setRequestProperty("Accept", "*/*");

            // For an existing partial file, the Range header asks only for the rest, so the
            // expected total is the remaining length plus what is on disk; e.g. 40,000 bytes kept
            // and 60,000 left gives 100,000.
            if (file.exists()) {
                con.setRequestProperty("Range", "bytes=" + file.length() + "-");
                fileLength = (int) (con.getContentLength() + file.length());
            } else
                fileLength = con.getContentLength();
            con.connect();

            // server did not resume: start over
            if (con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL && file.exists()) {
                file.delete();

                fileLength = con.getContentLength();
            }

            BufferedInputStream is = new BufferedInputStream(con.getInputStream());
            // Append mode puts resumed bytes after the kept ones; after the delete above, the file
            // starts empty.
            FileOutputStream fs = new FileOutputStream(file, true);

            // total starts from the bytes already on disk, so the percentage covers the whole
            // file.
            int len1, total = (int) file.length();
            byte[] buffer = new byte[131072];

            while ((len1 = is.read(buffer)) > 0) {
                total += len1;

                fs.write(buffer, 0, len1);
                // The 100L makes the product a long; at 30,000,000 bytes, total * 100 would
                // overflow an int. Continuing the example, after 10,000 new bytes total is 50,000
                // and 50 is published.
                publishProgress((int) (total * 100L / fileLength));
            }


            con.disconnect();
            is.close();
            fs.flush();
            fs.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The added separator stops a sibling
     * folder such as "db2" from passing for "db", and an empty DB_PATH means the current
     * directory.
     */
    private boolean isInsideDbPath(String filename) throws IOException {
        String base = new File(DB_PATH.isEmpty() ? "." : DB_PATH).getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;
        String target = new File(filename).getCanonicalPath();
        return target.startsWith(base);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread; values[0] is streamit's 0 to 100 percentage, and nothing happens
        // while no dialog is shown.
        if (pvc.m_ProgressDialog != null)
            pvc.m_ProgressDialog.setProgress(values[0]);
    }

    protected boolean downloadzip(String aPath) {

        File faCacheDir = this.pvc.getExternalFilesDir("zip");
        File fnCurrentZip = new File(faCacheDir, "twchartdb.zip");

        // The loop tries the download up to five times: fcounter counts down from 5 and stops at
        // zero, and each retry resumes the partial zip. Once a download succeeds, the unzip
        // returns within that same pass, so retries cover only download failures.
        int fcounter = 5; //retry only 5 times
        do {
            if (streamit(aPath, fnCurrentZip)) {

                FileInputStream fileInput = null;
                try {
                    fileInput = new FileInputStream(fnCurrentZip);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }

                BufferedInputStream bufferedIn = new BufferedInputStream(fileInput);
                ZipInputStream zipIn = new ZipInputStream(bufferedIn);

                try {
                    ZipEntry entry;
                    byte[] buffer = new byte[131072];
                    while ((entry = zipIn.getNextEntry()) != null) {

                        String name = entry.getName();
                        String filename = DB_PATH + name;
                        String tempfilename = DB_PATH + name + "temp";
                        // A name that would land outside DB_PATH, such as one starting with "../",
                        // aborts the whole extraction and makes downloadzip return false.
                        if (!isInsideDbPath(filename) || !isInsideDbPath(tempfilename)) {
                            throw new IOException("Zip entry outside of target folder: " + name);
                        }
                        // Each entry is written to a "temp" sibling first and swapped in only
                        // after it is fully read, so the existing file stays in place until its
                        // replacement is complete.
                        FileOutputStream fos = new FileOutputStream(tempfilename);
                        int count;
                        while ((count = zipIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                        fos.flush();
                        fos.close();

                        //remove the orginal file and rename only if download ok
                        File file = new File(filename);
                        file.delete();
                        file = new File(tempfilename);
                        file.renameTo(new File(filename));
                        fnCurrentZip.delete();
                    }
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    try {
                        zipIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }//if streamit
        } while (--fcounter != 0);

        // After five failed downloads, the partial zip is removed so the next run starts fresh.
        fnCurrentZip.delete();
        return false;
    }//end downloadzip


    @Override
    protected String doInBackground(Object... params) {

        //---------------
        SharedPreferences pref = pvc.getPreferences(Context.MODE_PRIVATE); //private to the current activity
        SharedPreferences.Editor editor = pref.edit();

        // The empty default matches no non-empty version, so a first run goes to the download
        // branch.
        String currentversion = pref.getString("dbversion", "");
        File filesDir = this.pvc.getExternalFilesDir(null);
        // DB_PATH is recomputed the same way as in the constructor before the database file is
        // located.
        if (filesDir!=null) DB_PATH = filesDir.getAbsolutePath() + "/";

        File dbfile = new File(DB_PATH, DB_NAME);

        try{
            NSDictionary mdkey = app.mdkey;
            // Without the version dictionary, nothing is checked and the empty result is reported
            // as a failure.
            if (mdkey==null) return "";

            // Skipping needs both the same saved version and an existing file, so a deleted file
            // forces a download even at the same version. "xxx" is only a non-empty marker that
            // onPostExecute treats as success.
            if (currentversion.equals(mdkey.get("dbversion").toString()) && dbfile.exists()) {
                editor.putLong("lastupdate", new Date().getTime());
                editor.commit();
                Log.i("update no need", "update no need");
                return "xxx";

            } else {

                // The archive URL is the base address with the version appended. The version and
                // time are saved only after a full download and unzip, so a failed run tries again
                // next time.
                if (downloadzip("https://downloads.example/twstock/" + mdkey.get("dbversion").toString())){
                    editor.putString("dbversion", mdkey.get("dbversion").toString());
                    editor.putLong("lastupdate", new Date().getTime());
                    editor.commit();
                    return mdkey.get("dbversion").toString();
                }
                return "";

            }

         }catch (Exception e){}
        // Any exception, such as a missing "dbversion" key, ends here with an empty result.
        return "";
    }//doinbackground


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Empty means failure; FirstDownloadFailed is called only while a progress dialog is
        // shown.
        if (result.length() > 0) {

            Log.i("DB Updated Success", "");
        } else {
            if (this.pvc.m_ProgressDialog != null) pvc.FirstDownloadFailed();
        }


        // The dialog is dismissed and cleared whatever the result, so onProgressUpdate no longer
        // touches it.
        if (this.pvc.m_ProgressDialog != null) {
            this.pvc.m_ProgressDialog.dismiss();
            this.pvc.m_ProgressDialog = null;
        }
    }//end of onptext

}//end of class

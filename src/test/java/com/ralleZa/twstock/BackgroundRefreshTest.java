/*
 * Launches the phone menu under Robolectric and checks what the app's background refresh leaves
 * behind. On a fresh install that means settings, holidays, prices, the summary file and the
 * symbol database. With no server running it stores nothing, and the next pause and resume
 * completes the refresh. A push token reaches the server only once across two launches, and a file
 * download that cannot succeed reports one failure on the main thread. Each test that needs the
 * server starts it through AppRun, and tearDown stops it, so a test that skips the start runs with
 * the server down.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The refresh on every resume, the database download and the push token. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {
    /** Plays the Google Play services that this machine lacks. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @After
    public void tearDown() throws Exception {
        // AppRun keeps the server in a static field shared across tests, so stopping it here means
        // the next test begins with no server unless it starts one itself.
        AppRun.stopServer();
    }

    static void refreshed(final ApplicationBanner app) throws Exception {
        // Checks for null first because the task field is set only once the refresh has created
        // the task. FINISHED is reached whether the download worked or failed, so this waits for
        // an outcome, not for success.
        AppRun.waitFor("the database task", 20000, () -> app.dbtask != null
                && app.dbtask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void freshInstallGetsSettingsPricesHolidaysSummaryAndDatabase() throws Exception {
        // The server must be up before the launch, because the refresh runs as the menu resumes.
        AppRun.startServer();
        mainvc menu = AppRun.launch(mainvc.class);
        ApplicationBanner app = menu.app;
        refreshed(app);

        // The settings map keeps the server's apphost value; the checks that follow only ask for
        // non-empty holidays, a non-empty price array and a summary1.json whose arrdata has rows.
        assertEquals("http://stockapp.example", app.mdkey.get("apphost").toString());
        assertTrue(app.mdholiday.length() > 0);
        assertTrue(app.mdtw.getJSONArray("price").length() > 0);
        assertTrue(new JSONObject(app.file2str("summary1.json")).getJSONArray("arrdata").length() > 0);

        // Opens the downloaded database with the app's own helper and looks up code 2330, whose
        // cpname column must read 台積電.
        DataBaseHelper db = new DataBaseHelper(menu);
        assertTrue(db.checkDataBase());
        db.openDataBase();
        Cursor c = db.query("select code,cpname,category from symbol where code='2330'");
        assertTrue(c.moveToFirst());
        assertEquals("台積電", c.getString(1));
        db.close();
    }

    @Test
    public void serverDownStoresNothingAndTheNextResumeCompletes() throws Exception {
        // No startServer here, so the launch runs while nothing answers; refreshed still returns
        // because the database task finishes after failing.
        mainvc menu = AppRun.launch(mainvc.class);
        ApplicationBanner app = menu.app;
        refreshed(app);
        // A failed refresh must leave no settings map, zero update stamps in both preference files
        // and no database file on disk.
        assertNull(app.mdkey);
        assertEquals(0, menu.getSharedPreferences("mdkey", 0).getLong("lastupdate", 0));
        assertEquals(0, menu.getSharedPreferences("mdtw", 0).getLong("last_twproduct", 0));
        assertFalse(new DataBaseHelper(menu).checkDataBase());

        // Starting the server and cycling pause and resume repeats the refresh; the wait is on the
        // database file appearing, then the stamps and prices are checked.
        AppRun.startServer();
        menu.onPause();
        menu.onResume();
        AppRun.waitFor("the second refresh", 20000, () -> new DataBaseHelper(menu).checkDataBase());
        assertTrue(menu.getSharedPreferences("mdkey", 0).getLong("lastupdate", 0) > 0);
        assertTrue(app.mdtw.has("price"));
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void pushTokenIsUploadedOnce() throws Exception {
        AppRun.startServer();
        mainvc menu = AppRun.launch(mainvc.class);
        final ApplicationBanner app = menu.app;
        // The flag is written by uploadToken only after a 200 reply, so waiting on it waits for a
        // successful upload.
        AppRun.waitFor("the token upload", 20000, () -> app.appnd.getBoolean("istokenupload", false));
        String token = app.appnd.getString("registration_id", "");
        // The server counts uploads per token; this device's registration id must have exactly
        // one.
        assertEquals(Integer.valueOf(1), AppRun.server.tokens.get(token));

        // A second launch in the same process must not upload again: after half a second and an
        // idle, the server still holds one token with a count of one.
        AppRun.launch(mainvc.class);
        Thread.sleep(500);
        AppRun.idle();
        assertEquals(1, AppRun.server.tokens.size());
        assertEquals(Integer.valueOf(1), AppRun.server.tokens.get(token));
    }

    @Test
    public void aFailedDownloadIsReportedOnceOnTheMainThread() throws Exception {
        AppRun.startServer();
        final List<Thread> failures = new ArrayList<Thread>();
        // Records the thread of each failure callback; the HTML and file callbacks are left empty
        // because only the failure matters here.
        final mizurlconnection conn = new mizurlconnection(new Imizurlconnection() {
            public void mizUrlConnectionDidFailWithError(Exception ex, mizurlconnection c) {
                failures.add(Thread.currentThread());
            }

            public void mizUrlConnectionDidFinishLoadingHTML(String html, mizurlconnection c) {
            }

            public void mizUrlConnectionDidFinishLoadingFile(File file, mizurlconnection c) {
            }
        }, (ApplicationBanner) RuntimeEnvironment.getApplication(), "https://stockdata.example/twstock/realtime/rt_none.zip");
        // FILE asks the connection for a file download rather than HTML, from a path the server
        // does not serve.
        conn.conntype = mizurlconnection.connectiontype.FILE;
        conn.execute();
        AppRun.waitFor("the download", 10000, () -> conn.getStatus() == AsyncTask.Status.FINISHED);
        // Exactly one entry, and it is the main looper's thread, so a second report or a report
        // from the worker thread both fail.
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), failures);
    }
}

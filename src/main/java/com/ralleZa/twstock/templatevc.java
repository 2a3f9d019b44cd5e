/*
 * Base activity for the app's screens, wiring each one to the ApplicationBanner application
 * object, which holds one banner ad view, one interstitial and the background update tasks.
 * onCreate builds the banner once for the whole app and locks phones to portrait. onResume
 * requests an interstitial, starts a plist refresh when one is due and moves the shared banner
 * into this screen's banner layout when isThisShowAD is set. plistupdated and retrydownload start
 * the database update task, and FirstDownloadFailed and showProgressDialog provide its retry
 * dialog and progress bar. Static flags track back presses and window focus across all screens.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.Date;

public class templatevc extends FragmentActivity implements View.OnClickListener {
    /**
     * Request code given to the Play services error dialog, so that dialog's result comes back
     * through onActivityResult.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    LinearLayout adlayout;
    public DataBaseHelper mizsql;
    public ApplicationBanner app;
    public SharedPreferences vcnd;
    public SharedPreferences.Editor vcndeditor;
    SharedPreferences settings;
    SharedPreferences.Editor settingseditor;
    ListView tblview;
    LinearLayout vfooter;
    /**
     * These flags are static, so every screen reads and writes the same values.
     */
    public static boolean isMenuOpened;
    public static boolean isWindowFocused;
    public static boolean isAppWentToBg;
    public static boolean isBackPressed;
    public ProgressDialog m_ProgressDialog;
    /**
     * Stays true until the first onResume of this instance finishes.
     */
    public Boolean isFirstLoad=true;
    public Boolean isThisShowAD=false;
    public Boolean isThisShowNews=false;
    String clsname;

    /**
     * Returns true only when Play services report SUCCESS. A user-fixable error also shows the
     * error dialog, any other error is only logged, and both return false.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.d("GCM", "This Device Not Support GCM");
            }
            return false;
        }
        return true;
    }

    private void applicationWillEnterForeground() {

        // The flag is cleared before loadAd, so each time it is set it triggers at most one banner
        // reload.
        if (isAppWentToBg && app.adView != null) {

            isAppWentToBg = false;

            app.adView.loadAd(app.getadreq());

        }
    }

    /**
     * Empty here; subclasses can override it, and onStop calls it after the activity has stopped.
     */
    public void applicationdidenterbackground() {

    }

    public void onResume() {

        super.onResume();

        // Turns ads off for this screen when the device's ANDROID_ID equals one fixed value. This
        // runs after the subclass's onCreate, so it overrides the choice made there.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id.equals("8a57caa39505281d")) {
            isThisShowAD = false;
        }

        // A new interstitial is requested only when none exists or the current one is neither
        // loaded nor loading, so an ad that is pending or ready is not replaced.
        if(app.gadi==null) {
            app.initGADI();
        } else if (!app.gadi.isLoaded()&&!app.gadi.isLoading()){
            app.initGADI();
        }

        app.loadKeyPlist();

        SharedPreferences mdkey = getSharedPreferences("mdkey", MODE_PRIVATE);
        long lastupdate = mdkey.getLong("lastupdate", 0);
        long now = new Date().getTime();
        // The absolute value means a clock set backwards still counts as elapsed time. With no
        // stored lastupdate (0) the gap is huge and the refresh runs. For example, 90000 ms since
        // the stored time exceeds the 60000 ms (one minute) limit and starts plistupdatetask. Two
        // fixed device ids always refresh. This method only reads lastupdate and never writes it.
        long elapsed = Math.abs(now - lastupdate);
        if (elapsed > 60000 || app.deviceid.equals("8a57caa39505281d") || app.deviceid.equals("082ed7c905c5d73f")) {
            app.plisttask = new plistupdatetask(this);
            app.plisttask.execute();
            Log.i("Update Plist", "Update Plist");
        }

        if ((isThisShowAD) && (app.adView != null)) {

            // The banner layout is looked up only once per activity and only while
            // ApplicationBanner.isShowAD is set; it stays null on screens whose layout has no
            // R.id.banner.
            if(adlayout==null) {
                if (ApplicationBanner.isShowAD) {
                    if (adlayout == null) {
                        adlayout = (LinearLayout) findViewById(R.id.banner);
                    }
                }
            }

            if ((adlayout != null) && (ApplicationBanner.isShowAD)) {

                // Move the shared banner from its previous parent into this screen
                LinearLayout parentLayout = (LinearLayout)app.adView.getParent();
                // A view can have only one parent, so addView would throw if the banner were still
                // attached to another screen's layout. The cast expects that parent to be a
                // LinearLayout.
                if(parentLayout!=null) {
                    parentLayout.removeView(app.adView);
                }

                adlayout.addView(app.adView);
                adlayout.invalidate();
            }
        }

        isFirstLoad = false;

    }

    /**
     * Opens the local database if the file check passes, then starts a new dbupdateastask unless
     * the one stored in the app is still RUNNING, so this path never starts a second concurrent
     * update.
     */
    public void plistupdated() {
            if(mizsql!=null) {
                if (mizsql.checkDataBase()) {
                    mizsql.openDataBase();
                }
            }

            if(app.dbtask!=null) {
                if(app.dbtask.getStatus() == AsyncTask.Status.RUNNING) {
                    return ;
                }
            }

            mizsql.checkDataBase();
            app.dbtask = new dbupdateastask(this);
            app.dbtask.execute();
    }


    /**
     * Unlike plistupdated, this starts a new task without checking whether one is already running.
     */
    public void retrydownload() {
            Log.i("retrydownload","retrydownload");
            app.dbtask = new dbupdateastask(this);
            app.dbtask.execute();
    }


    public void mizUrlConnectionDidFailWithError(final Exception error,mizurlconnection mizconn) {

    }


    public void mizUrlConnectionDidFinishLoadingFile(File file,mizurlconnection mizconn) {

    }


    public void mizUrlConnectionDidFinishLoadingHTML(String html, mizurlconnection mizconn) {


    }


    /**
     * Yes opens a new progress dialog and retries the download, and No only closes the dialog.
     * Exceptions, such as one from showing a dialog for a finishing activity, are swallowed.
     */
    public void FirstDownloadFailed() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("下載資料庫失敗")
                    .setMessage("再試一次?")
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    showProgressDialog();
                                    retrydownload();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Each call builds a new determinate, cancelable dialog with a range of 0 to 100 and stores it
     * in m_ProgressDialog.
     */
    public void showProgressDialog() {
        try {

            m_ProgressDialog = new ProgressDialog(this);
            m_ProgressDialog.setTitle("更新資料庫");
            m_ProgressDialog.setMessage("請確定網路狀態良好");
            m_ProgressDialog.setIndeterminate(false);
            m_ProgressDialog.setMax(100);
            m_ProgressDialog.setCancelable(true);
            m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_ProgressDialog.show();


        } catch (Exception e) {
        }
    }

    public void onClick(View view) {

    }

    @Override
    protected void onStart() {

        // The foreground hook runs before super.onStart, and any exception, including one thrown
        // by super, is swallowed.
        try {
            applicationWillEnterForeground();
            super.onStart();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        applicationdidenterbackground();
    }


    @Override
    public void onBackPressed() {

        // rootvc screens never set the flag, so onWindowFocusChanged gives their back press no
        // special handling.
        if(!(this instanceof rootvc)) {
            isBackPressed = true;
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;

        // Losing focus right after a back press on a non-root screen still counts as focused. The
        // flag is consumed, so only that one focus change is covered.
        if(isBackPressed&&!hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every returning activity result, whatever its request or result code, shows the
        // interstitial if one is loaded.
        if(app.gadi!=null) {
            if (app.gadi.isLoaded()) {
                app.gadi.show();
            }
        }

    }


    public void showgadi() {
    try {

        if(app.gadi==null) {
                return ;
        }

        long curTime = (new Date()).getTime();
        // lastgadi defaults to 0, so the first loaded interstitial always qualifies. The time is
        // saved before show, and nothing is saved when the ad is not loaded.
        long lastgadi = app.appnd.getLong("lastgadi", 0);

        if (app.gadi.isLoaded()) {

            // Show the interstitial at most once every 12 hours
            if ((curTime - lastgadi) > 43200000) {
                app.appndeditor.putLong("lastgadi", curTime);
                app.appndeditor.apply();
                app.gadi.show();
            }

        }
    } catch (Exception e) {

    }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clsname = this.getClass().getName();

        // Private preferences scoped to this activity class.
        vcnd = getPreferences(MODE_PRIVATE);
        vcndeditor = vcnd.edit();

        app = (ApplicationBanner) getApplication();

        // The banner is built once and kept on the application, so later screens reuse it. On
        // tablets, half the screen width in pixels is compared with app.dpToPx of the leaderboard
        // width. For example, a 1200 px wide screen gives 600, and if that is smaller the
        // FULL_BANNER size is used.
        if(app.adView==null) {
            if (app.isTabletDevice(this)) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int widthPx = displayMetrics.widthPixels / 2;
                if (widthPx < app.dpToPx(AdSize.LEADERBOARD.getWidth())) {
                    app.initAD(this, AdSize.FULL_BANNER);
                } else {
                    app.initAD(this, AdSize.LEADERBOARD);
                }
            } else {
                app.initAD(this, AdSize.BANNER);
            }
        }

        // Each activity gets its own DataBaseHelper, which plistupdated opens and checks.
        mizsql = new DataBaseHelper(templatevc.this);

        // Only non-tablets are locked to portrait; tablets can still rotate.
        if (!app.isTabletDevice(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}

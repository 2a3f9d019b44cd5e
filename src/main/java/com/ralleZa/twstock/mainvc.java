/*
 * Home screen activity whose click handlers each open vcvc with an "fg" extra naming the screen to
 * show; root_click also passes the last charted stock. Every handler first calls checkSign, which
 * blocks navigation behind a disclaimer dialog until the user has accepted it once. On creation it
 * obtains a Firebase instance ID token, caches it in app.appnd together with the app's
 * versionCode, and hands it to an uploadToken task. The upload is retried on later launches while
 * the ISTOKENUPLOAD flag is false.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class mainvc extends templatevc implements View.OnClickListener,Imizurlconnection {
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String TAG = "GCM";
    Context context;
    String regid;
    String targetip;
    uploadToken taskuploadtoken;
    /**
     * Preference flag where false means the current token still needs uploading; onCreate resets
     * it to false whenever a new token arrives.
     */
    static final String ISTOKENUPLOAD="istokenupload";
    mizurlconnection getdatatask=null;
    boolean isnullstock=true;
    int reusedcount=0;
    /**
     * While bgvc_sign is unset, the dialog is shown and false is returned, so the calling handler
     * stops. Only the positive button stores true, with a synchronous commit, and the user then
     * has to tap again to proceed. Any exception lets navigation through.
     */
    Boolean checkSign() {
        try {
           if(!app.appnd.getBoolean("bgvc_sign",false)){
               new AlertDialog.Builder(this)
                       .setTitle("選股達人")
                       .setMessage("將儘可能提供正確可靠的資訊，若因任何資料不正確或疏漏而衍生損害或損失，恕不負任何法律責任。" )
                       .setPositiveButton("我瞭解了", new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               app.appndeditor.putBoolean("bgvc_sign",true);
                               app.appndeditor.commit();
                           }
                       })
                       .create().show();
               return false;
           }
        } catch(Exception ex) {

        }
        return true;
    }

    public void summary_click(View view) {
        try {
            app.logTrace("summarymain_click");
            if(!checkSign())
                return;
            Intent intent=new Intent(getApplicationContext(), vcvc.class);

            Bundle bundle=new Bundle();
            bundle.putString("fg","summarymainfg");
            bundle.putString("showad","showad");

            intent.putExtras(bundle);

            startActivity(intent);
        } catch (Exception ex) {
        }
    }
    public void bg_click(View view) {
        try {
            app.logTrace("bg_click");
            if(!checkSign())
                return;
            Intent intent=new Intent(getApplicationContext(), vcvc.class);

            Bundle bundle=new Bundle();
            bundle.putString("fg","bgfg");
            // Unlike the other handlers, this one passes the class name under "pvc" instead of the
            // "showad" extra.
            bundle.putString("pvc",clsname);

            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void realtime_click(View view) {
        try {
            app.logTrace("realtime_click");
            if(!checkSign())
                return;
            Intent intent=new Intent(getApplicationContext(), vcvc.class);

            Bundle bundle=new Bundle();
            bundle.putString("fg","realtimefg");
            bundle.putString("showad","showad");

            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void fav_click(View view) {
        try {
            app.logTrace("fav_click");
            if(!checkSign())
                return;
            Intent intent=new Intent(getApplicationContext(), vcvc.class);

            Bundle bundle=new Bundle();
            bundle.putString("fg","fav2fg");
            bundle.putString("showad","showad");

            intent.putExtras(bundle);
            startActivity(intent);

        } catch(Exception ex){

        }
    }

    public void choose_click(View view) {
        try {
            app.logTrace("choose_click");
            if(!checkSign())
                return;
            Intent intent=new Intent(getApplicationContext(), vcvc.class);

            Bundle bundle=new Bundle();
            bundle.putString("fg","chooseFG");
            bundle.putString("showad","showad");

            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void root_click(View view) {
        try {
            app.logTrace("root_click");
            if(!checkSign())
                return;
            // The last charted stock comes from preferences, with fixed defaults for code, name
            // and chart type on first use; the values go both into app and into the bundle.
            app.chartcode = app.appnd.getString("chartcode", "1101");
            app.chartcpname= app.appnd.getString("chartcpname", "台泥");
            app.charttype = app.appnd.getString("charttype", "d");

            Bundle bundle=new Bundle();
            bundle.putString("code",app.chartcode);
            bundle.putString("cname",app.chartcpname);
            bundle.putString("fg","rootFG");
            bundle.putString("showad","showad");

            Intent intent = new Intent(getApplicationContext(), vcvc.class);
            intent.putExtras(bundle);

            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns an empty string both when nothing is stored and when the stored ID belongs to
     * another versionCode, so onCreate requests a new token in either case. The Integer.MIN_VALUE
     * default makes an ID saved without a version count as stale.
     */
    private String getRegistrationId(Context context) {
        String registrationId = app.appnd.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = app.appnd.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * The checked NameNotFoundException is rethrown unchecked, so callers need no handler for it.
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
     * Saves the ID together with the current versionCode, which getRegistrationId compares on the
     * next launch; commit writes synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);

        app.appndeditor.putString(PROPERTY_REG_ID, regId);
        app.appndeditor.putInt(PROPERTY_APP_VERSION, appVersion);
        app.appndeditor.commit();

    }

    private void sendRegistrationIdToBackend(){

    }


    @Override
    public void onCreate(Bundle b) {
        isThisShowAD =true;
        super.onCreate(b);
        try {
            setContentView(R.layout.mainvc);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.mainLayout);
            getLayoutInflater().inflate(R.layout.intervalkb, linearLayout, false);

            context = getApplicationContext();
            // A new token is requested only when no valid cached ID exists; otherwise the cached
            // ID is uploaded again unless ISTOKENUPLOAD is already true.
            if (checkPlayServices()) {
                regid = getRegistrationId(context);

                if (regid.isEmpty()) {
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    // On failure nothing is stored, so the next onCreate asks
                                    // again.
                                    if (!task.isSuccessful()) {
                                        Log.w(TAG, "getInstanceId failed", task.getException());
                                        return;
                                    }

                                    // Get new Instance ID token
                                    regid = task.getResult().getToken();
                                    storeRegistrationId(context,regid);

                                    // The flag is reset before the upload starts, so a new token
                                    // counts as not uploaded until it is set back to true.
                                    app.appndeditor.putBoolean(ISTOKENUPLOAD, false);
                                    app.appndeditor.apply();
                                    taskuploadtoken = new uploadToken();
                                    taskuploadtoken.execute(regid);
                                }
                            });
                } else {
                    if (!app.appnd.getBoolean(ISTOKENUPLOAD,false)) {
                        taskuploadtoken = new uploadToken();
                        taskuploadtoken.execute(regid);
                    }
                }
            } else {
                Log.i(TAG, "No valid Google Play Services APK found.");
            }

            // Shows the disclaimer at launch if it has not been accepted yet; the return value is
            // ignored here.
            checkSign();

        } catch (Exception ex) {
            // Any failure during setup is only printed, and the activity keeps whatever was set up
            // before the failing step.
            System.out.println(ex.getLocalizedMessage());
        }
    }

    @Override
    public void onResume() {
        if(isFirstLoad) {
        }
        super.onResume();
    }

}

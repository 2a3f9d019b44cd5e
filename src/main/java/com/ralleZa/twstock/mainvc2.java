/*
 * Main tabbed activity: a ViewPager of five pages kept in step with a TabLayout, plus a rootFG
 * fragment placed in the flroot container. It also forwards the banner-ad lifecycle and registers
 * a push token at startup. The pager adapter wraps pages 0–3 inside an unFG host under a tag, and
 * keeps weak references to live pages so OnRefreshFav2 can find the fav2fg child in each one and
 * refresh it. Registration reads a cached token from app.appnd and treats it as absent when the
 * stored app version differs; in that case it fetches a new Firebase instance ID, stores it with
 * the version and hands it to uploadToken. For a cached token, an upload flag decides whether it
 * is sent again. Most of onCreate runs inside one try, so a failure skips the remaining setup
 * steps and only prints the message.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;


public class mainvc2 extends templatevc  implements View.OnClickListener,Imizurlconnection, templatefg.OnRefreshFav2Listener, templatefg.OnCallRootListener {
    /**
     * Preference key for the versionCode the stored registration ID was saved under;
     * getRegistrationId compares it with the installed version.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";
    FragmentManager fm;//添加fragment使用
    ViewPager pager;
    fragAdapter fragadapter;
    mizurlconnection getdatatask = null;
    boolean isnullstock = true;
    int reusedcount = 0;

    //banner ad
    AdView adView;

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and keep only their saved state, so
     * live pages are tracked in the map below rather than assumed to exist.
     */
    public class fragAdapter extends FragmentStatePagerAdapter {

        public fragAdapter(FragmentManager fm) {
            super(fm);
        }
        public int pageIndex;
        /**
         * Maps each position to a weak reference of the page currently instantiated there. Entries
         * are added in instantiateItem and removed in destroyItem, and a reference cleared by the
         * collector yields null.
         */
        private final SparseArray<WeakReference<Fragment>> instantiatedFragments
                = new SparseArray<>();
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass may return a page restored from saved state instead of a fresh
            // getItem result, so the record is taken from its return value.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            instantiatedFragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Removed before the superclass tears the page down, so getFragment stops handing out
            // a page that is being destroyed.
            instantiatedFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns the live page at a position, or null when that page is not instantiated or has
         * been collected; callers must check for null.
         */
        public Fragment getFragment(final int position) {
            final WeakReference<Fragment> wr = instantiatedFragments.get(position);
            if (wr != null) {
                return wr.get();
            } else {
                return null;
            }
        }
        @Override
        public Fragment getItem(int index) {
            // Initialize fragments.
            unFG insideFragment = new unFG();

            // Pages 0–3 are each wrapped in an unFG that holds the real fragment under a tag,
            // which OnRefreshFav2 later looks up in the child manager. Page 4 returns bgfg
            // directly, unwrapped. Since getCount is 5, the default branch is not reached by the
            // pager.
            switch (index) {

                case 0:
                    insideFragment.setFG(new fav2fg(),"fav2fg");
                    break;
                case 1:
                    insideFragment.setFG(new chooseFG(),"choosefg");
                    break;
                case 2:
                    insideFragment.setFG(new realtimefg(),"realtimefg");
                    break;
                case 3:
                    insideFragment.setFG(new summarymainfg(),"summarymainfg");
                    break;
                case 4:
                    return new bgfg();
                default:
                    insideFragment.setFG(new chooseFG(),"choosefg");
            }
            return insideFragment;
        }
        @Override
        public int getCount() {
            // Must match the five tabs added in onCreate and the cases in getItem.
            return 5;  //Count Of Fragment
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles stay empty because the tab labels are set on the TabLayout directly in
            // onCreate.
            return "";
        }
    }
    @Override
    public void OnRefreshFav2(int index) {
        try {
            // Visits every position, skips pages that are not alive, and calls refreshPage(index)
            // on any fav2fg registered under the tag set in getItem. Any exception ends the loop
            // silently, so later pages are then not refreshed.
            for (int i = 0; i < fragadapter.getCount(); i ++) {
                Fragment fg=fragadapter.getFragment(i);
                if(fg!=null){
                    Fragment favfg = fg.getChildFragmentManager().findFragmentByTag("fav2fg");
                    if(favfg!=null){
                        ((fav2fg)favfg).refreshPage(index);
                    }
                }
            }
        } catch (Exception e) {}
    }
    @Override
    public void OnCallRoot() {
        // rootfg is assigned in onCreate; a call arriving before that would throw
        // NullPointerException.
        rootfg.getdata();
    }

    rootFG rootfg;

    Context context;
    String regid;
    String SENDER_ID = "YOUR_SENDER_ID";
    uploadToken taskuploadtoken;
    static final String ISTOKENUPLOAD = "istokenupload";
    static final String TAG = "GCM";
    @Override
    public void onResume() {
        if (isFirstLoad) {
        }
        super.onResume();

        //banner ad
        if (adView != null) {
            adView.resume();
        }
    }
    @Override
    public void onPause() {
        //banner ad
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onDestroy() {
        //banner ad
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    String targetip;
    /**
     * Shows the disclaimer dialog until the user taps its button, which stores bgvc_sign as true.
     * If the dialog is dismissed another way, the flag stays false and the dialog appears again on
     * the next launch. Returns false while the dialog is shown, and true otherwise, including when
     * reading the preference throws.
     */
    Boolean checkSign(){
        try {
            if (!app.appnd.getBoolean("bgvc_sign", false)) {
                new AlertDialog.Builder(this)
                        .setTitle("選股達人")
                        .setMessage("將儘可能提供正確可靠的資訊，若因任何資料不正確或疏漏而衍生損害或損失，恕不負任何法律責任。")
                        .setPositiveButton("我瞭解了", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                app.appndeditor.putBoolean("bgvc_sign", true);
                                app.appndeditor.commit();
                            }
                        })
                        .create().show();
                return false;
            }
        } catch (Exception e) {}
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both are set before super.onCreate, so the theme applies to views inflated later and the
        // flag is already in place when the base onCreate runs.
        setTheme(R.style.AppBaseTheme);
        isThisShowAD=true;
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.mainvc2);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Publishes this activity on the shared app object; the chart code, name and type are
            // restored from preferences, with fixed defaults on first run.
            app.mainvc2=this;
            //初始化
            app.chartcode=app.appnd.getString("chartcode","1101");
            app.chartcpname=app.appnd.getString("chartcpname","台泥");
            app.charttype=app.appnd.getString("charttype","d");
            // Get the fragmentmanager store in memory .
            fm = getSupportFragmentManager();
            // Get fragment adapter.
            fragadapter = new fragAdapter(fm);
            // Get viewpager.
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(fragadapter);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab1);
            tabLayout.addTab(tabLayout.newTab().setText("投資組合"));
            tabLayout.addTab(tabLayout.newTab().setText("選股達人"));
            tabLayout.addTab(tabLayout.newTab().setText("盤中即時"));
            tabLayout.addTab(tabLayout.newTab().setText("三大法人"));
            tabLayout.addTab(tabLayout.newTab().setText("大單進出"));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            // Links both ways: swiping pages selects the matching tab, and tapping a tab moves the
            // pager. Tab order must therefore match the getItem positions.
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }


            });
            //樹狀圖
            rootfg = new rootFG();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Uses replace with a tag, so when the activity is recreated the restored root
            // fragment is swapped for the new rootfg instance instead of stacking under it.
            fragmentTransaction.replace(R.id.flroot, rootfg,"rootfg");
            fragmentTransaction.commit();

            //GCM============
            context = getApplicationContext();

            // An empty cached ID (missing, or saved under another app version) triggers an
            // asynchronous Firebase request. A valid cached ID is uploaded only while the upload
            // flag is false.
            if (checkPlayServices()) {
                regid = getRegistrationId(context);
                if (regid.isEmpty()) {
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    // On failure nothing is stored, so the next launch finds no
                                    // cached ID and requests one again.
                                    if (!task.isSuccessful()) {
                                        Log.w(TAG, "getInstanceId failed", task.getException());
                                        return;
                                    }

                                    // Get new Instance ID token
                                    regid = task.getResult().getToken();
                                    // Saves the token with the current versionCode, then clears
                                    // the upload flag before starting the upload. A later launch
                                    // therefore uploads the cached token again unless the flag has
                                    // been set to true by then.
                                    storeRegistrationId(context, regid);
                                    app.appndeditor.putBoolean(ISTOKENUPLOAD, false);
                                    app.appndeditor.apply();
                                    taskuploadtoken = new uploadToken();
                                    taskuploadtoken.execute(regid);
                                }
                            });
                } else {
                    boolean istokenupload = app.appnd.getBoolean(ISTOKENUPLOAD, false);
                    if (!istokenupload) {
                        taskuploadtoken = new uploadToken();
                        taskuploadtoken.execute(regid);
                    }
                }
            } else {
                Log.i(TAG, "No valid Google Play Services APK found.");
            }
            // 顯示警語
            checkSign();
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());

        }
    }

    /**
     * Returns the installed versionCode; failing to find the app's own package is rethrown as an
     * unchecked exception.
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
     * Example: a token saved under versionCode 12 and read after an update to 13 returns "", so
     * onCreate requests a new token. A missing version defaults to Integer.MIN_VALUE, which never
     * equals an installed versionCode.
     */
    private String getRegistrationId(Context context) {
        String registrationId = app.appnd.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = app.appnd.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * commit writes synchronously; here it runs inside the Firebase completion callback.
     */
    private void storeRegistrationId(Context context, String regid) {
        int appVersion = getAppVersion(context);
        app.appndeditor.putString(PROPERTY_REG_ID, regid);
        app.appndeditor.putInt(PROPERTY_APP_VERSION, appVersion);
        app.appndeditor.commit();
    }
    private void sendRegistrationIdToBackend() {
    }
}

/*
 * Base fragment with shared setup for subclasses. onAttach keeps the host as a callback listener
 * for each interface it implements, and onCreateView opens a preferences file named after the
 * runtime class, records the fragment as app.currentFG and creates a DataBaseHelper. findViewById
 * searches llRoot, and loopViews routes control clicks to onClick, where the popup button hides
 * this fragment and shows the one tagged prevFG. The network callbacks and dispatchTouchEvent are
 * empty hooks.
 */
package com.ralleZa.twstock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;

public class templatefg extends Fragment implements View.OnClickListener {

    SharedPreferences settings;
    SharedPreferences.Editor settingseditor;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    LinearLayout vfooter;

    LinearLayout llRoot;

    public ProgressDialog m_ProgressDialog;

    public Boolean isFirstLoad = true;

    /**
     * Static, so these flags are shared by every instance of every subclass.
     */
    public static boolean isMenuOpened = false;

    public static boolean isAppWentToBg = false;
    public static boolean isWindowFocused = false;
    public static boolean isBackPressed = false;

    public ApplicationBanner app;

    public DataBaseHelper mizsql;

    ImageButton btnpop;

    public String prevFG;


    public SharedPreferences vcnd;
    public SharedPreferences.Editor vcndeditor;
    String clsname;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // Each listener is kept only when the host implements that interface; otherwise it stays
        // null.
        if(context instanceof OnCallRootListener){
            oncallroot_listener = (OnCallRootListener) context;
        }

        if(context instanceof OnRefreshFav2Listener){
            onrefrehfav2_listener =(OnRefreshFav2Listener) context;
        }
    }
    OnRefreshFav2Listener onrefrehfav2_listener;

    public interface OnRefreshFav2Listener{
        public void OnRefreshFav2(int index);
    }
    public interface OnCallRootListener{
        public void OnCallRoot();
    }

    OnCallRootListener oncallroot_listener;

    LinearLayout adlayout;
    public Boolean isThisShowAD = false;
    public Boolean isThisShowNews = false;

    ListView tblview;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        try {
            // The popup button shows only on tablets; if llRoot is unset or the button is absent,
            // the exception is caught and nothing changes.
            btnpop = (ImageButton) findViewById(R.id.btnpop);
            if(app.isTabletDevice(getContext())){
                btnpop.setVisibility(View.VISIBLE);
            }
            else{
                btnpop.setVisibility(View.GONE);
            }


        }catch (Exception e) {
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        clsname = this.getClass().getName();
        // Named after the runtime class, so each subclass gets its own preferences file.
        vcnd = getActivity().getSharedPreferences(clsname, Context.MODE_PRIVATE);
        vcndeditor = vcnd.edit();

        app = (ApplicationBanner) getActivity().getApplication();
        app.currentFG = this;

        mizsql = new DataBaseHelper(getActivity());

        // Returning null leaves this base fragment with no view of its own.
        return null;

    }

    @Override
    public void onClick(View v){

        int id = v.getId();

        if(id == R.id.btnpop){
            btnpop_click();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // True only until the first onResume.
        isFirstLoad = false;
    }

    public ApplicationBanner getApp(){
        return app;
    }

    public View findViewById(int id) {
        // -1 is View.NO_ID, so no search is made for it.
        if (id == -1)
            return null;

        return llRoot.findViewById(id);
    }

    /**
     * Walks the tree depth-first, making this fragment the click listener of each Button,
     * EditText, ImageButton or Switch and descending into any other ViewGroup.
     */
    public void loopViews(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i); // 取得 layout 裡的 view

            if (view instanceof Button) { // 如何是 button 加入 listener
                view.setOnClickListener(this);
            } else if (view instanceof EditText) { // 如何是 edittext 加入 listener
                view.setOnClickListener(this);
            } else if (view instanceof ImageButton) { // 如何是 imagebutton 加入 listener
                view.setOnClickListener(this);
            } else if (view instanceof Switch) { // 如何是 switch 加入 listener
                view.setOnClickListener(this);
            } else if (view instanceof ViewGroup) { // 如果是 view group, 執行 loopViews method
                loopViews((ViewGroup) view);
            }
        }
    }

    public void btnpop_click() {
        try {
            // With no parent fragment this throws before the transaction starts; the exception is
            // caught and nothing is shown or hidden.
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            Fragment prev = fm.findFragmentByTag(prevFG);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.show(prev);
            transaction.hide(this);
            transaction.commit();
        }catch(Exception ex){
        }

    }

    /**
     * Fragment has no such framework method, so this runs only when called explicitly.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
    }





    /**
     * Empty defaults; a subclass reacts to a connection only by overriding these.
     */
    public void mizUrlConnectionDidFailWithError(Exception ex,mizurlconnection connection){

    }

    public void mizUrlConnectionDidFinishLoadingHTML(String html,mizurlconnection connection){

    }

    public void mizUrlConnectionDidFinishLoadingFile(File file,mizurlconnection connection){

    }




}

/*
 * Shows a grid of items read from the JSON in the hosting activity's intent, optionally narrowed
 * to the app's favourites, and routes taps to the next screen. onCreateView parses the extras into
 * arrdata, and both it and filter_click rebuild the grid adapter through getData, which reads the
 * shared app.isfavfilter flag. onClick dispatches the button and switch events. On tablets,
 * navigation swaps fragments or calls the root listener; on phones it starts a vcvc activity.
 */
package com.ralleZa.twstock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class chooselistFG extends templatefg implements AdapterView.OnItemClickListener, View.OnClickListener {
    TextView lbltitle, lbldate;
    /**
     * arrdata holds the "detail" array from the extras; arrfilter is rebuilt on every getData call
     * while the favourite filter is on.
     */
    JSONArray arrdata, arrfilter;
    JSONObject nd;
    Bundle pvcbundle;
    Switch swfilter;

    // The GridView
    private GridView gridView;
    // The gridview custom adapter
    private svadapter customGridAdapter;

    @Override
    public void onClick(View v) {
        super.onClick(v);  // run parent's onClick too.

        switch (v.getId()) {
            case R.id.btnfav:
                btnfav_click(v);
                break;
            // Both segment buttons take the same route to the second list.
            case R.id.btnseg0:
                btnseg_click(v);
                break;
            case R.id.btnseg1:
                btnseg_click(v);
                break;
            case R.id.swfilter:
                filter_click(v);
                break;
        }
    }

    public void btnfav_click(View view) {
        try {
            app.btnfav_click(getContext(), arrdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//btnfav_click

    public void btnseg_click(View view) {

        // The index is saved with the synchronous commit before navigating, so it is stored before
        // this fragment is removed or its activity finishes.
        app.appndeditor.putInt("chooselist_index", 2);
        app.appndeditor.commit();
        // These keys tell vcvc which fragment to host and to show ads; the intent carrying them is
        // only started in the phone branch.
        pvcbundle.putString("fg", "chooselist2FG");
        pvcbundle.putString("showad", "showad");
        Intent intent = new Intent(getApp(), vcvc.class);
        intent.putExtras(pvcbundle);
        if (app.isTabletDevice(getContext())) {
            FragmentManager fm = this.getParentFragment().getChildFragmentManager();
            // The parent view's id is used as the container id for the new fragment, so that
            // container must have an id; the new fragment keeps this fragment's prevFG.
            View v = (View) this.getView().getParent(); // v  = the hosted layout, which hosts this fragment

            FragmentTransaction ft = fm.beginTransaction();
            chooselist2FG fg = new chooselist2FG();
            fg.prevFG = prevFG;
            // Remove and add are in one transaction, so the swap happens in a single step on
            // commit.
            ft.remove(this);
            ft.add(v.getId(), fg, "chooselist2fg");
            ft.commit();
        } else {
            // Finishing after starting vcvc keeps this list off the back stack.
            startActivity(intent);
            getActivity().finish();
        }


    }//btnseg_click

    public void filter_click(View view) {
        Switch sw = (Switch) view;
        // The shared flag must be set before getData runs, because getData reads it to decide
        // whether to filter; apply() writes the preference in the background.
        app.isfavfilter = sw.isChecked();
        try {

            app.appndeditor.putBoolean("isfavfilter", sw.isChecked());
            app.appndeditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Prepare the items for the gridview
        customGridAdapter = new svadapter(getContext(), R.layout.row_grid, getData());
        // Set the data behind the gridView
        gridView.setAdapter(customGridAdapter);
    }

    // Prepare the gridview items, limited to favourites when the filter is on
    private ArrayList<svitem> getData() {
        final ArrayList<svitem> list = new ArrayList<>();

        JSONArray arrsrc;
        try {
            // Example: arrdata codes "x", "y", "z" with favourites "z", "x" give arrfilter the
            // favourite entries for "x" and then "z". The order follows arrdata, and the stored
            // object comes from app.arrfav, so that object must also carry "cname".
            if (app.isfavfilter) {
                arrfilter = new JSONArray();
                for (int i = 0; i < arrdata.length(); i++) {
                    JSONObject d1 = arrdata.getJSONObject(i);
                    for (int j = 0; j < app.arrfav.length(); j++) {
                        JSONObject d2 = app.arrfav.getJSONObject(j);
                        if (d1.getString("code").equals(d2.getString("code"))) {
                            arrfilter.put(d2);
                            // Stopping at the first match means duplicate codes in app.arrfav
                            // still add only one entry per arrdata item.
                            break;
                        }
                    }
                }
                arrsrc = arrfilter;
            } else {
                arrsrc = arrdata;
            }
            // Each entry needs "code" and "cname"; a missing key throws, and the catch returns the
            // items added so far. A null arrdata also throws, which yields an empty list.
            for (int i = 0; i < arrsrc.length(); i++) {
                JSONObject nd = arrsrc.getJSONObject(i);
                list.add(new svitem(nd.getString("code"), nd.getString("cname"), 0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        isThisShowAD = true;

        //  use  isThisShowAD which set before set the layout
        super.onCreateView(inflater, container, savedInstanceState);

        // set the root layout
        llRoot = (LinearLayout) inflater.inflate(R.layout.chooselistvc, container, false);


        // use llRoot to find the layout
        loopViews(llRoot);


        // Keeps the screen on while the activity's window is visible.
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lbltitle = (TextView) findViewById(R.id.lbltitle);
        lbldate = (TextView) findViewById(R.id.lbldate);
        swfilter = (Switch) findViewById(R.id.swfilter);

        // setChecked restores the saved state without a click event, so no rebuild happens here.
        swfilter.setChecked(app.isfavfilter);
        try {

            // The extras must hold "jsonstr", a JSON object with "cname" and a "detail" array,
            // plus "date". If any of these is missing, the exception skips the grid and ad setup,
            // and the bare layout is still returned.
            pvcbundle = getActivity().getIntent().getExtras();

            nd = new JSONObject(pvcbundle.getString("jsonstr"));
            lbltitle.setText(nd.getString("cname"));
            lbldate.setText(pvcbundle.getString("date"));
            arrdata = nd.getJSONArray("detail");

            //Initialize gridView the layout fragment
            gridView = (GridView) findViewById(R.id.sv);

            //Prepare the items for the gridview
            customGridAdapter = new svadapter(getContext(), R.layout.row_grid, getData());

            // Set the data behind the gridView
            gridView.setAdapter(customGridAdapter);
            // Click event for single gridview item
            gridView.setOnItemClickListener(this);

            // show adview
            //for fragment:  call showgadi of the hosting activity
            ((templatevc) getActivity()).showgadi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return llRoot;

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {

            // position indexes the adapter's own list, which is the filtered one while the filter
            // is on, so the item matches the tapped cell.
            svitem item = customGridAdapter.arrdata.get(position);
            // The code and name are stored on the shared app object as well as in the bundle.
            app.chartcode = item.code;
            app.chartcpname = item.cname;
            Bundle b = new Bundle();

            b.putString("code", item.code);
            b.putString("cname", item.cname);

            // The full unfiltered arrdata is sent as a JSON string, not just the visible items.
            b.putString("arrdata", arrdata.toString());
            b.putString("fg", "rootFG");
            b.putString("showad", "showad");

            app.logTrace("chooselistvc_rootvc");

            // On tablets the root listener is called with no arguments; on phones vcvc is started
            // with fg "rootFG" and opens on top of this activity.
            if (app.isTabletDevice(getContext())) {
                oncallroot_listener.OnCallRoot();
            } else {
                Intent intent = new Intent(getApp(), vcvc.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }//onItemClick

}

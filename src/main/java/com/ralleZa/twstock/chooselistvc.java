/*
 * Activity form of the same chooser: it reads the item list from its intent extras and shows it in
 * a grid that can be narrowed to the app's favourites. onCreate parses the extras into arrdata and
 * fills the grid through getData, which filter_click calls again after changing the shared
 * app.isfavfilter flag. Unlike the fragment form, it navigates only by starting activities,
 * opening chooselist2vc or rootvc.
 */
package com.ralleZa.twstock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class chooselistvc extends templatevc implements AdapterView.OnItemClickListener {
    TextView lbltitle, lbldate;
    /**
     * arrfilter is rebuilt on every filtered getData call.
     */
    JSONArray arrdata, arrfilter;
    JSONObject nd;
    Bundle pvcbundle;
    Switch swfilter;

    // The GridView
    private GridView gridView;
    // The gridview custom adapter
    private svadapter customGridAdapter;

    public void btnfav_click(View view) {
        try {
            app.btnfav_click(this, arrdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//btnfav_click

    public void btnseg_click(View view) {
        // The index is saved with a synchronous commit before this activity finishes.
        app.appndeditor.putInt("chooselist_index", 2);
        app.appndeditor.commit();
        Intent intent = new Intent(getApplicationContext(), chooselist2vc.class);
        // The extras this activity received are passed on unchanged, so chooselist2vc gets the
        // same "jsonstr" and "date".
        intent.putExtras(pvcbundle);
        startActivity(intent);
        // finish() takes this list off the back stack.
        finish();
    }//btnseg_click

    public void filter_click(View view) {
        Switch sw = (Switch) view;
        // The flag must change before getData, which reads it; apply() writes the preference
        // asynchronously.
        app.isfavfilter = sw.isChecked();
        try {

            app.appndeditor.putBoolean("isfavfilter", sw.isChecked());
            app.appndeditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Prepare the items for the gridview
        customGridAdapter = new svadapter(this, R.layout.row_grid, getData());
        // Set the data behind the gridView
        gridView.setAdapter(customGridAdapter);
    }

    // Prepare the gridview items, limited to favourites when the filter is on
    private ArrayList<svitem> getData() {
        final ArrayList<svitem> list = new ArrayList<>();

        JSONArray arrsrc;
        try {
            // Matching is by "code", keeps arrdata's order and stores the app.arrfav entry. For
            // example, data "a", "b" with favourite "b" yields only the favourite "b" entry.
            if (app.isfavfilter) {
                arrfilter = new JSONArray();
                for (int i = 0; i < arrdata.length(); i++) {
                    JSONObject d1 = arrdata.getJSONObject(i);
                    for (int j = 0; j < app.arrfav.length(); j++) {
                        JSONObject d2 = app.arrfav.getJSONObject(j);
                        if (d1.getString("code").equals(d2.getString("code"))) {
                            arrfilter.put(d2);
                            // Only the first matching favourite is taken for each data item.
                            break;
                        }
                    }
                }
                arrsrc = arrfilter;
            } else {
                arrsrc = arrdata;
            }
            // A missing "code" or "cname" throws and returns the items built so far; a null
            // arrdata gives an empty list.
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
    public void onCreate(Bundle savedInstanceState) {
        isThisShowAD = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooselistvc);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lbltitle = (TextView) findViewById(R.id.lbltitle);
        lbldate = (TextView) findViewById(R.id.lbldate);
        swfilter = (Switch) findViewById(R.id.swfilter);

        // Restores the saved switch state without a click event.
        swfilter.setChecked(app.isfavfilter);
        try {

            // Expects "jsonstr" with "cname" and a "detail" array, plus "date". Missing data skips
            // the grid and ad setup and leaves the screen empty.
            pvcbundle = getIntent().getExtras();

            nd = new JSONObject(pvcbundle.getString("jsonstr"));
            lbltitle.setText(nd.getString("cname"));
            lbldate.setText(pvcbundle.getString("date"));
            arrdata = nd.getJSONArray("detail");

            //Initialize gridView
            gridView = (GridView) findViewById(R.id.sv);
            //Prepare the items for the gridview
            customGridAdapter = new svadapter(this, R.layout.row_grid, getData());
            // Set the data behind the gridView
            gridView.setAdapter(customGridAdapter);
            // Click event for single gridview item
            gridView.setOnItemClickListener(this);

            showgadi();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {

            // position counts within the adapter's list, so it still matches the tapped cell when
            // the list is filtered.
            svitem item = customGridAdapter.arrdata.get(position);
            app.chartcode = item.code;
            app.chartcpname = item.cname;
            Bundle b = new Bundle();

            b.putString("code", item.code);
            b.putString("cname", item.cname);

            // rootvc receives the full unfiltered list as JSON text, along with the tapped code
            // and name.
            b.putString("arrdata", arrdata.toString());

            app.logTrace("chooselistvc_rootvc");
            Intent intent = new Intent(getApplicationContext(), rootvc.class);
            intent.putExtras(b);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }//onItemClick
}

/*
 * Keeps a paged list of favourite stock codes. The segment buttons in llseg pick a page, and
 * getData filters app.arrfav down to that page into arrlist, the list the grid adapter displays,
 * and into arrdata. savejson writes the page back into app.arrfav and persists the whole array as
 * JSON under the preference key "fav". New codes are typed on a keypad dialog, where each keypress
 * runs filterdata, which looks the code up in the symbol table and adds it once a row matches. A
 * long press switches the grid into delete mode, where removeitem drops entries, and the done
 * button switches back; tapping an item opens rootvc for that code.
 */
package com.ralleZa.twstock;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class favvc extends templatevc implements  View.OnClickListener, AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
    public Button btngrp0, btndone;
    LinearLayout llseg;
    Dialog dgcode;

    /**
     * Every segment is first restyled as unselected according to its position (first, last or
     * middle), then the tapped one is marked selected and its page is reloaded; with a single
     * button, index 0 takes the left drawable before the last-index check is reached.
     */
    public void btnseg_click(View view) {
        for(int i=0;i<llseg.getChildCount();i++) {
            Button btn = (Button) llseg.getChildAt(i);
            if (i == 0)
                btn.setBackgroundResource(R.drawable.segleft0);
            else if (i == llseg.getChildCount()-1)
                btn.setBackgroundResource(R.drawable.segright0);
            else
                btn.setBackgroundResource(R.drawable.segcenter0);
            btn.setTextColor(Color.rgb(0,122,255));
            if (btn == view) {
                if (i == 0)
                    btn.setBackgroundResource(R.drawable.segleft1);
                else if(i == llseg.getChildCount()-1)
                    btn.setBackgroundResource(R.drawable.segright1);
                else
                    btn.setBackgroundResource(R.drawable.segcenter1);
                btn.setTextColor(Color.WHITE);
                try {
                    selectedSegmentIndex = i;
                    // arrlist is refilled in place rather than reassigned because the adapter was
                    // built on this same list object; a new list would leave the grid showing the
                    // old page.
                    arrlist.clear();
                    arrlist.addAll(getData());
                    customGridAdapter.notifyDataSetChanged();
                } catch (Exception ex) {

                }


            }
        }

    }

    /**
     * Page number matched against each favourite's "page" field; it stays 0 until a segment is
     * tapped.
     */
    int selectedSegmentIndex=0;
    private GridView gridView;
    private svadapter2 customGridAdapter;
    ArrayList<svitem> arrlist;
    JSONArray arrdata;
    TextView lbltitle, lbldate;
    EditText txtcode;

    /**
     * Wrapper whose only key set here is "arrdata"; its string form is what savejson stores in the
     * "fav" preference.
     */
    JSONObject favoritesRoot = new JSONObject();

    /**
     * arrlist holds only the current page, so that page's entries in app.arrfav are replaced
     * wholesale while entries of other pages are left as they are.
     */
    void savejson() {
        try {
            // Codes are compared as strings, so "1101" sorts before "2330" but "99" sorts after
            // "1101"; because arrlist backs the adapter, the grid shows this order once notified.
            Collections.sort(arrlist, new Comparator<svitem>() {
                @Override
                public int compare(svitem a, svitem b) {
                    return a.code.compareTo(b.code);
                }
            });
            // Walks backwards so that removing index i cannot shift entries not yet visited;
            // entries without "page" read as -1 and are never removed.
            for (int i = app.arrfav.length()-1; i >= 0; i--) {
                JSONObject item = app.arrfav.getJSONObject(i);
                if (item.optInt("page", -1) == selectedSegmentIndex)
                    app.arrfav.remove(i);

            }
            for (int i = 0; i < arrlist.size(); i++) {
                svitem stock = arrlist.get(i);

                JSONObject item=new JSONObject();
                item.put("code",stock.code);
                item.put("cname",stock.cname);
                // Each item keeps its own page, which getData and filterdata both set to
                // selectedSegmentIndex.
                item.put("page",stock.page);

                app.arrfav.put(item);
            }

            favoritesRoot.put("arrdata",app.arrfav);
            app.appndeditor.putString("fav", favoritesRoot.toString());
            // apply persists asynchronously, but app.arrfav in memory is already updated by this
            // point.
            app.appndeditor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after every keypad digit. An exact match adds the code to the current page unless it is
     * already there, while no match clears the input only once it reaches four characters, so a
     * partial code keeps growing. Typing 2, 3, 3, 0 queries "2", "23", "233", then "2330", and the
     * first query that finds a row adds that code.
     */
    void filterdata() {
        // single quotes are doubled so the code cannot break out of the SQL literal
        String sql = String.format("select code,cpname from symbol where code='%s'",
                txtcode.getText().toString().replace("'", "''"));

        if (mizsql.checkDataBase() == false)
            return;
        mizsql.openDataBase();
        Cursor cur = mizsql.query(sql);
        if (cur.getCount() > 0) {

            boolean findexist = false;
            for(svitem item : arrlist) {
                // Duplicates are checked per page only, so the same code can sit on several pages.
                if(item.code!=null && item.code.equals(txtcode.getText().toString()) && item.page == selectedSegmentIndex) {
                    findexist = true;
                    Toast.makeText(getApplicationContext(), String.format("股票代號 %s 已存在", txtcode.getText().toString()), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            // The cursor and database are closed here because this return skips the closing calls
            // at the end of the method.
            if(findexist) {
                txtcode.setText("");
                cur.close();
                mizsql.close();
                return;
            }

            // Only the first matching row is used, and its cpname becomes the item's cname.
            cur.moveToPosition(0);
            try {
                svitem x = new svitem(cur.getString(0),cur.getString(1),selectedSegmentIndex);
                arrlist.add(x);
                savejson();
                customGridAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            txtcode.setText("");
        }
        else if(cur.getCount() == 0 && txtcode.length()>=4) {
            // Reached only when nothing matched and the input has four or more characters.
            Toast.makeText(getApplicationContext(), String.format("無此股票代號(%s)", txtcode.getText().toString()), Toast.LENGTH_SHORT).show();
            txtcode.setText("");
        }
        cur.close();
        mizsql.close();
    }

    public void txtcode_click(View view) {
        dgcode.show();
    }

    /**
     * Dispatches on the pressed key's label: the close and clear resource strings are checked
     * first, and any other label is appended to the input as a digit.
     */
    public void btncode_click(View view) {
        String t=((Button) view).getText().toString();
        if (t.equals(getString(R.string.code_close))) {
            txtcode.setText("");
            dgcode.dismiss();
        }
        else if (t.equals(getString(R.string.code_clear))) {
            txtcode.setText("");
        }
        else {
            String code=String.format("%s%s",txtcode.getText().toString(),t);
            txtcode.setText(code);
            filterdata();
        }
    }

    /**
     * index is a position in arrlist, which is the current page only; the page is re-saved before
     * the grid is refreshed.
     */
    public void removeitem(int index) {
        arrlist.remove(index);
        savejson();
        customGridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isThisShowAD =true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favvc);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lbltitle=(TextView) findViewById(R.id.lbltitle);
        lbldate=(TextView) findViewById(R.id.lbldate);
        btndone=(Button) findViewById(R.id.btndone);

        try {

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.mainLayout);

            LayoutInflater inf = getLayoutInflater();

            txtcode = (EditText) findViewById(R.id.txtcode);

            llseg= (LinearLayout) findViewById(R.id.llseg);

            btngrp0=(Button) findViewById(R.id.btngrp0);

            // Inflating against mainLayout with attachToRoot false gives the keypad that parent's
            // layout params without adding it there; it is shown only inside dgcode.
            View view = inf.inflate(R.layout.codekb, linearLayout, false);
            dgcode = new Dialog(this,
                    R.style.CustomAlertDialog);

            dgcode.setContentView(view);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dgcode.getWindow()
                    .getAttributes());
            // Stretches the keypad dialog to full width while keeping the other window attributes
            // copied just above.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dgcode.getWindow().setAttributes(lp);

            arrdata = new JSONArray();
            // Refreshes names, categories and default pages in app.arrfav before getData reads
            // from it.
            updateCategory();
            arrlist = getData();
            gridView = (GridView) findViewById(R.id.sv);
            customGridAdapter = new svadapter2(this, R.layout.row_grid, arrlist,this);
            gridView.setAdapter(customGridAdapter);
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            svitem p = customGridAdapter.arrdata.get(position);

            app.chartcode = p.code;
            app.chartcpname=p.cname;
            // The chart target is stored in app as well as passed in the bundle, and arrdata
            // carries the current page's raw favourite objects as built by getData.
            app.charttype="d";

            Bundle bundle=new Bundle();
            bundle.putString("code",p.code);
            bundle.putString("cname",p.cname);
            bundle.putString("arrdata",arrdata.toString());

            Intent intent = new Intent(getApplicationContext(), rootvc.class);
            intent.putExtras(bundle);
            startActivity(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void btndone_click(View view){
        // getChildCount counts only the cells the grid currently has laid out, so only those rows
        // are switched back.
        for(int i = 0;i<gridView.getChildCount();i++){
            FrameLayout fl = (FrameLayout) gridView.getChildAt(i);
            Button btndelete = (Button) fl.findViewById(R.id.btndelete);
            btndelete.setVisibility(View.GONE);
            Button btnitem = (Button) fl.findViewById(R.id.btnitem);
            btnitem.setEnabled(true);

        }
        btndone.setVisibility(View.GONE);
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(btndone.getVisibility()!= View.GONE) { //remove 模式忽略長按
            return false;
        }
        for(int x = 0;x<gridView.getChildCount();x++){
            FrameLayout fl = (FrameLayout) gridView.getChildAt(x);
            Button btndelete = (Button) fl.findViewById(R.id.btndelete);
            btndelete.setVisibility(View.VISIBLE);
            Button btnitem = (Button) fl.findViewById(R.id.btnitem);
            btnitem.setEnabled(false);
        }
        btndone.setVisibility(View.VISIBLE);
        // Both branches return false, leaving the long press unconsumed.
        return false;

    }

    /**
     * Also rebuilds arrdata in step with the returned list, so both hold the current page in the
     * same order. An entry missing "page", "code" or "cname" throws JSONException and is skipped.
     */
    private ArrayList<svitem> getData() {
        ArrayList<svitem> list = new ArrayList<svitem>();
        arrdata = new JSONArray();
        for (int i = 0; i < app.arrfav.length(); i++) {
            try {
                JSONObject item = app.arrfav.getJSONObject(i);
                if (item.getInt("page") != selectedSegmentIndex)
                    continue;
                svitem x = new svitem(item.getString("code"), item.getString("cname"), selectedSegmentIndex);
                list.add(x);
                arrdata.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    void reload() {

    }
    /**
     * Does nothing if the database check fails. Each favourite with a row in symbol gets cname and
     * category overwritten from the database, and a missing page becomes 0; favourites without a
     * row stay as they were. The result is then persisted through savejson.
     */
    void updateCategory() {
        String sql;
        if (mizsql.checkDataBase() == false)
            return;

        try {
            mizsql.openDataBase();
            for (int i = 0; i < app.arrfav.length(); i++) {
                JSONObject item = app.arrfav.getJSONObject(i);
                sql = String.format("select code,cpname,category from symbol where code='%s'", item.getString("code").replace("'", "''"));
                Cursor cur = mizsql.query(sql);
                if (cur.getCount() > 0) {
                    cur.moveToPosition(0);
                    item.put("cname", cur.getString(1));
                    item.put("category",cur.getString(2));
                    if (!item.has("page"))
                        item.put("page", 0);
                }
                // Each cursor is closed inside the loop, so no cursor stays open from one
                // favourite to the next.
                cur.close();
            }
            mizsql.close();
            savejson();
        } catch (Exception ex) {

        }
    }
}

/*
 * Shows a stock list from the hosting intent's JSON as three side-by-side ListViews that scroll
 * together: a checkbox column, a name column and a column of live quote cells. All the cells'
 * horizontal scroll views move with a scrolling header. refreshData parses the bundle, and
 * onResume builds one fav2cell per entry plus a favourites-only subset. assignData points the
 * shared Garrdata/Garrcell pair, which all three adapters read, at either the full lists or the
 * filtered ones. Cell refresh timers are stopped in onPause, restarted in onResume and trimmed on
 * scroll to the visible rows, and a tap flashes the row and opens the chart in a new vcvc activity
 * or through the tablet callback.
 */
package com.ralleZa.twstock;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements Ifav2cellPVC so the cells and the myhsv scroll views, which get this fragment as pvc,
 * can call back for the activity and for horizontal scroll changes.
 */
public class chooselist2FG extends templatefg implements
        View.OnClickListener, 
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,  AbsListView.OnScrollListener,
        Ifav2cellPVC {

    private ListView tblviewl;
    private ListView tblviewr;
    private ListView tblviewcb;

    private vcrAdapter radapter;
    private vclAdapter ladapter;
    private vccbAdapter cbadapter;

    Button btnedit;
    TextView lbltitle;  TextView lbldate;

    /**
     * Header strip of column titles; hsv_scrollchanged moves it to the same horizontal offset as
     * the cells.
     */
    myhsv headersv;

    LinearLayout fl0;
    LinearLayout fl1;
    LinearLayout lastSelectedRow0;
    LinearLayout lastSelectedRow1;

    Bundle pvcbundle;
    int w;  int h;
    /**
     * Last horizontal offset handled by hsv_scrollchanged; a callback reporting the same offset
     * moves nothing.
     */
    int svhx;

    TextView txtselected;
    Switch swfilter;

    JSONObject nd;
    JSONArray arrdata; JSONArray arrfilter;
    /**
     * Currently shown data, aliased by assignData to arrdata or arrfilter; the name and checkbox
     * adapters count and read rows from it, so its order must match Garrcell.
     */
    JSONArray Garrdata = new JSONArray();

    /**
     * Visible range of tblviewr recorded by onScroll; cells whose shown index falls outside it
     * have their timers stopped.
     */
    int firstVisibleRow = 0;
    int lastVisibleRow = 0;
    boolean ishsvscrolling = false;

    EditText txtcode;
    Dialog dgcode;

    public Button btndone;
    LinearLayout loconfirm;

    /**
     * One cell per arrdata entry in the same order, built in onResume and cleared by refreshData;
     * timers of all cells are managed through this list even when the filter hides them.
     */
    ArrayList<fav2cell> arrcell = new ArrayList<fav2cell>();
    /**
     * Cells whose code appears in app.arrfav, paired index by index with arrfilter.
     */
    ArrayList<fav2cell> arrcell_filter = new ArrayList<fav2cell>();
    ArrayList<fav2cell> Garrcell = new ArrayList<fav2cell>();

    @Override
    public Activity getMainThreadUI() {
        return this.getActivity();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btnfav: {
                btnfav_click(v);
            }
            break;
            case R.id.swfilter:
            {   filter_click(v);
            }
            break;
            case R.id.btnseg0:
            {
                btnseg_click(v);
            }
            break;
            case R.id.btnseg1:
            {
                btnseg_click(v);
            }
            break;

        }
    }

    public void btnfav_click(View v) {
        try {
            // Hands the whole arrdata list, not just the filtered view, to the app-level handler;
            // any exception is printed and ignored.
            app.btnfav_click(getContext(), arrdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void btnseg_click(View v) {

        // Records index 1 with commit, which writes synchronously before the screen is left.
        app.appndeditor.putInt("chooselist_index", 1);
        app.appndeditor.commit();

        Intent intent = new Intent(getApp(), vcvc.class);
        // The intent reuses the bundle this screen was opened with, adding the target fragment
        // name; it is only started on phones.
        pvcbundle.putString("fg","chooselistFG");
        pvcbundle.putString("showad","showad");
        intent.putExtras(pvcbundle);
        // On tablets the replacement chooselistFG is added to the same container in one
        // transaction that also removes this fragment, and it inherits prevFG.
        if (app.isTabletDevice(getContext()) == true) {
            FragmentManager fm = this.getParentFragment().getChildFragmentManager();
            ViewGroup container = (ViewGroup) this.getView().getParent();
            int container_id = container.getId();

            FragmentTransaction trans = fm.beginTransaction();
            chooselistFG pfg = new chooselistFG();
            pfg.prevFG = this.prevFG;
            trans.add(container_id, pfg, "chooselistfg");
            trans.remove(this);
            trans.commit();

        } else {
            // On phones a new activity shows the other list and this activity is finished.
            startActivity(intent);
            this.getActivity().finish();
        }

    }

    public void filter_click(View v) {
        try {
            Switch sw = (Switch)v;
            // The choice is kept both on app in memory and in preferences with apply, then
            // assignData swaps the visible lists without rebuilding any cells.
            app.isfavfilter = sw.isChecked();
            app.appndeditor.putBoolean("isfavfilter", sw.isChecked());
            app.appndeditor.apply();
            assignData();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Name column: each row is a vertical LinearLayout tagged with its JSONObject, so
     * rowOnClickListener can find it with findViewWithTag.
     */
    public class vclAdapter extends BaseAdapter {
        public chooselist2FG pvc;

        @Override
        public int getCount() {
            return Garrdata.length();
        }

        @Override
        public Object getItem(int position) {
            try
            {return Garrdata.get(position);} catch(Exception e) { e.printStackTrace(); return null; }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            LinearLayout cv = (LinearLayout) convertView;
            try {
                JSONObject d = Garrdata.getJSONObject(position);
                if (cv==null) {
                    cv =new LinearLayout(getContext());
                    cv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    cv.setOrientation(LinearLayout.VERTICAL);

                    TextView lblname  = maketext(d.getString("cname"));
                    lblname.setTag("cname");
                    cv.addView(lblname);

                    View separator = new View(getContext());
                    // The 4-pixel invisible spacer under the h-high name keeps this row as tall as
                    // the checkbox row, which has an h-high box and the same 4-pixel spacer.
                    separator.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
                    separator.setVisibility(View.INVISIBLE);
                    cv.addView(separator);
                }

                // The tag is set on every bind, recycled views included, because lookups by data
                // object depend on it.
                cv.setTag(d);
                TextView lblname  = (TextView)cv.findViewWithTag("cname");
                lblname.setText(d.getString("cname"));

            } catch (Exception ex) {
                // A failing entry, such as one without cname, shows its message as a toast.
                Toast.makeText(app, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
            return cv;
        }
    }

    /**
     * Quote column: rows are the prebuilt fav2cell views themselves, so convertView is never used
     * and each entry keeps its own view and timer.
     */
    public class vcrAdapter extends BaseAdapter {
        public chooselist2FG pvc;

        @Override
        public int getCount() {
            return Garrcell.size();
        }

        @Override
        public Object getItem(int position) {
            try
            {return Garrcell.get(position);} catch(Exception e) { e.printStackTrace(); return null; }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            fav2cell v = Garrcell.get(position);

            // restart the cell's refresh with a random delay to spread the requests
            try{
                // A cell stopped by onPause or onScroll, or one never scheduled, restarts when the
                // list draws it.
                if (v.iscancel || v.tt==null)
                {
                    v.iscancel = false;
                    Random rand = new Random();
                    // nextInt(250) gives 0 to 249, so reschedule receives 50 to 299; for example a
                    // draw of 120 gives 170.
                    int randsec = rand.nextInt(250) + 50;
                    v.reschedule(randsec);
                }
            } catch(Exception ex) {
                Log.wtf(ex.getLocalizedMessage(), ex.getCause());
            }

            return v;
        }
    }

    /**
     * Checkbox column: each row holds a checkbox of height h and a 4-pixel spacer so it lines up
     * with the name rows.
     */
    public class vccbAdapter extends BaseAdapter {
        public chooselist2FG pvc;

        @Override
        public int getCount() {
            return Garrdata.length();
        }

        @Override
        public Object getItem(int position) {
            try
            {return Garrdata.get(position);} catch(Exception e) { e.printStackTrace(); return null; }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            LinearLayout cv = (LinearLayout) convertView;
            if (cv==null) {
                cv =new LinearLayout(getContext());
                cv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                cv.setOrientation(LinearLayout.VERTICAL);
                cv.setGravity(Gravity.CENTER);
            }
            try {
                JSONObject d = Garrdata.getJSONObject(position);

                cv.setTag(d);
                // Children are rebuilt on every bind, so a recycled row never shows the previous
                // entry's checkbox.
                cv.removeAllViews();
                CheckBox cb = new CheckBox(getContext());
                cb.setTag("cb");
                cb.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h));
                cb.setFocusable(false);
                cb.setFocusableInTouchMode(false);

                try {
                    // Entries never toggled have no ischecked key; getBoolean then throws and the
                    // box is left unchecked.
                    cb.setChecked(d.getBoolean("ischecked"));
                } catch(Exception ex) {
                    cb.setChecked(false);
                }

                cv.addView(cb);

                View separator = new View(getContext());
                separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
                cv.addView(separator);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return cv;
        }
    }

    /**
     * The scroll state is not used; all syncing happens in onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }



    @Override
    public void onPause() {
        super.onPause();
        // Every cell, shown or filtered out, is marked cancelled, its timer stopped and its
        // vupdate view hidden.
        for(int i=0; i<arrcell.size(); i++) {
            fav2cell tmpcell = arrcell.get(i);
            tmpcell.iscancel = true;
            tmpcell.timer.cancel();
            tmpcell.vupdate.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hsv_scrollchanged(myhsv sender,JSONObject stockData, int scrollX, int scrollY, int oldl, int oldt) {
        try {
            // Moves the header and every other cell to the sender's offset; the cell whose data is
            // the sender's own is skipped since it is already there.
            if (scrollX != svhx) {
                headersv.scrollTo(scrollX, headersv.getScrollY());
                for(int i=0; i<arrcell.size(); i++) {
                    fav2cell cell = arrcell.get(i);
                    if (cell.nd != stockData) {
                        cell.hsv.scrollTo(scrollX, cell.getScrollY());
                    }
                }
            }
            svhx = scrollX;
        } catch(Exception e) {}
    }

    /**
     * Builds a quote cell for d, wires its row tap to rowOnClickListener and gives its horizontal
     * scroll view this fragment and d, so scroll events report both.
     */
    public fav2cell makecell(JSONObject d) {
        fav2cell cc = new fav2cell(this, app, d);
        cc.ifcu = cc;
        LinearLayout ll = ((LinearLayout)cc.findViewById(R.id.ll));
        ll.setOnClickListener(rowOnClickListener);

        myhsv v = (myhsv) cc.findViewById(R.id.hsv);
        v.pvc = this;
        v.nd = d;
        v.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        return cc;
    }

    /**
     * Points Garrdata and Garrcell at a matching pair, arrfilter/arrcell_filter or
     * arrdata/arrcell, so the three columns show the same rows in the same order, then redraws all
     * three lists; the pair is chosen before the adapters are touched.
     */
    void assignData() {
        try {
            if (app.isfavfilter==true) {
                Garrdata = arrfilter;
                Garrcell = arrcell_filter;
            } else {
                Garrdata = arrdata;
                Garrcell = arrcell;
            }
            radapter.notifyDataSetChanged();
            ladapter.notifyDataSetChanged();
            cbadapter.notifyDataSetChanged();
        } catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Cells already exist after a pause: every timer is restarted at once and nothing is
            // rebuilt.
            if (arrcell.size()>0) {
                for(int i=0; i<arrcell.size(); i++) {
                    fav2cell cc = arrcell.get(i);
                    cc.timer.cancel();
                    cc.iscancel=false;
                    cc.reschedule(0);
                }
                return;
            } else {
                // With no cells, everything is built from arrdata; refreshData empties arrcell to
                // force this path, and the filtered lists are reset first.
                arrfilter = new JSONArray();
                arrcell_filter.removeAll(arrcell_filter);
                for (int i = 0; i < arrdata.length(); i++) {
                    JSONObject d = arrdata.getJSONObject(i);
                    fav2cell cc = makecell(d);
                    arrcell.add(cc);

                    // An entry joins the filtered lists on the first favourite with the same code
                    // (break), so duplicate favourites add it once. The order follows arrdata, and
                    // arrfilter holds d itself, the object the cell's row is found by.
                    for (int j=0; j<app.arrfav.length(); j++) {
                        JSONObject dfav = app.arrfav.getJSONObject(j);
                        if (d.getString("code").equals(dfav.getString("code"))) {
                            arrfilter.put(d);
                            arrcell_filter.add(cc);
                            break;
                        }
                    }

                }
                assignData();
            }
        } catch (Exception ex) {
            Log.wtf(ex.getLocalizedMessage(), ex.getMessage());
        }
    }

    /**
     * Tap on a cell's row: the row's tag is its JSONObject, used to find the matching rows in the
     * name, quote and checkbox lists by that same object.
     */
    private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final JSONObject d = (JSONObject) v.getTag();
            final LinearLayout ll0 = (LinearLayout) tblviewl.findViewWithTag(d);
            // The quote lookup finds the tagged view inside a fav2cell, so its parent is the row
            // that gets flashed.
            final LinearLayout ll1 = (LinearLayout) tblviewr.findViewWithTag(d).getParent();
            try {
                LinearLayout llcb = (LinearLayout) tblviewcb.findViewWithTag(d);
                // While loconfirm is visible the tap toggles the entry's ischecked flag and its
                // checkbox instead of opening a chart; a missing flag reads as false and becomes
                // true.
                if (loconfirm.getVisibility() == View.VISIBLE) {
                    boolean b = false;
                    try {
                        b = d.getBoolean("ischecked");
                    } catch(Exception ex) { }
                    b=!b;
                    d.put("ischecked", b);
                    ((CheckBox)llcb.findViewWithTag("cb")).setChecked(b);
                    return;
                }
            } catch(Exception ex) {
                // If the checkbox row is not on screen in edit mode, the null lookup throws and
                // the tap ends here without opening a chart.
                return;
            }

            // flash the row before opening the chart
            ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), Color.LTGRAY, Color.TRANSPARENT);
            // A 50 ms fade from light grey to transparent on both rows; the chart opens only when
            // it ends.
            anim.setDuration(50);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        ll1.setBackgroundColor((Integer) animation.getAnimatedValue());
                        ll0.setBackgroundColor((Integer) animation.getAnimatedValue());
                    } catch(Exception ex) {}
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        app.chartcode = d.getString("code");
                        app.chartcpname = d.getString("cname");

                        Bundle bnd = new Bundle();
                        bnd.putString("code", app.chartcode);
                        bnd.putString("cname", app.chartcpname);
                        // The full arrdata list goes along with the chosen code whatever the
                        // filter shows.
                        bnd.putString("arrdata", arrdata.toString());
                        bnd.putString("fg", "rootFG");
                        bnd.putString("showad", "showad");

                        app.logTrace("chooselist2vc_rootvc");

                        // On tablets the host is told through oncallroot_listener and bnd is not
                        // passed; on phones bnd becomes the extras of a new vcvc activity.
                        if (app.isTabletDevice(getContext()) == true) {
                            oncallroot_listener.OnCallRoot();
                        } else {
                            Intent intent = new Intent(getApp(), vcvc.class);
                            intent.putExtras(bnd);
                            startActivity(intent);
                        }

                    } catch(Exception ex) { ex.printStackTrace(); }
                }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            anim.start();

        }
    };

    /**
     * Loads the list from a bundle whose jsonstr holds an object with cname and a detail array,
     * stops and drops the old cells, then calls onResume, which rebuilds cells and filtered lists
     * because arrcell is now empty; any failure is swallowed.
     */
    public void refreshData(Bundle bnd) {
        try {
            String nddata = bnd.getString("jsonstr");
            nd = new JSONObject(nddata);

            lbltitle.setText(nd.getString("cname"));
            lbldate.setText(bnd.getString("date"));

            arrdata = nd.getJSONArray("detail");

            for(int i=0; i<arrcell.size(); i++) {
                fav2cell tmpcell = arrcell.get(i);
                tmpcell.iscancel = true;
                tmpcell.timer.cancel();
                tmpcell.vupdate.setVisibility(View.INVISIBLE);
            }
            arrcell.removeAll(arrcell);

            onResume();

            // The adapters are still null on the first call from onCreateView, which creates them
            // afterwards.
            if (radapter != null) {
                radapter.notifyDataSetChanged();
                ladapter.notifyDataSetChanged();
                cbadapter.notifyDataSetChanged();
            }



        } catch (Exception ex)
        {

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        isThisShowAD = true;
        super.onCreateView(inflater, container, savedInstanceState);
        llRoot = (LinearLayout) inflater.inflate(R.layout.chooselist2vc, container, false);
        loopViews(llRoot);

        // Keeps the screen on for the whole activity window; nothing in this class clears the
        // flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lbltitle = (TextView) findViewById(R.id.lbltitle);
        lbldate = (TextView) findViewById(R.id.lbldate);
        btndone = (Button) findViewById(R.id.btndone);

        try {


            swfilter = (Switch) findViewById(R.id.swfilter);
            swfilter.setChecked(app.isfavfilter);

            w = getResources().getInteger(R.integer.fav2vc_txtwidth);
            h = getResources().getInteger(R.integer.fav2vc_txtheight);
            // Column width and row height come from integer resources in dp and are converted to
            // pixels; maketext sizes every label from them, so they are set before refreshData and
            // the header labels.
            w = app.dpToPx(w);
            h = app.dpToPx(h);

            //codekb
            LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainLayout);
            txtcode = (EditText) findViewById(R.id.txtcode);
            View vcodekb = inflater.inflate(R.layout.codekb, mainlayout, false);
            // Dialog for the code keypad, widened to full width by copying its window attributes
            // and changing only the width.
            dgcode = new Dialog(getContext(), R.style.CustomAlertDialog);
            dgcode.setContentView(vcodekb);
            WindowManager.LayoutParams lp_codekb = new WindowManager.LayoutParams();
            lp_codekb.copyFrom(this.dgcode.getWindow().getAttributes());
            lp_codekb.width = WindowManager.LayoutParams.MATCH_PARENT;
            this.dgcode.getWindow().setAttributes(lp_codekb);

            Bundle bnd = getActivity().getIntent().getExtras();
            pvcbundle = bnd;

            // Runs before the adapters exist; refreshData builds the cells and lists the adapters
            // will read.
            refreshData(bnd);

            btnedit = (Button) findViewById(R.id.btnedit);
            loconfirm = (LinearLayout) findViewById(R.id.loconfirm);



            LinearLayout ll_header = (LinearLayout) findViewById(R.id.llheader);
            // The selection title starts hidden at index 0; the name title follows at index 1.
            txtselected =  maketext("選取");
            txtselected.setVisibility(View.GONE);
            ll_header.addView(txtselected,0);
            ll_header.addView(maketext("名稱"), 1);

            headersv = (myhsv) findViewById(R.id.svheader);
            headersv.pvc = this;
            // The header carries no data object, unlike each cell's scroll view, which carries its
            // entry.
            headersv.nd = null;
            LinearLayout svll = (LinearLayout) findViewById(R.id.svll);
            svll.addView(maketext("成交"));
            svll.addView(maketext("漲跌"));
            svll.addView(maketext("幅度"));
            svll.addView(maketext("總量"));
            svll.addView(maketext("最高"));
            svll.addView(maketext("最低"));
            svll.addView(maketext("開盤"));
            svll.addView(maketext("昨收"));
            svll.addView(maketext("時間"));


            tblviewcb = (ListView) findViewById(R.id.tblviewcb);
            // The checkbox and name lists are disabled and w wide; they take no touches and are
            // moved by onScroll to follow tblviewr.
            tblviewcb.setEnabled(false);
            tblviewcb.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));

            tblviewl = (ListView) findViewById(R.id.tblviewl);
            tblviewl.setEnabled(false);
            tblviewl.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));

            tblviewr = (ListView) findViewById(R.id.tblviewr);
            // Only tblviewr reports scrolls to onScroll.
            tblviewr.setOnScrollListener(this);



            radapter = new vcrAdapter();
            ladapter = new vclAdapter();
            cbadapter = new vccbAdapter();

            tblviewr.setOnItemClickListener(this);
            tblviewr.setOnItemLongClickListener(this);

            // Fills cname and category into the JSONObjects held by arrdata and arrfilter before
            // the adapters are attached, so the name column draws the database names.
            updateCategory();

            tblviewr.setAdapter(radapter);
            tblviewl.setAdapter(ladapter);
            tblviewcb.setAdapter(cbadapter);


        } catch (Exception ex) {
            Toast.makeText(app, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }


        return llRoot;
    }

    /**
     * For each entry, looks up the symbol table by code: a hit overwrites cname with the database
     * name and sets category, a miss sets category to an empty string; nothing happens if the
     * database check fails.
     */
    void updateCategory() {
        //update symbol category
        if (!mizsql.checkDataBase()) return;

        try {
            mizsql.openDataBase();

            for (int i=0; i<arrdata.length(); i++) {
                JSONObject d = arrdata.getJSONObject(i);
                // Single quotes in the code are doubled for the SQL literal, so a code ab'c is
                // matched as 'ab''c'.
                String strSql = String.format("select code,cpname,category from symbol where code='%s'", d.getString("code").replace("'", "''"));
                Cursor c = mizsql.query(strSql);
                if (c.getCount()>0) {
                    c.moveToPosition(0);
                    d.put("cname", c.getString(1));
                    d.put("category", c.getString(2));
                } else {
                    d.put("category", "");
                }
                c.close();
            }
            mizsql.close();
        } catch (Exception ex) {
            // On any error the database is closed and the remaining entries keep their old values.
            mizsql.close();
        }
    }

    /**
     * Restarts the timers of visible cells, stops the rest, and aligns the other two lists to the
     * same first row and pixel offset.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        try {
            if (view.getChildCount() == 0) {
                return;
            }

            View v = view.getChildAt(0);
            // Work is done only when the first visible position or its top offset changed, so
            // repeated callbacks for the same position return early.
            if (firstVisibleRow != (view.getFirstVisiblePosition()) || vtop != (v.getTop())) {
                vtop = v.getTop();
                firstVisibleRow = view.getFirstVisiblePosition();
                lastVisibleRow = view.getLastVisiblePosition();
            }
            else {
                return;
            }

            // only the visible cells keep refreshing
            for(int i=0; i<arrcell.size(); i++) {
                fav2cell cell = arrcell.get(i);
                // Indices are into the shown list, and a cell hidden by the filter gets -1 and is
                // stopped; with rows 3 to 10 visible, the cell at index 11 is stopped and those at
                // 3 to 10 restart if cancelled.
                int shown = Garrcell.indexOf(cell);
                if (shown >= firstVisibleRow && shown <= lastVisibleRow) {
                    if (cell.iscancel) {
                        if (cell.tt!=null && cell.tt.isRunning) {
                            cell.tt.cancel();
                            cell.timer.cancel();
                        }
                        cell.iscancel=false;
                        cell.reschedule(0);
                    }
                } else {
                    cell.iscancel = true;
                    cell.timer.cancel();
                }
            }

            if (v == null) {
                return;
            }

            if (view == tblviewr) {
                // Copies both the first item and the top pixel of the first child, so partly
                // scrolled rows stay aligned across the three columns.
                tblviewl.setSelectionFromTop(firstVisibleItem, v.getTop());
                tblviewcb.setSelectionFromTop(firstVisibleItem, v.getTop());
            }
            if (view == tblviewl) {
                tblviewr.setSelectionFromTop(firstVisibleItem, v.getTop());
            }

        } catch(Exception ex) {

        }
    }

    /**
     * Top pixel of tblviewr's first child at the last handled scroll.
     */
    float vtop = 0.0f;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject d = Garrdata.getJSONObject(position);
            app.chartcode = d.getString("code");
            app.chartcpname = d.getString("cname");
            app.charttype = "d";

            Bundle bnd = new Bundle();
            bnd.putString("code", d.getString("code"));
            bnd.putString("cname", d.getString("cname"));
            bnd.putString("arrdata", arrdata.toString());
            bnd.putString("fg", "rootFG");
            bnd.putString("showad", "showad");

            app.logTrace("chooselistvc2_rootvc");

            if (app.isTabletDevice(getContext()) == true) {
                oncallroot_listener.OnCallRoot();
            } else {
                Intent intent = new Intent(getApp(), vcvc.class);
                intent.putExtras(bnd);
                startActivity(intent);
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        // already in edit mode: ignore the long press
        if (btndone.getVisibility()!=View.GONE)
            return false;

        // The rows here are quote cells with no delete button, so there is nothing to show; the
        // press is consumed so that it does not open the chart as a tap.
        return true;
    }




    @Override
    public TextView maketext(String s) {
        TextView t = maketext();
        t.setText(s);
        return t;
    }

    @Override
    public TextView maketext() {
        TextView t = new TextView(this.getContext());
        t.setTextSize(16);
        t.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        t.setGravity(Gravity.CENTER);

        t.setFocusable(false);
        t.setClickable(false);
        t.setFocusableInTouchMode(false);
        return t;
    }

    /**
     * Returns the on-screen row for pos, or a freshly built one from the adapter when pos is off
     * screen; with first visible 5 and 8 children covering 5 to 12, pos 7 gives child 2, and pos
     * 13 calls getView with no view to reuse.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
}

/*
 * Shows a stock list from the intent's JSON as three side-by-side lists that scroll together:
 * checkboxes, names, and prebuilt fav2cell rows whose horizontal scrollers follow a header.
 * onCreate parses the data, fills names from the local symbol table and attaches one adapter per
 * column. onResume builds one cell per row and collects favourites into filteredData and
 * filteredCells. assignData points shownData and shownCells at the full or the favourite lists,
 * and the three adapters read only these, so the columns stay aligned. Cell timers stop in onPause
 * and for rows scrolled away, and restart when those rows return.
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
import android.widget.FrameLayout;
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
 * Acts as pvc for every myhsv scroller it sets up, including the header, and receives their scroll
 * callbacks in hsv_scrollchanged.
 */
public class chooselist2vc extends templatevc
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener, Ifav2cellPVC {

    public Button btndone;
    TextView lbltitle, lbldate;
    TextView txtselected;
    myhsv headersv;
    Button btnedit;
    LinearLayout loconfirm;
    Switch swfilter;
    EditText txtcode;
    LinearLayout leftRowView, rightRowView, lastSelectedLeftRow, lastSelectedRightRow;
    /**
     * Size of every text cell in pixels, read from dp integer resources in onCreate; maketext uses
     * these, so they must be set before any header text is made.
     */
    int cellWidth;
    int cellHeight;
    JSONObject rootJson;
    /**
     * allData is the detail array from the intent; filteredData holds those same row objects whose
     * code matches a favourite, in allData order.
     */
    JSONArray allData, filteredData;
    /**
     * Whichever of allData or filteredData is current; the name and checkbox adapters count and
     * bind from this alone, as the row adapter does from shownCells.
     */
    JSONArray shownData = new JSONArray();
    /**
     * Range of rowList positions last seen in onScroll; cells whose shown index lies outside it
     * have their timers stopped.
     */
    int firstVisibleRow = 0;
    int lastVisibleRow = 0;
    boolean ishsvscrolling = false;
    /**
     * Horizontal offset last handled by hsv_scrollchanged; a callback reporting this same offset
     * moves nothing.
     */
    int headerScrollX;
    /**
     * One fav2cell per allData row in the same order. filteredCells is the favourite subset built
     * in step with filteredData, and shownCells points at one of the two. Cells live as long as
     * the activity and are handed out by vcrAdapter instead of recycled views.
     */
    ArrayList<fav2cell> cells = new ArrayList<fav2cell>();
    ArrayList<fav2cell> filteredCells = new ArrayList<fav2cell>();
    ArrayList<fav2cell> shownCells = new ArrayList<fav2cell>();
    Dialog codeDialog;
    /**
     * Extras the activity was started with, passed on unchanged when switching to chooselistvc.
     */
    Bundle activityBundle;
    /**
     * Top pixel of rowList's first child at the last onScroll; together with firstVisibleRow it
     * lets onScroll skip callbacks where the list did not move.
     */
    float viewTop=0;
    private ListView rowList;
    private ListView nameList;
    private ListView checkBoxList;
    private vclAdapter nameAdapter;
    private vcrAdapter rowAdapter;
    private vccbAdapter checkBoxAdapter;

    @Override
    public TextView maketext(String txt) {
        TextView textView = maketext();
        textView.setText(txt);
        return textView;
    }

    /**
     * Every cell is exactly cellWidth by cellHeight and centered, so header and body columns line
     * up; it takes no focus or clicks, so taps go to the row it sits in.
     */
    @Override
    public TextView maketext() {
        TextView textView = new TextView(this);
        textView.setTextSize(16);
        textView.setLayoutParams(new ViewGroup.LayoutParams(cellWidth, cellHeight));
        textView.setGravity(Gravity.CENTER);
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setFocusableInTouchMode(false);
        return textView;
    }

    /**
     * Returns the live child when the position is on screen, otherwise a fresh view from the
     * adapter with no convertView. With first visible position 10 and 5 children, positions 10 to
     * 14 are on screen, so pos 12 gives child 2 and pos 20 gives adapter.getView(20, null,
     * listView).
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Hands the full allData list, not just the shown rows, to app.btnfav_click; failures are only
     * printed.
     */
    public void btnfav_click(View v) {
        try {
            app.btnfav_click(this, allData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches to chooselistvc with the same extras and closes this screen; commit writes
     * chooselist_index synchronously, so it is stored before the next activity starts.
     */
    public void btnseg_click(View v) {
        app.appndeditor.putInt("chooselist_index", 1);
        app.appndeditor.commit();
        Intent mainIntent = new Intent(this.getApplicationContext(), chooselistvc.class);
        mainIntent.putExtras(activityBundle);
        chooselist2vc.this.startActivity(mainIntent);
        finish();
    }


    /**
     * Saves the switch state in app.isfavfilter and in preferences, then assignData swaps the
     * shown lists and refreshes every column.
     */
    public void filter_click(View v) {
        try {
            Switch sw = (Switch) v;
            app.isfavfilter = sw.isChecked();
            app.appndeditor.putBoolean("isfavfilter", sw.isChecked());
            app.appndeditor.apply();
            assignData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives callers the activity itself as the UI-thread context.
     */
    @Override
    public Activity getMainThreadUI() {
        return this;
    }

    /**
     * Fills cname and category on each allData row from the symbol table, matched by code. A row
     * with no match gets an empty category and keeps its own cname. Does nothing when the database
     * check fails, and any exception ends the loop silently, leaving later rows unchanged.
     */
    void updateCategory() {
        if (!mizsql.checkDataBase()) return;
        try {
            mizsql.openDataBase();
            for (int i = 0; i < allData.length(); i++) {
                JSONObject jo = allData.getJSONObject(i);
                // escape quotes so the code value stays a string literal
                String qry = String.format("select code,cpname,category from symbol where code='%s'", jo.getString("code").replace("'", "''"));
                Cursor cursor = mizsql.query(qry);
                // Only the first matching record is used.
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(0);
                    jo.put("cname", cursor.getString(1));
                    jo.put("category", cursor.getString(2));
                } else {
                    jo.put("category", "");
                }
                cursor.close();
            }
            mizsql.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops every cell, visible or not, and hides its update indicator; the iscancel flag makes
     * onScroll and vcrAdapter reschedule the cell when it is next needed.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (int i = 0; i < cells.size(); i++) {
            fav2cell cell = cells.get(i);
            cell.iscancel = true;
            cell.timer.cancel(); //stop scheduler
            cell.vupdate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Horizontal scroll sync. Whatever offset one row scroller reaches is applied to the header and
     * to every other cell. The cell that started the scroll is skipped because it is already
     * there. The header has nd null, so a header scroll moves every cell.
     */
    @Override
    public void hsv_scrollchanged(myhsv view, JSONObject jsondata, int scrollx, int scrolly, int oldl, int oldt) {
        try {
            // Comparing with headerScrollX means repeated callbacks at one offset push it out only
            // once; the header moves first, then every cell whose nd is not the source row.
            if (scrollx != headerScrollX) {
                headersv.scrollTo(scrollx, headersv.getScrollY());
                for (int i = 0; i < cells.size(); i++) {
                    fav2cell cr = cells.get(i);
                    if (cr.nd != jsondata) {
                        cr.hsv.scrollTo(scrollx, cr.getScrollY());
                    }
                }
            }
            // Recorded even when unchanged, so the next callback compares against the latest
            // offset.
            headerScrollX = scrollx;
        } catch (Exception ex) {
        }

    }

    /**
     * Wires the row tap and points the cell's scroller back at this activity. nd identifies the
     * row so hsv_scrollchanged can skip the cell that started a scroll.
     */
    public fav2cell makecell(JSONObject cellData) {
        fav2cell newCell = new fav2cell(this, app, cellData);
        newCell.ifcu = newCell;
        LinearLayout vll = (LinearLayout) newCell.findViewById(R.id.ll);
        // Every row layout shares rowOnClickListener, which finds the row data through the tapped
        // view's tag.
        vll.setOnClickListener(rowOnClickListener);
        myhsv hsv = (myhsv) newCell.findViewById(R.id.hsv);
        hsv.pvc = this;
        hsv.nd = cellData;
        hsv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return newCell;
    }

    /**
     * Only swaps references, since filteredData and filteredCells are built once in onResume, then
     * refreshes all three adapters in one step so the columns rebind with the same row count.
     */
    void assignData() {
        try {
            if (app.isfavfilter) {
                shownData = filteredData;
                shownCells = filteredCells;
            } else {
                shownData = allData;
                shownCells = cells;
            }
            rowAdapter.notifyDataSetChanged();
            nameAdapter.notifyDataSetChanged();
            checkBoxAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // On a return to the screen the existing cells are kept and every one restarts at
            // once, off-screen rows included; onScroll stops the off-screen ones again when the
            // list next moves.
            if (cells.size() > 0) {
                // cells already. So reuse
                for (int i = 0; i < cells.size(); i++) {
                    fav2cell row = cells.get(i);
                    row.timer.cancel(); //stop scheduler
                    row.iscancel = false;
                    row.reschedule(0); // restart scheduler. wait time=0
                }
            } else {
                // First run: one cell per allData row, with the favourite rows collected in
                // allData order.
                filteredData = new JSONArray();
                for (int i = 0; i < allData.length(); i++) {
                    JSONObject alldataRow = allData.getJSONObject(i);
                    fav2cell newCell = makecell(alldataRow);
                    cells.add(newCell);
                    // Matches favourites by code and stops at the first hit, so a code listed
                    // twice in arrfav adds the row only once. filteredData holds the allData rows
                    // themselves, which the rows of each column are found by.
                    for (int j = 0; j < app.arrfav.length(); j++) {
                        JSONObject favRow = app.arrfav.getJSONObject(j);
                        if (alldataRow.getString("code").equals(favRow.getString("code"))) {
                            filteredData.put(alldataRow);
                            filteredCells.add(newCell);
                            break;
                        }
                    }
                }
                // Called only once both cell lists exist; until then shownData and shownCells are
                // empty, so all three columns show no rows.
                assignData();
            }
        } catch (Exception ex) {
            // Any JSON error stops the build before assignData, so on a first run the columns stay
            // empty.
            Log.wtf(ex.getLocalizedMessage(), ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isThisShowAD = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooselist2vc);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lbltitle = (TextView) findViewById(R.id.lbltitle);
        lbldate = (TextView) findViewById(R.id.lbldate);
        btndone = (Button) findViewById(R.id.btndone);

        try {
            swfilter = (Switch) findViewById(R.id.swfilter);
            swfilter.setChecked(app.isfavfilter);
            // Resource values are in dp and are turned into pixels before any cell or header text
            // is made.
            cellWidth = getResources().getInteger(R.integer.fav2vc_txtwidth);
            cellHeight = getResources().getInteger(R.integer.fav2vc_txtheight);
            cellWidth = app.dpToPx(cellWidth);
            cellHeight = app.dpToPx(cellHeight);
            LinearLayout row = (LinearLayout) findViewById(R.id.mainLayout);
            LayoutInflater inflater = getLayoutInflater();
            txtcode = (EditText) findViewById(R.id.txtcode);
            // The code keyboard layout goes into a dialog stretched to the full screen width.
            View keyboardView = inflater.inflate(R.layout.codekb, row, false);
            codeDialog = new Dialog(this, R.style.CustomAlertDialog);
            codeDialog.setContentView(keyboardView);
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(codeDialog.getWindow().getAttributes());
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            codeDialog.getWindow().setAttributes(wmlp);

            // The extras must carry jsonstr, whose detail array becomes allData, and a date for
            // the title; a missing or malformed value lands in the catch below, which shows a
            // toast and leaves the lists unset.
            activityBundle = getIntent().getExtras();
            String jsonstr = activityBundle.getString("jsonstr");
            rootJson = new JSONObject(jsonstr);
            lbltitle.setText(rootJson.getString("cname"));
            lbldate.setText(activityBundle.getString("date"));

            allData = rootJson.getJSONArray("detail");
            btnedit = (Button) findViewById(R.id.btnedit);
            loconfirm = (LinearLayout) findViewById(R.id.loconfirm);

            row = (LinearLayout) findViewById(R.id.llheader);

            // add header row
            txtselected = maketext("選取");
            txtselected.setVisibility(View.GONE);
            row.addView(txtselected, 0);
            row.addView(maketext("名稱"), 1);
            headersv = (myhsv) findViewById(R.id.svheader);
            headersv.pvc = this;
            headersv.nd = null;
            row = (LinearLayout) findViewById(R.id.svll);
            row.addView(maketext("成交"));
            row.addView(maketext("漲跌"));
            row.addView(maketext("幅度"));
            row.addView(maketext("總量"));
            row.addView(maketext("最高"));
            row.addView(maketext("最低"));
            row.addView(maketext("開盤"));
            row.addView(maketext("昨收"));
            row.addView(maketext("時間"));

            // The checkbox and name lists are disabled and one cell wide; they move only when
            // onScroll follows rowList.
            checkBoxList = (ListView) findViewById(R.id.tblviewcb);
            checkBoxList.setEnabled(false);
            LinearLayout.LayoutParams checkboxLayoutParam = new LinearLayout.LayoutParams(cellWidth, AbsListView.LayoutParams.WRAP_CONTENT);
            checkBoxList.setLayoutParams(checkboxLayoutParam);

            nameList = (ListView) findViewById(R.id.tblviewl);
            nameList.setEnabled(false);
            LinearLayout.LayoutParams namelistLayoutParam = new LinearLayout.LayoutParams(cellWidth, AbsListView.LayoutParams.WRAP_CONTENT);
            nameList.setLayoutParams(namelistLayoutParam);

            rowList = (ListView) findViewById(R.id.tblviewr);
            // Only rowList reports scrolls, so it drives the vertical position of the other two
            // lists.
            rowList.setOnScrollListener(this);

            rowAdapter = new vcrAdapter();
            nameAdapter = new vclAdapter();
            checkBoxAdapter = new vccbAdapter();

            rowList.setOnItemClickListener(this);
            rowList.setOnItemLongClickListener(this);
            // Names and categories are filled in before any adapter is attached.
            updateCategory();
            rowList.setAdapter(rowAdapter);
            nameList.setAdapter(nameAdapter);
            checkBoxList.setAdapter(checkBoxAdapter);
        } catch (Exception ex) {
            Toast.makeText(app, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            // Nothing to sync until the list has children; if the first position and its top
            // offset match the last call, the list has not moved and the per-cell loop is skipped.
            if (view.getChildCount() == 0) return;
            View c = view.getChildAt(0);
            if ((firstVisibleRow == view.getFirstVisiblePosition()) && (viewTop == c.getTop())) {
                return;
            }
            viewTop=c.getTop();
            firstVisibleRow = view.getFirstVisiblePosition();
            lastVisibleRow = view.getLastVisiblePosition();
            // A cell's position is its index in shownCells, so a cell outside the current filter
            // gets -1 and is stopped like an off-screen row. With rows 3 to 9 visible, a cell at
            // index 12 and a hidden non-favourite cell are both cancelled, while a cancelled cell
            // at index 5 restarts with no delay.
            for (int i = 0; i < cells.size(); i++) {
                fav2cell cr = cells.get(i);
                int shown = shownCells.indexOf(cr);
                if ((shown < firstVisibleRow) || (shown > lastVisibleRow)) {
                    cr.iscancel = true;
                    cr.timer.cancel();
                } else {
                    if (cr.iscancel) {
                        // A task still running is cancelled along with its timer before a new one
                        // is scheduled.
                        if (cr.tt != null) {
                            if (cr.tt.isRunning) {
                                cr.tt.cancel();
                                cr.timer.cancel();
                            }
                        }
                        cr.iscancel = false;
                        cr.reschedule(0);
                    }
                }
            }
            // The name and checkbox lists take the same first item and pixel offset as rowList,
            // keeping the three columns row-aligned.
            if (c != null) {
                if (view == rowList) {
                    nameList.setSelectionFromTop(firstVisibleItem, c.getTop());
                    checkBoxList.setSelectionFromTop(firstVisibleItem, c.getTop());
                }
                if (view == nameList) {
                    rowList.setSelectionFromTop(firstVisibleItem, c.getTop());
                }
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Opens the chart screen for the tapped shown row and passes the whole allData list as
     * arrdata.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject jo = shownData.getJSONObject(position);
            app.chartcode = jo.getString("code");
            app.chartcpname = jo.getString("cname");
            // Unlike the row tap listener, this path also sets the chart type to d.
            app.charttype = "d";
            Bundle bundle = new Bundle();
            bundle.putString("code", jo.getString("code"));
            bundle.putString("cname", jo.getString("cname"));
            bundle.putString("arrdata", allData.toString());
            app.logTrace("chooselistvc2_rootvc");
            Intent intent = new Intent(this.getApplicationContext(), rootvc.class);
            intent.putExtras(bundle);
            startActivity(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Enters delete mode only once: while btndone is visible a long press does nothing.
        // Otherwise each child row of tblview shows its delete button and disables its item
        // button, then btndone appears. Returning false leaves the long press unconsumed.
        if (btndone.getVisibility() != View.GONE) return false;
        FrameLayout rowView;
        for (int i = 0; i < tblview.getChildCount(); i++) {
            rowView = (FrameLayout) tblview.getChildAt(i);
            Button b = (Button) rowView.findViewById(R.id.btndelete);
            b.setVisibility(View.VISIBLE);
            b = (Button) rowView.findViewById(R.id.btnitem);
            b.setEnabled(false);
        }
        btndone.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Tap handler on every cell's row layout. The tapped view's tag is the row's JSONObject, which
     * the name and checkbox adapters also set as their row tags, so findViewWithTag finds that
     * row's view in each column; the right-hand view for the flash is the parent of the tagged
     * view in rowList.
     */
    private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // toggle clicked cell state
            final JSONObject d = (JSONObject) v.getTag();
            final LinearLayout leftView = (LinearLayout) nameList.findViewWithTag(d);
            final LinearLayout rightView = (LinearLayout) rowList.findViewWithTag(d).getParent();
            try {
                LinearLayout checkboxlayout = (LinearLayout) checkBoxList.findViewWithTag(d);
                // While the confirm bar is visible a tap only flips ischecked on the row data,
                // treating a missing key as false, and updates the visible checkbox; the chart is
                // not opened.
                if (loconfirm.getVisibility() == View.VISIBLE) {
                    boolean ischecked = false;
                    try {
                        ischecked = d.getBoolean("ischecked");
                    } catch (Exception ex) {
                    }
                    ischecked = !ischecked;
                    d.put("ischecked", ischecked);
                    ((CheckBox) checkboxlayout.findViewWithTag("cb")).setChecked(ischecked);
                    return;
                }
            } catch (Exception ex) {
                // Any failure in this block ends the tap with no flash and no navigation.
                return;
            }

            // start flash animation
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.LTGRAY, Color.TRANSPARENT);
            colorAnimation.setDuration(50);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    try {
                        rightView.setBackgroundColor((Integer) animator.getAnimatedValue());
                        leftView.setBackgroundColor((Integer) animator.getAnimatedValue());
                    } catch (Exception ex) {
                    }
                }
            });

            colorAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        // Uses the name stored on the row data, which updateCategory may have
                        // replaced from the symbol table, and sends the whole allData list as
                        // arrdata.
                        app.chartcode = d.getString("code");
                        app.chartcpname = d.getString("cname");
                        Bundle bundle = new Bundle();
                        bundle.putString("code", app.chartcode);
                        bundle.putString("cname", app.chartcpname);
                        bundle.putString("arrdata", allData.toString());

                        app.logTrace("chooselist2vc_rootvc");
                        Intent intent = new Intent(getApplicationContext(), rootvc.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            colorAnimation.start();
        }
    };

    public class vclAdapter extends BaseAdapter {
        public chooselist2vc pvc;

        @Override
        public int getCount() {
            return shownData.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return shownData.get(position);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds the row once as a vertical layout holding the name text, tagged cname, and a 4 px
         * invisible spacer, and reuses it when convertView is given. The layout's tag is reset to
         * the current row object on each bind so rowOnClickListener can find it. Like the checkbox
         * column, each row ends up cellHeight plus 4 px tall.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout vll = (LinearLayout) convertView;
            try {
                JSONObject jdata = shownData.getJSONObject(position);
                if (vll == null) {
                    vll = new LinearLayout(chooselist2vc.this);
                    AbsListView.LayoutParams ll = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.WRAP_CONTENT,
                            AbsListView.LayoutParams.WRAP_CONTENT);
                    vll.setLayoutParams(ll);
                    vll.setOrientation(LinearLayout.VERTICAL);
                    TextView txtcname = maketext(jdata.getString("cname"));
                    txtcname.setTag("cname");
                    vll.addView(txtcname);
                    View vx = new View(chooselist2vc.this);
                    vx.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 4));
                    vx.setVisibility(View.INVISIBLE);
                    vll.addView(vx);
                }
                vll.setTag(jdata);
                TextView txtcname = (TextView) vll.findViewWithTag("cname");
                txtcname.setText(jdata.getString("cname"));
            } catch (Exception ex) {
                Toast.makeText(app, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
            return vll;

        }
    }

    public class vccbAdapter extends BaseAdapter {
        public chooselist2vc pvc;

        @Override
        public int getCount() {
            return shownData.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return shownData.get(position);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebuilds the children on every bind, a checkbox tagged cb and cellHeight tall followed
         * by a 4 px spacer, so a reused convertView never keeps an old checkbox. The check state
         * comes from the row's ischecked key, and a row without it shows unchecked; the checkbox
         * takes no focus, so row taps still reach the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout vll = (LinearLayout) convertView;
            if (vll == null) {
                vll = new LinearLayout(chooselist2vc.this);
                AbsListView.LayoutParams ll = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT);
                vll.setLayoutParams(ll);
                vll.setOrientation(LinearLayout.VERTICAL);
                vll.setGravity(Gravity.CENTER);
            }
            try {
                JSONObject jdata = shownData.getJSONObject(position);
                vll.setTag(jdata);
                vll.removeAllViews();
                CheckBox cb = new CheckBox(chooselist2vc.this);
                cb.setTag("cb");
                cb.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, cellHeight));
                cb.setFocusable(false);
                cb.setFocusableInTouchMode(false);
                try {
                    cb.setChecked(jdata.getBoolean("ischecked"));
                } catch (Exception ex) {
                    cb.setChecked(false);
                }
                vll.addView(cb);
                View vx = new View(chooselist2vc.this);
                vx.setLayoutParams(new LinearLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 4));
                vll.addView(vx);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return vll;
        }
    }

    public class vcrAdapter extends BaseAdapter {
        public chooselist2vc pvc;

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            try {
                return shownCells.get(position);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public int getCount() {
            // shownCells and shownData are built in step, so this count matches the other two
            // columns.
            return shownCells.size();
        }

        /**
         * Serves the prebuilt fav2cell for each shown row instead of inflating or recycling views;
         * convertView is ignored and the same cell object is returned every time its row is bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            fav2cell cell = shownCells.get(position);
            try {
                // A cell that was stopped or never scheduled starts after a random 50 to 299 ms,
                // since nextInt(250) yields 0 to 249, so cells bound in the same layout pass start
                // at different times.
                if (cell.iscancel || (cell.tt == null)) {
                    cell.iscancel = false;
                    cell.reschedule(new Random().nextInt(250) + 50);
                }
            } catch (Exception ex) {
                Log.wtf(ex.getLocalizedMessage(), ex.getCause());
            }
            return cell;
        }
    }

}

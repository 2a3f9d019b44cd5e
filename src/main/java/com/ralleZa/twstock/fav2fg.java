/*
 * Shows the user's favourite stock codes on four pages chosen from a segmented bar, as three
 * vertically synchronised lists: a checkbox column for delete mode, a fixed name column, and a
 * horizontally scrolling quote row for each entry. Switching pages filters app.arrfav by its
 * "page" value into arrdata and builds one fav2cell per entry into arrcell, so the two share
 * indexes and the three adapters read from them. A keypad dialog adds codes by looking them up in
 * the local symbol table, and edit mode removes checked entries from arrfav. Cell timers stop on
 * pause, on a page switch and when rows leave the screen, and restart on resume or when rows come
 * back into view. Horizontal scrolling of any row is copied to the header and to every other row.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Acts as the click, scroll and long-press listener for its own views, and as the parent that each
 * fav2cell and myhsv reports back to through Ifav2cellPVC.
 */
public class fav2fg extends templatefg implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, Ifav2cellPVC {
    ListView tblview;
    /**
     * Holds the entries of the selected page. These are the same JSONObjects that sit in
     * app.arrfav, so a put on one of them, such as "ischecked", is seen in both.
     */
    JSONArray arrdata;
    Button btnedit;
    TextView txtselected;
    public Button btndone;
    public Button btngrp0;
    public Button btngrp1;
    public Button btngrp2;
    public Button btngrp3;
    /**
     * Keypad dialog built from the codekb layout. Its buttons feed txtcode through btncode_click.
     */
    Dialog dgcode;
    EditText txtcode;
    myhsv headersv;
    TextView lbltitle;
    TextView lbldate;
    int w;
    int h;
    public Boolean isThisShowAD = false;
    public Boolean isThisShowNews = false;
    public Boolean isFirstLoad=true;

    LinearLayout llseg;

    LinearLayout lastSelectedRow0; //固定欄row物件
    LinearLayout lastSelectedRow1; //螢動欄row物件

    LinearLayout loconfirm;
    LinearLayout adlayout;

    int firstVisibleRow = 0;
    int lastVisibleRow = 0;

    boolean ishsvscrolling=false;
    /**
     * Last horizontal offset passed to hsv_scrollchanged. It is used to ignore the scroll events
     * that come back from rows this class moved itself.
     */
    int svhx;

    LinearLayout fl0;
    LinearLayout fl1;

    private ListView tblviewcb;
    private ListView tblviewl;
    private ListView tblviewr;

    private vcrAdapter radapter;
    private vclAdapter ladapter;
    private vccbAdapter cbadapter;

    //arrcell是螢動欄的fav2cell集合
    ArrayList<fav2cell> arrcell=new ArrayList<fav2cell>();
    /**
     * Top pixel offset of the first visible row at the last onScroll pass. Together with
     * firstVisibleRow it detects scroll callbacks where nothing moved.
     */
    float vtop=0;
    /**
     * Page number of the selected segment, from 0 to 3. New favourites are saved with it, and it
     * scopes the duplicate check in filterdata.
     */
    int selectedSegmentIndex=0;

    /**
     * Refreshes names and categories first, then re-selects the segment for _page. A value outside
     * 0 to 3 only runs updateCategory.
     */
    public void refreshPage(int _page) {
        updateCategory();
        if(_page==0)btnseg_click(btngrp0);
        else if(_page==1)btnseg_click(btngrp1);
        else if(_page==2)btnseg_click(btngrp2);
        else if(_page==3)btnseg_click(btngrp3);
    }

    public void btnseg_click(View _btn) {
        // Every segment is first painted unselected, with the left, centre or right drawable
        // chosen by position (with four buttons, i=0 is left, i=3 is right, and 1 and 2 are
        // centre). The clicked one is then repainted as selected.
        for(int i=0;i<llseg.getChildCount();i++) {
            Button btn=(Button)llseg.getChildAt(i);
            if(i==0) btn.setBackgroundResource(R.drawable.segleft0);
            else if(i==llseg.getChildCount()-1) btn.setBackgroundResource(R.drawable.segright0);
            else btn.setBackgroundResource(R.drawable.segcenter0);
            btn.setTextColor(Color.rgb(0,0x7a,0xff));
            if(btn==_btn) {
                if(i==0) btn.setBackgroundResource(R.drawable.segleft1);
                else if(i==llseg.getChildCount()-1) btn.setBackgroundResource(R.drawable.segright1);
                else btn.setBackgroundResource(R.drawable.segcenter1);
                btn.setTextColor(Color.WHITE);

                try {
                    selectedSegmentIndex=i;
                    // arrdata is rebuilt from scratch as the arrfav entries whose "page" equals
                    // the segment index. An entry without "page" throws, and the catch below
                    // silently abandons the switch.
                    arrdata=new JSONArray();

                    for(int j=0;j<app.arrfav.length();j++) {
                        JSONObject jo=app.arrfav.getJSONObject(j);
                        if(jo.getInt("page")==i) arrdata.put(jo);
                    }

                    // The old cells are stopped and hidden before the list is cleared, so their
                    // timers do not keep updating rows that are no longer shown.
                    for(int j=0;j<arrcell.size();j++) {
                        fav2cell fc = arrcell.get(j);
                        fc.iscancel=true;
                        fc.timer.cancel();
                        fc.vupdate.setVisibility(View.INVISIBLE);
                    }

                    arrcell.removeAll(arrcell);
                    // One new cell per arrdata entry keeps arrcell index-aligned with arrdata
                    // before the adapters are notified.
                    for(int j=0;j<arrdata.length();j++) {
                        JSONObject jo=arrdata.getJSONObject(j);
                        if(jo.getInt("page")==i) arrcell.add(makecell(jo));
                    }

                    ladapter.notifyDataSetChanged();
                    radapter.notifyDataSetChanged();
                    cbadapter.notifyDataSetChanged();

                    showbtnedit();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Wraps the whole favourites array under the key "arrdata" and stores its JSON text under
     * "fav" through the app's editor.
     */
    void xxsavejson() {
        try {
            JSONObject joallfav=new JSONObject();
            joallfav.put("arrdata",app.arrfav);

            app.appndeditor.putString("fav", joallfav.toString());
            app.appndeditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void txtcode_click(View btn) {
        dgcode.show();
    }

    /**
     * Keypad buttons are told apart by their label: the close label empties the field and
     * dismisses the dialog, the clear label only empties the field, and any other label is
     * appended to the code and looked up at once.
     */
    public void btncode_click(View _btn) {
        Button btn=(Button)_btn;
        String s=btn.getText().toString();

        if(s.equals(getString(R.string.code_close))) {
            txtcode.setText("");
            dgcode.dismiss();
        } else if(s.equals(getString(R.string.code_clear))) {
            txtcode.setText("");
        } else {
            s=String.format("%s%s",txtcode.getText().toString(),s);
            txtcode.setText(s);
            filterdata();
        }
    }

    /**
     * For every favourite found in the symbol table, this refreshes "cname" and "category" and
     * defaults a missing "page" to 0, then saves. It returns at once when the database is missing,
     * and any exception abandons the rest without a message.
     */
    void updateCategory() { //更新category,cpname
        if(!mizsql.checkDataBase()) return;

        try {
            mizsql.openDataBase();
            for(int i=0;i<app.arrfav.length();i++){
                JSONObject jo=app.arrfav.getJSONObject(i);

                // single quotes are doubled so the code stays inside the SQL literal
                String ssql=String.format("select code,cpname,category from symbol where code='%s'",jo.getString("code").replace("'","''"));
                // One cursor per favourite is opened and closed inside the loop, and only its
                // first row is read.
                Cursor cur=mizsql.query(ssql);

                if(cur.getCount()>0) {
                    cur.moveToPosition(0);
                    jo.put("cname",cur.getString(1)); //cpname
                    jo.put("category",cur.getString(2)); //category
                    if(!jo.has("page")) jo.put("page",0);
                }
                cur.close();
            }
            mizsql.close();
            app.savearrfav();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on every keypad press with the code typed so far. An exact match in the symbol table is
     * either refused as a duplicate on the current page or added to the current page. With no
     * match, input shorter than 4 characters is kept so typing can continue; at 4 or more
     * characters a toast is shown and the field is cleared.
     */
    void filterdata() {
        // single quotes are doubled so the input stays inside the SQL literal
        String ssql=String.format("select code,cpname,category from symbol where code='%s'",txtcode.getText().toString().replace("'","''"));

        if(!mizsql.checkDataBase()) return;

        try {
            mizsql.openDataBase();
            Cursor cur= mizsql.query(ssql);
            if(cur.getCount()>0) {
                for(int i=0;i<app.arrfav.length();i++) {
                    JSONObject jo=app.arrfav.getJSONObject(i);
                    // The duplicate check only compares entries on the selected page, so the same
                    // code can appear on several pages. On a duplicate, the stored category is
                    // still refreshed.
                    if(jo.has("code"))
                        if(jo.getString("code").equals(txtcode.getText().toString())) {
                            if(jo.getInt("page")==selectedSegmentIndex){
                                cur.moveToPosition(0);
                                jo.put("category",cur.getString(2)); //category
                                app.savearrfav();

                                Toast.makeText(getContext(), String.format("股票代號 %s 已存在", txtcode.getText().toString()), Toast.LENGTH_SHORT).show();
                                txtcode.setText("");
                                // The cursor and database are closed here because this path
                                // returns before the shared close calls at the end.
                                cur.close();
                                mizsql.close();
                                return;
                            }
                        }
                }

                cur.moveToPosition(0);
                try {
                    app.logTrace("fav2vc_addfav");

                    JSONObject jo=new JSONObject();
                    jo.put("code",cur.getString(0));
                    jo.put("cname",cur.getString(1));
                    jo.put("category",cur.getString(2));
                    jo.put("ischecked",false);
                    jo.put("page",selectedSegmentIndex);

                    // The new entry goes into both app.arrfav (persisted) and arrdata (shown), and
                    // a matching cell is appended to arrcell, keeping arrdata and arrcell at the
                    // same length.
                    app.arrfav.put(jo);
                    arrdata.put(jo);
                    app.savearrfav();

                    arrcell.add(makecell(jo));

                    ladapter.notifyDataSetChanged();
                    radapter.notifyDataSetChanged();
                    cbadapter.notifyDataSetChanged();

                    Toast.makeText(getContext(), String.format("%s %s 已加入", jo.get("code"), jo.get("cname")), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.wtf(e.getLocalizedMessage(), e.getMessage());
                }

                txtcode.setText("");
                showbtnedit();
            } else {
                // For example, after "12" with no match nothing happens; after "1234" with no
                // match the toast appears and the field empties. A code that matches exactly at a
                // shorter length is added straight away.
                if(cur.getCount()==0 && txtcode.length()>=4) {
                    Toast.makeText(getContext(), String.format("無此股票代號(%s)",txtcode.getText().toString()), Toast.LENGTH_SHORT).show();
                    txtcode.setText("");
                }
            }
            cur.close();
            mizsql.close();
        } catch (Exception e) {
        }
    }

    /**
     * Saves the favourites, then stops every cell's timer and hides its update view, so no quotes
     * refresh while the fragment is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        app.savearrfav();

        for(int i=0;i<arrcell.size();i++) {
            fav2cell fc=arrcell.get(i);
            fc.iscancel=true;
            fc.timer.cancel();
            fc.vupdate.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hsv_scrollchanged(myhsv vc, JSONObject nd, int currentX, int currentY,int oldX,int oldY) {
        try {
            if(currentX != svhx) {

                headersv.scrollTo(currentX, headersv.getScrollY());
                for(int i=0;i<arrcell.size();i++) {
                    fav2cell fc=arrcell.get(i);
                    // The cell whose myhsv carries this same nd is the source of the scroll and is
                    // left alone. A null nd, as the header passes, matches no cell, so every cell
                    // follows.
                    if(fc.nd!=nd)
                        fc.hsv.scrollTo(currentX,fc.getScrollY());
                }
            }

            svhx=currentX;
        } catch (Exception e){}
    }

    /**
     * Handles a tap on a quote row. In edit mode the tap only toggles that entry's "ischecked" and
     * its checkbox. Otherwise the row is briefly highlighted in both the name and quote columns,
     * and the stock is opened once the highlight ends.
     */
    private View.OnClickListener rowOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            final JSONObject nd=(JSONObject)sender.getTag();
            // Rows are found by their view tag, which the adapters set to the entry's JSONObject.
            final LinearLayout fl0=(LinearLayout)tblviewl.findViewWithTag(nd);
            final LinearLayout fl1=(LinearLayout)tblviewr.findViewWithTag(nd).getParent(); //主要是同時顯示固定欄/滾動欄的背景色

            LinearLayout fl2;
            try {
                // If the checkbox row is not found while in edit mode, the resulting exception
                // ends the tap without doing anything.
                fl2 = (LinearLayout) tblviewcb.findViewWithTag(nd);
                if (loconfirm.getVisibility() == View.VISIBLE) {
                    Boolean ischecked = false;
                    try {
                        ischecked = nd.getBoolean("ischecked");
                    } catch (Exception e) {
                    }
                    ischecked = !ischecked;
                    nd.put("ischecked", ischecked);

                    CheckBox cb = (CheckBox) fl2.findViewWithTag("cb");
                    // setChecked also fires cb_OnCheckedChangeListener, which writes the same
                    // value into nd again through docheck.
                    cb.setChecked(ischecked);
                    return;
                }
            } catch (Exception e) {
                return;
            }

            //highlight this row animation
            ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), Color.LTGRAY, Color.TRANSPARENT);

            anim.setDuration(50);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        fl1.setBackgroundColor((int)animation.getAnimatedValue());
                        fl0.setBackgroundColor((int)animation.getAnimatedValue());
                    } catch (Exception ex) {
                    }
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        callRoot(nd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();
        }
    };

    CompoundButton.OnCheckedChangeListener cb_OnCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CheckBox cb=(CheckBox)buttonView;

            docheck(cb,isChecked);
        }
    };

    /**
     * Builds the quote row for one entry. Its clickable layout gets the shared row listener, and
     * its horizontal scroller reports back to this fragment with the entry attached, which is how
     * hsv_scrollchanged knows the source row.
     */
    public fav2cell makecell(JSONObject nd) {
        fav2cell vc=new fav2cell(this,app,nd);
        vc.ifcu =vc;
        LinearLayout ll=(LinearLayout)vc.findViewById(R.id.ll);
        ll.setOnClickListener(rowOnClickListener);

        myhsv hsv=(myhsv)vc.findViewById(R.id.hsv);
        hsv.pvc =this;
        hsv.nd =nd;
        // Overscroll effects are turned off so the rows that are kept in step with each other do
        // not show edge glows.
        hsv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        return vc;
    }

    /**
     * The edit button is hidden when the page is empty or while edit mode's confirm bar is
     * showing.
     */
    void showbtnedit() {
        if(arrdata.length()==0||loconfirm.getVisibility()==View.VISIBLE) {
            btnedit.setVisibility(View.GONE);
        } else {
            btnedit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restarts each existing cell's timer from a cancelled state. On the first resume, with no
     * cells yet, it selects page 0 instead, which builds the cells.
     */
    @Override
    public void onResume(){
        super.onResume();

        try{
            showbtnedit();

            if(arrcell.size()>0) {
                for (int i = 0; i < arrcell.size(); i++) {
                    fav2cell fc = arrcell.get(i);
                    fc.timer.cancel();
                    fc.iscancel = false;
                    fc.reschedule(0);
                }
            } else {
                btnseg_click(btngrp0);
            }

        } catch (Exception e){
            Log.wtf(e.getLocalizedMessage(), e.getMessage());
        }
    }

    /**
     * Routes clicks by view id. Keypad buttons are recognised afterwards by their "codekb" tag
     * rather than by id.
     */
    @Override
    public void onClick(View v) {
        int id=v.getId();
        switch (id) {
            case R.id.btncancel:
                btncancel_click(v);
                break;
            case R.id.btnsave:
                btndone_click(v);
                break;
            case R.id.btnedit:
                btnedit_click(v);
                break;
            case R.id.btngrp0:
            case R.id.btngrp1:
            case R.id.btngrp2:
            case R.id.btngrp3:
                btnseg_click(v);
                break;
            case R.id.txtcode:
                txtcode_click(v);
                break;
            default:
                break;
        }

        if(v.getTag()!=null)
            if(v.getTag().equals("codekb"))
                btncode_click(v);
    }

    /**
     * isThisShowAD is set before the base class creates its view.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup container, Bundle savedInstanceState) {
        isThisShowAD=true;
        super.onCreateView(layoutInflater, container, savedInstanceState);

        llRoot= (LinearLayout)layoutInflater.inflate(R.layout.fav2vc, container, false);
        loopViews(llRoot);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep screen on

        lbltitle=(TextView)findViewById(R.id.lbltitle);
        lbldate=(TextView)findViewById(R.id.lbldate);

        btndone=(Button)findViewById(R.id.btndone);
        try {
            // Column width and height come from integer resources in dp, converted to pixels.
            // Every header and name cell made by maketext uses them.
            w=getResources().getInteger(R.integer.fav2vc_txtwidth);
            h=getResources().getInteger(R.integer.fav2vc_txtheight);
            w=app.dpToPx(w);
            h=app.dpToPx(h);

            LinearLayout mll=(LinearLayout)findViewById(R.id.mainLayout);
            txtcode=(EditText)findViewById(R.id.txtcode);
            llseg=(LinearLayout)findViewById(R.id.llseg);
            btngrp0=(Button)findViewById(R.id.btngrp0);
            btngrp1=(Button)findViewById(R.id.btngrp1);
            btngrp2=(Button)findViewById(R.id.btngrp2);
            btngrp3=(Button)findViewById(R.id.btngrp3);
            btngrp0.setOnClickListener(this);
            btngrp1.setOnClickListener(this);
            btngrp2.setOnClickListener(this);
            btngrp3.setOnClickListener(this);
            txtcode.setOnClickListener(this);

            // The keypad layout is inflated without being attached and becomes the dialog's
            // content. The dialog window is then widened to the full screen width.
            View view = layoutInflater.inflate(R.layout.codekb, mll, false);
            loopViews((ViewGroup)view);
            dgcode=new Dialog(getActivity(),R.style.CustomAlertDialog);
            dgcode.setContentView(view);
            WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
            lp.copyFrom(dgcode.getWindow().getAttributes());
            lp.width= ViewGroup.LayoutParams.MATCH_PARENT;
            dgcode.getWindow().setAttributes(lp);

            arrdata=new JSONArray();

            btnedit=(Button)findViewById(R.id.btnedit);
            loconfirm=(LinearLayout)findViewById(R.id.loconfirm);

            LinearLayout llheadr=(LinearLayout)findViewById(R.id.llheader);
            // The "選取" header sits at index 0 and stays hidden until edit mode shows the checkbox
            // column. "名稱" follows at index 1.
            txtselected=maketext("選取");
            txtselected.setVisibility(View.GONE);
            llheadr.addView(txtselected,0);
            llheadr.addView(maketext("名稱"),1);

            // The header scroller registers with a null entry, so it is treated as a source that
            // matches no cell in hsv_scrollchanged.
            headersv=(myhsv)findViewById(R.id.svheader);
            headersv.pvc =this;
            headersv.nd =null;
            LinearLayout llsv=(LinearLayout)findViewById(R.id.svll);
            llsv.addView(maketext("成交"));
            llsv.addView(maketext("漲跌"));
            llsv.addView(maketext("幅度"));
            llsv.addView(maketext("總量"));
            llsv.addView(maketext("最高"));
            llsv.addView(maketext("最低"));
            llsv.addView(maketext("開盤"));
            llsv.addView(maketext("昨收"));
            llsv.addView(maketext("時間"));

            tblviewcb=(ListView)findViewById(R.id.tblviewcb);
            // The checkbox and name lists are disabled and fixed to the column width. Their
            // vertical position is driven from tblviewr in onScroll, and row taps go through
            // rowOnClickListener.
            tblviewcb.setEnabled(false);

            tblviewcb.setLayoutParams(new LinearLayout.LayoutParams(w,LinearLayout.LayoutParams.WRAP_CONTENT));

            tblviewl=(ListView)findViewById(R.id.tblviewl);
            tblviewl.setEnabled(false);
            tblviewl.setLayoutParams(new LinearLayout.LayoutParams(w,LinearLayout.LayoutParams.WRAP_CONTENT));

            tblviewr=(ListView)findViewById(R.id.tblviewr);
            tblviewr.setOnScrollListener(this);
            radapter=new vcrAdapter();
            ladapter=new vclAdapter();
            cbadapter=new vccbAdapter();

            tblviewr.setOnItemClickListener(this);
            tblviewr.setOnItemLongClickListener(this);

            // Names and categories are refreshed before the adapters are attached.
            updateCategory();
            tblviewr.setAdapter(radapter);
            tblviewl.setAdapter(ladapter);
            tblviewcb.setAdapter(cbadapter);
        } catch (Exception e) {
            Toast.makeText(app, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        return llRoot;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            if (view.getChildCount() == 0) {return;}

            View topChild =  view.getChildAt(0);

            if (firstVisibleRow==view.getFirstVisiblePosition()&&vtop == topChild.getTop()) return;
            vtop = topChild.getTop();

            this.firstVisibleRow=view.getFirstVisiblePosition();
            this.lastVisibleRow=view.getLastVisiblePosition();

            for(int i=0;i<arrcell.size();i++) {
                fav2cell fc=arrcell.get(i);
                // List position i equals the arrcell index, because vcrAdapter returns
                // arrcell.get(position) as the row view.
                if(i>=this.firstVisibleRow&&i<=this.lastVisibleRow) {
                    if(fc.iscancel) {
                        // A task that is still running is cancelled together with its timer before
                        // rescheduling, so the row does not end up with two updates.
                        if(fc.tt!=null && fc.tt.isRunning) {
                            fc.tt.cancel();
                            fc.timer.cancel();
                        }
                        fc.iscancel=false;
                        fc.reschedule(0);
                    }
                } else {
                    fc.iscancel=true;
                    fc.timer.cancel();
                }
            }


            if (topChild != null) {
                if (view == tblviewr) {
                    tblviewl.setSelectionFromTop(firstVisibleItem, topChild.getTop());
                    tblviewcb.setSelectionFromTop(firstVisibleItem, topChild.getTop());
                }

                if (view == tblviewl)
                    tblviewr.setSelectionFromTop(firstVisibleItem, topChild.getTop());
            }

        } catch (Exception e){}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * Stores the selected code and name on app, with chart type "d". On a tablet the host is
     * notified through oncallroot_listener; otherwise vcvc is started with the code, the name and
     * the whole current page as JSON text.
     */
    void callRoot(JSONObject nd){
        try{
            app.chartcode = nd.getString("code");
            app.chartcpname = nd.getString("cname");
            app.charttype = "d";

            if(app.isTabletDevice(getContext())) {
                oncallroot_listener.OnCallRoot();
            } else {
                Bundle b = new Bundle();

                b.putString("code",nd.getString("code"));
                b.putString("cname",nd.getString("cname"));
                b.putString("arrdata",arrdata.toString());
                app.logTrace("fav2vc_rootvc");
                b.putString("fg","rootFG");
                b.putString("showad","showad");

                Intent intent = new Intent(getContext(),vcvc.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adpview, View view, int position, long id) {
        try {
            JSONObject nd=arrdata.getJSONObject(position);
            callRoot(nd);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Leaves edit mode by hiding the confirm bar, the checkbox column and its header, and showing
     * the edit button again. It is also called with null at the end of btndone_click.
     */
    public void btncancel_click(View btn) {
        loconfirm.setVisibility(View.GONE);
        btnedit.setVisibility(View.VISIBLE);
        txtselected.setVisibility(View.GONE);
        tblviewcb.setVisibility(View.GONE);

        if(adlayout!=null) adlayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears every entry's check mark before showing the checkbox column, so each edit session
     * starts with nothing selected.
     */
    public void btnedit_click(View btn) {
        try {
            for(fav2cell c:arrcell)
                c.nd.put("ischecked",false);

            loconfirm.setVisibility(View.VISIBLE);
            if(adlayout!=null) adlayout.setVisibility(View.GONE);
            btnedit.setVisibility(View.GONE);
            txtselected.setVisibility(View.VISIBLE);

            tblviewcb.setVisibility(View.VISIBLE);
        } catch (Exception e){}
    }

    /**
     * Deletes the checked entries of the current page. Walking arrdata from the end means that
     * removing index i does not shift entries not yet visited, and arrcell.remove(i) keeps the two
     * lists aligned. For example, with [A,B,C] and B checked, i=2 keeps C, i=1 removes B to give
     * [A,C], and i=0 keeps A. An entry without "ischecked" makes getBoolean throw, which jumps to
     * the catch before btncancel_click runs.
     */
    public void btndone_click(View btn) {
        try {
            for(int i=arrdata.length()-1;i>=0;i--) {
                JSONObject nd=arrdata.getJSONObject(i);
                Boolean ischecked=nd.getBoolean("ischecked");
                if(ischecked) {
                    // A favourite is removed from app.arrfav only when both its code and its page
                    // match, so the same code on another page survives.
                    for(int j=app.arrfav.length()-1;j>=0;j--) {
                        JSONObject jo=app.arrfav.getJSONObject(j);
                        if(jo.getString("code").equals(nd.getString("code"))){
                            if(jo.getInt("page")==nd.getInt("page"))
                                app.arrfav.remove(j);
                        }
                    }
                    arrdata.remove(i);

                    // The removed cell's timer is cancelled so it stops updating after it leaves
                    // the list.
                    fav2cell fc=arrcell.get(i);
                    fc.iscancel=true;
                    fc.timer.cancel();

                    arrcell.remove(i);
                }
                app.savearrfav();

                ladapter.notifyDataSetChanged();
                radapter.notifyDataSetChanged();
                cbadapter.notifyDataSetChanged();

                showbtnedit();
            }
            btncancel_click(null);
        }catch (Exception e) {
            Log.wtf(e.getLocalizedMessage(),e.getClass().toString());
        }
    }

    /**
     * The checkbox's parent is the row built by vccbAdapter, whose tag is the entry, so the new
     * state is written straight into that entry.
     */
    private void docheck(CheckBox cb, Boolean ischecked) {
        try{
            LinearLayout fl0=(LinearLayout)cb.getParent();
            JSONObject nd0=(JSONObject)fl0.getTag();
            nd0.put("ischecked",ischecked);

            cb.setChecked(ischecked);
        }catch (Exception e){}
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adpview, View view, int position, long id) {
        // Long press does nothing while btndone is visible. It returns false, so the press is not
        // marked as consumed.
        if(btndone.getVisibility()!=View.GONE)return false;
        // The rows here are quote cells, so a long press starts this screen's delete mode.
        btnedit_click(view);
        return false;
    }

    @Override
    public TextView maketext(String s) {
        TextView tv=maketext();
        tv.setText(s);

        return tv;
    }

    /**
     * Builds a fixed-size, centred label of size 16. It is not focusable or clickable, so touches
     * reach the row underneath.
     */
    @Override
    public TextView maketext() {
        TextView tv=new TextView(getActivity());
        tv.setTextSize(16);
        tv.setLayoutParams(new ViewGroup.LayoutParams(w,h));
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
        tv.setFocusable(false);
        tv.setClickable(false);
        tv.setFocusableInTouchMode(false);

        return tv;
    }

    @Override
    public Activity getMainThreadUI() {
        return getActivity();
    }

    /**
     * Returns the row view for pos. Off-screen positions are built through the adapter, and
     * on-screen ones are taken from the list's children. For example, with the first visible
     * position 5 and 4 children, pos 7 maps to child 2.
     */
    public View getViewByPosition(int pos, ListView lv) {
        final int firstListItemPosition = lv.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return lv.getAdapter().getView(pos, null, lv);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return lv.getChildAt(childIndex);
        }
    }


    /**
     * Serves the quote column. Each row is the fav2cell kept in arrcell, so convertView is never
     * reused.
     */
    public class vcrAdapter extends BaseAdapter {
        public fav2fg pvc;

        @Override
        public int getCount() {
            return arrcell.size();
        }

        @Override
        public Object getItem(int position) {
            try {
                return arrcell.get(position);
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            fav2cell vi=arrcell.get(position);

            try{
                // A row being shown whose timer was cancelled, or that has never been scheduled,
                // is restarted here with reschedule(1).
                if(vi.iscancel || vi.tt==null) {
                    vi.iscancel=false;
                    vi.reschedule(1);
                }
            } catch (Exception e){
                Log.wtf(e.getLocalizedMessage(),e.getCause());
            }

            return vi;
        }
    }

    /**
     * Serves the fixed name column from arrdata.
     */
    public class vclAdapter extends BaseAdapter {
        public fav2fg pvc;

        @Override
        public int getCount() {
            return arrdata.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return arrdata.get(position);
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout vi= (LinearLayout)convertView;
            try{
                JSONObject vo=arrdata.getJSONObject(position);
                // The name label and a 4-pixel invisible spacer are built only for a new row. A
                // reused row only gets a new tag and new text.
                if(vi==null) {
                    vi=new LinearLayout(getActivity());
                    vi.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    vi.setOrientation(LinearLayout.VERTICAL);

                    TextView txt=maketext(vo.getString("cname"));

                    txt.setTag("cname");
                    vi.addView(txt);

                    View divider=new View(getActivity());
                    divider.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,4));

                    divider.setVisibility(View.INVISIBLE);
                    vi.addView(divider);
                }

                // The row's tag is set to the entry on every bind, since rowOnClickListener finds
                // the name row by that tag.
                vi.setTag(vo);

                TextView txt=(TextView)vi.findViewWithTag("cname");
                txt.setText(vo.getString("cname"));

            } catch (Exception e){
                Toast.makeText(app, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            return vi;
        }
    }

    /**
     * Serves the checkbox column from arrdata, rebuilding the checkbox on every bind.
     */
    public class vccbAdapter extends BaseAdapter {
        public fav2fg pvc;

        @Override
        public int getCount() {
            return arrdata.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return arrdata.get(position);
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout vi= (LinearLayout)convertView;
            if(vi==null) {
                vi=new LinearLayout(getActivity());
                vi.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                vi.setOrientation(LinearLayout.VERTICAL);
                vi.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
            }

            try{
                JSONObject vo=arrdata.getJSONObject(position);
                vi.setTag(vo);
                // Old children are removed because a reused row would otherwise gain a second
                // checkbox and divider on each bind.
                vi.removeAllViews();

                CheckBox cb=new CheckBox(getActivity());
                cb.setTag("cb");
                cb.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,h));

                cb.setFocusable(false);
                cb.setFocusableInTouchMode(false);

                // The listener is attached before the stored state is applied, so setChecked
                // writes that same state back into the entry. A missing or unreadable "ischecked"
                // shows as unchecked.
                cb.setOnCheckedChangeListener(cb_OnCheckedChangeListener);
                try {
                    Boolean ischecked=vo.getBoolean("ischecked");
                    cb.setChecked(ischecked);
                } catch (Exception e) {
                    cb.setChecked(false);
                }

                vi.addView(cb);

                View divider=new View(getActivity());
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,4));

                vi.addView(divider);
            } catch (Exception e){
                e.printStackTrace();
            }

            return vi;
        }
    }
}

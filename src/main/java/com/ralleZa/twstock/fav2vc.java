/*
 * Shows a favourites list of stock codes, split into pages picked by a row of segment buttons, as
 * three side-by-side ListViews: a checkbox column, a name column and a horizontally scrollable
 * quote cell per row. Entries live in the shared JSON array app.arrfav; btnseg_click copies the
 * current page's entries into arrdata and builds one fav2cell per entry into arrcell at the same
 * index, and every adapter, click and delete path relies on that index alignment. New codes are
 * typed on a keypad dialog, looked up in the symbol table through mizsql by filterdata, then
 * appended to arrfav and saved. Each cell runs its own refresh timer: onPause and onScroll cancel
 * timers, while onResume, onScroll and vcrAdapter restart them. Visibility of loconfirm acts as
 * the edit-mode flag that switches row taps from opening the chart to toggling a checkbox.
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
 * The activity is the listener for its own lists and the parent controller handed to every cell
 * and horizontal scroll view (hsv.pvc = this), which report back through hsv_scrollchanged.
 */
public class fav2vc extends templatevc implements
  View.OnClickListener,
  AdapterView.OnItemClickListener,
  AdapterView.OnItemLongClickListener,
  AbsListView.OnScrollListener,
  Ifav2cellPVC
{
  /**
   * Its visibility is the edit-mode flag read by showbtnedit and the row click listener.
   */
  LinearLayout loconfirm;
  LinearLayout fl0, fl1, lastSelectedRow0, lastSelectedRow1;
  EditText txtcode;
  TextView lbltitle, lbldate;
  /**
   * Width and height of every header and column text view, read from integer resources in dp and
   * converted to pixels in onCreate; w also fixes the widths of the name and checkbox lists.
   */
  int h, w;
  public Button btndone;
  Button btnedit;
  myhsv headersv;
  /**
   * Entries of the selected page; they are the same JSONObject instances held in app.arrfav, so
   * setting "ischecked" or "category" here also changes the saved list.
   */
  JSONArray arrdata;
  TextView txtselected; // 選取
  private ListView tblviewl=null;
  private ListView tblviewr=null;
  private ListView tblviewcb=null;
  private vcrAdapter radapter;
  private vclAdapter ladapter;

  private vccbAdapter cbadapter;
  /**
   * Visible range of tblviewr as of the last onScroll, used to decide which cells keep refreshing.
   */
  int firstVisibleRow = 0, lastVisibleRow = 0;
  /**
   * Last horizontal offset broadcast by hsv_scrollchanged, so repeated reports of the same x do
   * nothing.
   */
  int svhx;
  boolean ishsvscrolling = false;
  /**
   * One cell view per arrdata entry at the same index; vcrAdapter hands these stored views out
   * directly.
   */
  ArrayList<fav2cell> arrcell = new ArrayList<fav2cell>();
  LinearLayout llseg;
  public Button btngrp0;
  /**
   * Page number of the shown segment; it is written into the "page" field of each entry added
   * here.
   */
  int selectedSegmentIndex=0;
  Dialog dgcode;
  /**
   * Serialises the whole favourites array as {"arrdata": [...]} under the preference key "fav";
   * apply() writes asynchronously.
   */
  void xxsavejson()
  { try{ JSONObject result = new JSONObject();
         result.put("arrdata",app.arrfav);
         app.appndeditor.putString("fav",result.toString() );
         app.appndeditor.apply();
         } catch (Exception ex){ex.printStackTrace();}
  }
  /**
   * Restyles every segment as unselected (left, centre or right shape by position) and then marks
   * the tapped one; e.g. with three buttons, tapping the middle one gives index 0 segleft0, index
   * 2 segright0 and index 1 segcenter1 with white text.
   */
  public void btnseg_click(View v) {
    for (int i = 0; i < llseg.getChildCount(); i++)
    {
      Button b = (Button) llseg.getChildAt(i);
      if (i==0) b.setBackgroundResource(R.drawable.segleft0);
        else
          if (i== llseg.getChildCount()-1) b.setBackgroundResource(R.drawable.segright0);
          else b.setBackgroundResource(R.drawable.segcenter0);
      b.setTextColor(Color.rgb(0,122,255));
      if (b == v) {
        if (i==0) b.setBackgroundResource(R.drawable.segleft1);
        else
          if (i== llseg.getChildCount()-1) b.setBackgroundResource(R.drawable.segright1);
          else b.setBackgroundResource(R.drawable.segcenter1);
        b.setTextColor(Color.WHITE);
        try {
          selectedSegmentIndex = i;
          // An entry lacking "page" makes getInt throw, and the empty catch below ends the rebuild
          // before the old cells are cleared.
          arrdata=new JSONArray();
          for (int j=0; j<app.arrfav.length(); j++) {
            JSONObject jo=app.arrfav.getJSONObject(j);
            int page = jo.getInt("page");
            if (page == i) arrdata.put(jo);
          }
          fav2cell regcell;
          // Old cells are stopped and hidden before being dropped so their timers no longer
          // refresh views that are off the list.
          for (int j=0; j<arrcell.size(); j++) {
            regcell = arrcell.get(j);
            regcell.iscancel = true;
            regcell.timer.cancel();
            regcell.vupdate.setVisibility(View.INVISIBLE);
          }
          arrcell.removeAll(arrcell);
          for (int j=0; j<arrdata.length(); j++) {
            JSONObject jo=arrdata.getJSONObject(j);
            int page = jo.getInt("page");
            if (page == i) arrcell.add(makecell(jo));
          }
          // All three adapters are notified together so the checkbox, name and quote columns keep
          // the same row count.
          ladapter.notifyDataSetChanged();
          radapter.notifyDataSetChanged();
          cbadapter.notifyDataSetChanged();
          showbtnedit();
        } catch(Exception ex) {}
      }
    }
  }
  /**
   * Opens the keypad dialog instead of a soft keyboard.
   */
  public void txtcode_click(View v)
  {   dgcode.show();  }

  /**
   * Keypad buttons are told apart by their label: the close and clear strings reset the field, any
   * other label is appended and triggers a lookup; e.g. "12" plus "3" gives "123", which
   * filterdata queries at once.
   */
  public void btncode_click(View v)
  {   String s = ((Button)v).getText().toString();
      if (s.equals(getString(R.string.code_close))) { txtcode.setText(""); dgcode.dismiss();}
      else
      if (s.equals(getString(R.string.code_clear))) { txtcode.setText(""); }
      else { s = String.format("%s%s",txtcode.getText().toString(), s); txtcode.setText(s); filterdata(); }
  }

  /**
   * Refreshes "cname" and "category" of every favourite from the symbol table and gives "page" 0
   * to found entries that have none, opening the database once for the whole loop and saving
   * afterwards.
   */
  void updateCategory()
  { if (!mizsql.checkDataBase()) return;
    try
    { int i; JSONObject reg;
      mizsql.openDataBase();
      for (i=0; i<app.arrfav.length(); i++)
      { reg = app.arrfav.getJSONObject(i);
        String sql = String.format(
          "select code,cpname,category from symbol where code='%s'",
          reg.getString("code"));
        Cursor c = mizsql.query(sql);
        if (c.getCount()>0) {
          c.moveToPosition(0);
          reg.put("cname", c.getString(1));
          reg.put("category", c.getString(2));
          if (!reg.has("page")) reg.put("page", 0);
        }
        c.close();
      }
      mizsql.close();
      app.savearrfav();
    } catch (Exception ex) {}
  }
  /**
   * Runs after every keypad digit with an exact-match query on the typed code; a match either
   * refreshes an existing entry on this page or adds a new one, and the field is cleared in both
   * cases.
   */
  void filterdata()
  { String sql = String.format(
    "select code,cpname,category from symbol where code='%s'",
      txtcode.getText().toString() );
    if (!mizsql.checkDataBase()) return;
    try {
      mizsql.openDataBase();
      Cursor c = mizsql.query(sql);
      if (c.getCount()>0)
      for (int i=0; i<app.arrfav.length(); i++)
      { JSONObject reg = app.arrfav.getJSONObject(i);
        // Duplicates are checked per page, so the same code may sit on two different pages.
        if (reg.has("code") &&
            reg.getString("code").equals(txtcode.getText().toString()) &&
            reg.getInt("page")==selectedSegmentIndex) {
          c.moveToPosition(0);
          reg.put("category", c.getString(2));
          app.savearrfav();
          Toast.makeText(getApplicationContext(),
            String.format("股票代號 %s 已存在",txtcode.getText().toString()),
            Toast.LENGTH_SHORT).show();
          txtcode.setText("");
          c.close();
          mizsql.close();
          return;
        }
      }
      // The new entry goes into app.arrfav for saving and into arrdata together with a new cell,
      // keeping arrdata and arrcell index-aligned.
      if (c.getCount()>0) {
      c.moveToPosition(0);
       try
       { app.logTrace("fav2vc_addfav");
         JSONObject reg = new JSONObject();
         reg.put("code", c.getString(0));
         reg.put("cname", c.getString(1));
         reg.put("category", c.getString(2));
         reg.put("ischecked",false);
         reg.put("page", selectedSegmentIndex);
         app.arrfav.put(reg);
         arrdata.put(reg);
         app.savearrfav();
         arrcell.add(makecell(reg));
        ladapter.notifyDataSetChanged();
        radapter.notifyDataSetChanged();
        cbadapter.notifyDataSetChanged();
         Toast.makeText(getApplicationContext(),
           String.format("%s %s 已加入",reg.get("code"), reg.get("cname")),
           Toast.LENGTH_SHORT).show();
       }
       catch (Exception e) {
        Log.wtf(e.getLocalizedMessage(), e.getMessage());
      }
      txtcode.setText("");
      showbtnedit();
    } else // 無此股票代號
    if ((c.getCount()==0) && txtcode.length()>=4)
    { Toast.makeText(getApplicationContext(),
        String.format("無此股票代號(%s)", txtcode.getText().toString()),
        Toast.LENGTH_SHORT).show();
      txtcode.setText("");
    }
      c.close();
      mizsql.close();
    } catch (Exception e) {}
  }


  /**
   * Saves the list and stops every cell timer while the screen is hidden; iscancel marks each cell
   * for restarting later.
   */
  @Override
  public void onPause()
  {   super.onPause();
      app.savearrfav();
      fav2cell regcell;
      for (int i=0; i<arrcell.size(); i++) {
        regcell = arrcell.get(i);
        regcell.iscancel = true;
        regcell.timer.cancel();
        regcell.vupdate.setVisibility(View.INVISIBLE);
      }
  }
  /**
   * Moves the header and all other rows to the offset x reported by one row or the header; the
   * source row is skipped by comparing nd, and since the header's nd is null a header scroll moves
   * every row. E.g. a row dragged to x=120 puts the header and the rest at 120, and svhx becomes
   * 120.
   */
  @Override
  public void hsv_scrollchanged(myhsv hsv, JSONObject nd, int x, int y, int oldx, int oldy)
  { try {
            if (x!=svhx)
            { fav2cell regcell;
              headersv.scrollTo(x,headersv.getScrollY());
              for (int i=0; i<arrcell.size(); i++)
                  { regcell=arrcell.get(i);
                    if (regcell.nd!=nd)
                    regcell.hsv.scrollTo(x,regcell.getScrollY());
                  }
            }
            svhx = x;
       } catch (Exception ex) {}
  }

  /**
   * Builds the cell for one entry, routes taps on its inner layout to rowOnClickListener and gives
   * its scroll view this controller and the entry as nd, so scroll reports can name their row.
   */
  public fav2cell makecell(JSONObject jo)
  { fav2cell regcell = new fav2cell(this, app, jo);
      regcell.ifcu = regcell;
      LinearLayout ll = (LinearLayout) regcell.findViewById(R.id.ll) ;
      ll.setOnClickListener(rowOnClickListener);
      myhsv hsv = (myhsv) regcell.findViewById(R.id.hsv);
      hsv.pvc = this; hsv.nd=jo;  hsv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    return  regcell;
  }
  /**
   * Hides the edit button when the page is empty or edit mode is already on.
   */
  void showbtnedit()
  { if (arrdata.length()==0 || loconfirm.getVisibility()==View.VISIBLE) btnedit.setVisibility(View.GONE);
    else
    btnedit.setVisibility(View.VISIBLE);
  }
  /**
   * Restarts the timers of existing cells; when arrcell is empty, as on first launch or when the
   * current page has no entries, it simulates a tap on the first segment, which loads page 0.
   */
  @Override
  public void onResume()
  {  super.onResume();
    try {
      showbtnedit();
      if (arrcell.size() > 0) {
        for (int i=0; i<arrcell.size(); i++) {
          fav2cell cell = arrcell.get(i);
          cell.timer.cancel();
          cell.iscancel = false;
          cell.reschedule(0);
        }


      } else
      { btnseg_click(btngrp0);
      }
    } catch (Exception e) { Log.wtf(e.getLocalizedMessage(), e.getMessage()); }

  }

 @Override
 public void onCreate(Bundle savedInstanceState)
    { isThisShowAD = true;
      super.onCreate(savedInstanceState);
      setContentView(R.layout.fav2vc);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    lbltitle = (TextView) findViewById(R.id.lbltitle);
    lbldate = (TextView) findViewById(R.id.lbldate);
    btndone = (Button) findViewById(R.id.btndone);
    try
    {

      // Column sizes come as dp integers and become pixels through app.dpToPx.
      w = getResources().getInteger(R.integer.fav2vc_txtwidth);
      h = getResources().getInteger(R.integer.fav2vc_txtheight);
      w = app.dpToPx(w);
      h = app.dpToPx(h);

      LinearLayout mainlayout=(LinearLayout)findViewById(R.id.mainLayout);
      LayoutInflater inflater = getLayoutInflater();
      txtcode = (EditText) findViewById(R.id.txtcode);
      llseg = (LinearLayout) findViewById(R.id.llseg);
      btngrp0 = (Button)findViewById(R.id.btngrp0);
      // The keypad is inflated with mainlayout only for layout parameters (not attached), then
      // shown in a dialog stretched to full width.
      View vkb = inflater.inflate(R.layout.codekb, mainlayout, false);
      dgcode =  new Dialog(this,R.style.CustomAlertDialog);



      dgcode.setContentView(vkb);
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(dgcode.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      dgcode.getWindow().setAttributes(lp);

      // Starts empty so the adapters report no rows until a segment is loaded in onResume.
      arrdata = new JSONArray();
      btnedit=(Button)findViewById(R.id.btnedit);
      loconfirm=(LinearLayout)findViewById(R.id.loconfirm);

      // The "選取" header column stays hidden until edit mode; the name column is fixed, while the
      // quote headings sit in the scrollable header whose nd is null.
      LinearLayout ll = (LinearLayout) findViewById(R.id.llheader);
      txtselected =maketext("選取");
      txtselected.setVisibility(View.GONE);
      ll.addView(txtselected,0);
      ll.addView(maketext("名稱"),1);
      headersv=(myhsv) findViewById(R.id.svheader);
      headersv.pvc = this; headersv.nd=null;
      ll = (LinearLayout) findViewById(R.id.svll);
      ll.addView(maketext("成交"));
      ll.addView(maketext("漲跌"));
      ll.addView(maketext("幅度"));
      ll.addView(maketext("總量"));
      ll.addView(maketext("最高"));
      ll.addView(maketext("最低"));
      ll.addView(maketext("開盤"));
      ll.addView(maketext("昨收"));
      ll.addView(maketext("時間"));
      // The checkbox and name lists are disabled and width w; they do not scroll themselves but
      // follow tblviewr through onScroll.
      tblviewcb = (ListView) findViewById(R.id.tblviewcb) ;
      tblviewcb.setEnabled(false);
      tblviewcb.setLayoutParams(new LinearLayout.LayoutParams(w,  ViewGroup.LayoutParams.WRAP_CONTENT));
      tblviewl = (ListView) findViewById(R.id.tblviewl) ;
      tblviewl.setEnabled(false);
      tblviewl.setLayoutParams(new LinearLayout.LayoutParams(w,  ViewGroup.LayoutParams.WRAP_CONTENT));
      tblviewr = (ListView) findViewById(R.id.tblviewr) ;
      tblviewr.setOnScrollListener(this);
      radapter = new vcrAdapter();
      ladapter = new vclAdapter();

      cbadapter = new vccbAdapter();

      tblviewr.setOnItemClickListener(this);
      tblviewr.setOnItemLongClickListener(this);
      // Categories are refreshed before the adapters are attached and before onResume builds the
      // first page.
      updateCategory();
      tblviewr.setAdapter(radapter);
      tblviewl.setAdapter(ladapter);


      tblviewcb.setAdapter(cbadapter);
    } catch (Exception ex) { Toast.makeText(app, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show(); ex.printStackTrace(); }
  }

 @Override
 public TextView maketext(String s)
 {
  TextView txt = maketext();
  txt.setText(s);
  return txt;

 }
  /**
   * Text views are fixed at w by h and neither focusable nor clickable, so taps fall through to
   * the row.
   */
  @Override
  public TextView maketext()
  { TextView txt = new TextView(this);
    txt.setTextSize(16);
    txt.setLayoutParams(new ViewGroup.LayoutParams(w, h));
    txt.setGravity(Gravity.CENTER);
    txt.setFocusable(false);
    txt.setClickable(false);
    txt.setFocusableInTouchMode(false);
    return txt;
  }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }
  /**
   * Top pixel of the first visible child at the last sync, used with firstVisibleRow to skip
   * repeat callbacks.
   */
  float vtop = 0;

  /**
   * Returns early when neither the first row nor its pixel offset moved; otherwise it starts or
   * stops cell timers and aligns the side lists. E.g. rows 3 to 9 visible: cells 3 to 9 restart if
   * cancelled and all others are cancelled, since list positions equal arrcell indexes.
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  { try {
      if (view.getChildCount() == 0) return;
      View v = view.getChildAt(0);
      if (firstVisibleRow == view.getFirstVisiblePosition() && vtop == v.getTop()) return;
      vtop = v.getTop();
      firstVisibleRow = view.getFirstVisiblePosition();
      lastVisibleRow = view.getLastVisiblePosition();
      fav2cell regcell;
      // only rows on screen keep their refresh timers running
      for (int i = 0; i < arrcell.size(); i++) {
        regcell = arrcell.get(i);
        if (i >= firstVisibleRow && i <= lastVisibleRow) {
          if (regcell.iscancel) {
            // A still-running task is cancelled before rescheduling so a cell does not refresh
            // twice at once.
            if (regcell.tt != null && regcell.tt.isRunning) {
              regcell.tt.cancel();
              regcell.timer.cancel();
            }
            regcell.iscancel = false;
            regcell.reschedule(0);
          }
        } else {
          regcell.iscancel = true;
          regcell.timer.cancel();
        }
      }
      // Copies the first visible item and its pixel offset to the other lists so their rows line
      // up with the quote rows.
      if (v != null) {
        if (view == tblviewr) {
          tblviewl.setSelectionFromTop(firstVisibleItem, v.getTop());
          tblviewcb.setSelectionFromTop(firstVisibleItem, v.getTop());
        }
        if (view == tblviewl) {
          tblviewr.setSelectionFromTop(firstVisibleItem, v.getTop());
        }
      }
    } catch (Exception ex) {}
  }

  /**
   * Stores the chosen code and name in app with chart type "d", then opens rootvc with the whole
   * page array so it has the rest of the list.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {
    try {
      JSONObject xreg = arrdata.getJSONObject(position);

      app.chartcode = xreg.getString("code");
      app.chartcpname = xreg.getString("cname");
      app.charttype="d";

      Bundle bundle = new Bundle();
      bundle.putString("code", xreg.getString("code"));
      bundle.putString("cname", xreg.getString("cname"));
      bundle.putString("arrdata",arrdata.toString());
      app.logTrace("fav2vc_rootvc");
      Intent intent = new Intent();
      intent.setClass(getApplicationContext(), rootvc.class);
      intent.putExtras(bundle);
      startActivity(intent);
  } catch (Exception ex) { ex.printStackTrace();}
  }

  /**
   * Name column; a recycled row keeps its text view, found by the "cname" tag, and only gets new
   * text, while the 4-pixel invisible spacer matches the one under each checkbox so side rows keep
   * equal heights.
   */
  public class vclAdapter extends BaseAdapter
  { public fav2vc pvc;
    @Override  public int getCount() { return arrdata.length(); }
    @Override  public Object getItem(int position) {
      try {  return arrdata.get(position); } catch (Exception ex) {ex.printStackTrace();}
      return null; }
    @Override  public long getItemId(int position) { return position;    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout ll = (LinearLayout) convertView;
      try {
        JSONObject jo = arrdata.getJSONObject(position);
        if (ll == null) {
          ll = new LinearLayout(fav2vc.this);
          ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
          ll.setOrientation(LinearLayout.VERTICAL);
          TextView txt = maketext(jo.getString("cname"));
          txt.setTag("cname");
          ll.addView(txt);
          View v11 = new View(fav2vc.this);
          v11.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 4));
          v11.setVisibility(View.INVISIBLE);
          ll.addView(v11);
        }
        // Tagging the row with its entry lets rowOnClickListener find it with findViewWithTag.
        ll.setTag(jo);
        ((TextView) ll.findViewWithTag("cname")).setText(jo.getString("cname"));
      } catch (Exception e) {
         Toast.makeText(app, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
         e.printStackTrace();
        }return ll;
    }
  }



  /**
   * Checkbox column; each getView rebuilds the checkbox, defaulting to unchecked when the entry
   * has no "ischecked".
   */
  public class vccbAdapter extends BaseAdapter
  { public fav2vc pvc;
    @Override  public int getCount() { return arrdata.length(); }
    @Override  public Object getItem(int position) {
      try {  return arrdata.get(position); } catch (Exception ex) {ex.printStackTrace();}
      return  null; }
    @Override  public long getItemId(int position) { return position;    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout ll = (LinearLayout) convertView;
      if (ll == null)
      { ll = new LinearLayout(fav2vc.this);
        ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
      }
      try {
        JSONObject jo = arrdata.getJSONObject(position);
        ll.setTag(jo);
        // A recycled row is emptied first, otherwise it would collect one more checkbox per reuse.
        ll.removeAllViews();


        CheckBox cb = new CheckBox(fav2vc.this);
        cb.setTag("cb");
        cb.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, h));
        cb.setFocusable(false);
        cb.setFocusableInTouchMode(false);
        // The listener is attached before setChecked, so the initial state also passes through
        // docheck and is written back to the entry unchanged.
        cb.setOnCheckedChangeListener(cb_OnCheckedChangeListener);
        try {
          cb.setChecked(jo.getBoolean("ischecked"));
        }
        catch (Exception ex1)
        {cb.setChecked(false);}
        ll.addView(cb);
        View v11 = new View(fav2vc.this);
        v11.setLayoutParams(new LinearLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 4));
        ll.addView(v11);

      } catch(Exception ex)
      {
        ex.printStackTrace();
      } return  ll;
    }
  }


  /**
   * Quote column; it ignores convertView and returns the stored cell for each position, restarting
   * its timer with reschedule(1) if it was cancelled or never started.
   */
  public class vcrAdapter extends BaseAdapter
  { public fav2vc pvc;
    @Override  public int getCount() { return arrcell.size(); }
    @Override  public Object getItem(int position) {
      try {  return arrcell.get(position); } catch (Exception ex) {ex.printStackTrace();}
      return null;
    }

    @Override  public long getItemId(int position) { return position;   }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    fav2cell regcell = arrcell.get(position);
    try {
      if (regcell.iscancel || regcell.tt==null)
      {
        regcell.iscancel = false;
        regcell.reschedule(1);
      }
      return regcell;
     } catch (Exception ex) {
        Log.wtf(ex.getLocalizedMessage(), ex.getCause());
      }
    return regcell;
  }
}

 /**
  * Finds the name row and the quote row for the tapped entry by tag; in edit mode it flips
  * "ischecked" and the checkbox, otherwise it flashes both rows from light grey to transparent
  * over 50 ms and opens the chart.
  */
 private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
   @Override
   public void onClick(View v) {

       final JSONObject jo = (JSONObject) v.getTag();
       final LinearLayout fl0 = (LinearLayout) tblviewl.findViewWithTag(jo);
       final LinearLayout fl1 = (LinearLayout) (tblviewr.findViewWithTag(jo)).getParent();

       try {
         // If the checkbox row is not laid out, cb is null and the catch returns without toggling.
         LinearLayout cb = (LinearLayout) (tblviewcb.findViewWithTag(jo));
         // in edit mode a tap toggles the row's checkbox instead of opening the chart
         if (loconfirm.getVisibility()==View.VISIBLE)
         {  boolean ischecked;
            try { ischecked = jo.getBoolean("ischecked"); } catch (Exception ex2) {ischecked=false;}
            if (ischecked) ischecked=false; else ischecked=true;
            jo.put("ischecked", ischecked);
            CheckBox cb1 = (CheckBox)cb.findViewWithTag("cb");
            cb1.setChecked(ischecked);
            return;
         }
       } catch (Exception ex1) { return;}

       ValueAnimator colorFade = ValueAnimator.ofObject(new ArgbEvaluator(), Color.LTGRAY, Color.TRANSPARENT);
       colorFade.setDuration(50);
       colorFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animator) {
           try {
             fl1.setBackgroundColor((int) animator.getAnimatedValue());
             fl0.setBackgroundColor((int) animator.getAnimatedValue());
           } catch (Exception ex) {
           }
         }
       });

       colorFade.addListener(new Animator.AnimatorListener() {
         @Override public void onAnimationStart(Animator animator) { }
         @Override public void onAnimationRepeat(Animator animator) { }
         @Override public void onAnimationCancel(Animator animator) { }
         // The chart opens only after the flash ends, so the highlight is seen first.
         @Override
         public void onAnimationEnd(Animator animator) {
           try {
             app.chartcode = jo.getString("code");
             app.chartcpname = jo.getString("cname");
             Bundle b = new Bundle();
             b.putString("code", app.chartcode);
             b.putString("cname", app.chartcpname);
             b.putString("arrdata", arrdata.toString());
             Intent intent = new Intent();
             intent.setClass(getApplicationContext(), rootvc.class);
             intent.putExtras(b);
             startActivity(intent);

           } catch (Exception e) {
             e.printStackTrace();
           }
         }
       });

       colorFade.start();
     }
  };

  /**
   * Leaves edit mode: hides the confirm bar, selection header and checkbox column, and shows the
   * edit button and ad area again.
   */
  public void btncancel_click(View v)
  { loconfirm.setVisibility(View.GONE);
    btnedit.setVisibility(View.VISIBLE);
    txtselected.setVisibility(View.GONE);
    tblviewcb.setVisibility(View.GONE);
    if (adlayout!=null) adlayout.setVisibility(View.VISIBLE);
  }
  /**
   * Clears every check on the current page (f.nd is the cell's entry) before entering edit mode,
   * so earlier selections do not carry over.
   */
  public void btnedit_click(View v)
  {
      try {
       for (fav2cell f : arrcell) f.nd.put("ischecked",false);
        loconfirm.setVisibility(View.VISIBLE);
        if (adlayout!=null) adlayout.setVisibility(View.GONE);
        btnedit.setVisibility(View.GONE);
        txtselected.setVisibility(View.VISIBLE);
        tblviewcb.setVisibility(View.VISIBLE);
      } catch (Exception ex) {}

  }
  /**
   * Walks arrdata from the end so removing index i never shifts entries still to be visited; e.g.
   * with 5 entries and 1 and 3 checked, 3 is removed first, then 1, leaving 0, 2 and 4. Each match
   * is removed from arrfav (code and page equal), arrdata and arrcell at the same index.
   */
  public void btndone_click(View v) // 刪除項目
  { try {
      int i,j;
      for (i = arrdata.length()-1; i>=0;i--)
         {JSONObject jo = arrdata.getJSONObject(i);

         if (jo.getBoolean("ischecked"))
        { for (j=app.arrfav.length()-1; j>=0;j--)
          {JSONObject jo1 = app.arrfav.getJSONObject(j);
            if (jo1.getString("code").equals(jo.getString("code")) &&
                jo1.getInt("page")==jo.getInt("page"))
              {app.arrfav.remove(j);
              }
          }
           arrdata.remove(i);
           fav2cell regcell = arrcell.get(i);
           regcell.iscancel = true;
           regcell.timer.cancel();
           arrcell.remove(i);
        }
          app.savearrfav();
        ladapter.notifyDataSetChanged();
        radapter.notifyDataSetChanged();
          cbadapter.notifyDataSetChanged();
        showbtnedit();
        }
      // Edit mode ends whether or not anything was deleted.
      btncancel_click(null);
    }
    catch (Exception ex) {
      Log.wtf(ex.getLocalizedMessage(), ex.getClass().toString());
    }

  }
  /**
   * Returns false so the long press is not consumed.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
  { if (btndone.getVisibility()==View.GONE)
      {
        // The rows here are quote cells, so a long press starts this screen's delete mode.
        btnedit_click(v);
      }
    return false;
  }

  /**
   * The checkbox's parent row carries the entry as its tag (set in vccbAdapter), so the new state
   * goes straight into the shared entry.
   */
  private void docheck(CheckBox cb, Boolean ischecked)
  { try { LinearLayout l = (LinearLayout)cb.getParent();
          JSONObject jo = (JSONObject)l.getTag();
          jo.put("ischecked", ischecked);
          cb.setChecked(ischecked);
        } catch (Exception ex) {}
  }

  CompoundButton.OnCheckedChangeListener cb_OnCheckedChangeListener =
    new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CheckBox cb = (CheckBox) buttonView;
        docheck(cb, isChecked);
      }
    };

  /**
   * Returns the on-screen child for a position, or a fresh view from the adapter when it is off
   * screen; e.g. first visible 10 with 5 children covers 10 to 14, so 12 gives child 2 and 20
   * gives an adapter view.
   */
  public  View getViewByPosition(int pos, ListView listView)
  { int firstListItemPosition = listView.getFirstVisiblePosition();
    int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
    if (pos < firstListItemPosition || pos > lastListItemPosition )
    { return listView.getAdapter().getView(pos, null, listView);
    } else {
      int childIndex = pos - firstListItemPosition;
      return listView.getChildAt(childIndex);
    }
  }

  /**
   * Hands callers this activity instance.
   */
  @Override
  public Activity getMainThreadUI() {
    return this;
  }

}

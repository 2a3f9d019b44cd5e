/*
 * Shows a stock's price history as a candlestick chart with 5, 20 and 60 period moving averages,
 * and under it a user-chosen number of swipeable subchart rows. onCreateView builds the views, the
 * quick-pick code buttons, the press-and-hold arrow buttons, the subchart pagers (dosubchart) and
 * the two keypad dialogs, then calls getdata. getdata starts a request whose success callback
 * parses the rows, rebuilds the chart, fixes the selected bar and rebuilds every pager adapter.
 * The selected bar index (currentindex) and last touch x (eventx) are shared state: touches and
 * arrow steps update them, refresh the top labels and push the index to every live subchart, which
 * can also read them through the IsubchartPVC getters.
 */
package com.ralleZa.twstock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.entity.ListChartData;
import cn.limc.androidcharts.entity.OHLCEntity;
import cn.limc.androidcharts.event.ITouchable;
import cn.limc.androidcharts.event.OnTouchGestureListener;
import cn.limc.androidcharts.view.MACandleStickChart;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class rootFG extends templatefg  implements View.OnClickListener, ViewPager.OnPageChangeListener,Imizurlconnection,IsubchartPVC {

	/**
	 * Looked up again from the layout on every load in initMACandleStickChart.
	 */
	MACandleStickChart macandlestickchart;

	/**
	 * Rebuilt on every load; makelbl reads each line at the selected bar index.
	 */
	LineEntity<DateValueEntity> MA5;
	LineEntity<DateValueEntity> MA20;
	LineEntity<DateValueEntity> MA60;
	LineEntity<DateValueEntity> MV5;
	LineEntity<DateValueEntity> MV20;
	LineEntity<DateValueEntity> MV1;
	FrameLayout flcandle;
	LinearLayout llpager;
	EditText txtcode;
	EditText txtinterval;

	Dialog dgcode;
	Dialog dginterval;
	ProgressDialog lblactivity;
	fragchart currentfg;
	TextView btncode;
	TextView lblopen;
	TextView lblhigh;
	TextView lbllow;
	TextView lblclose;
	TextView lblvol;
	TextView lbldiff;
	TextView lblma5;
	TextView lblma20;
	TextView lblma60;
	ImageView ivma5;
	ImageView ivma20;
	ImageView ivma60;
	/**
	 * Candles in response order, cleared and refilled on every load, so index i here matches row i
	 * of arrdata; refreshlbl relies on that.
	 */
	List<IStickEntity> ohlc ;
	List<IStickEntity> vol;
	Long minvol = Long.valueOf(0);
	Long maxvol = Long.valueOf(0);
	/**
	 * Response rows as keyed objects, each given a "diff" key while loading; handed to every
	 * subchart except EPSChart.
	 */
	org.json.JSONArray arrdata;
	org.json.JSONArray arreps;	//eps
	org.json.JSONObject ndchartindex;
	ImageButton btnleft;
	ImageButton btnright;

	LinearLayout svcode;

	Bundle pvcbundle;
	AlertDialog levelDialog;

	final int DUMMY_Y_VALUE = 20;

	/**
	 * Lets subcharts read the shared selected bar through IsubchartPVC.
	 */
	@Override
	public int getCurrentIndex() {
		return currentindex;
	}

	@Override
	public float getEventX() {
		return eventx;
	}

	/**
	 * -99 means no response has been shown yet; the first successful load replaces it with the
	 * chart's selection.
	 */
	int currentindex = -99;
	/**
	 * X position of the last real or simulated touch on the candle chart; the arrow buttons step
	 * from here.
	 */
	public float eventx;

	/**
	 * The id switch and the tag check both run. Keypad buttons tagged "codekb" go to code entry,
	 * and those tagged "intervalkb" go to interval choice.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.btnrefresh:
				btnrefresh_click(v);
				break;
			case R.id.btnsetting:
				btnsetting_click(v);
				break;
			case R.id.txtcode:
				txtcode_click(v);
				break;
			case R.id.txtinterval:
				txtinterval_click(v);
				break;
		}
		if (v.getTag() != null) {
			if (v.getTag().equals("codekb")) {
				btncode_click(v);
			} else if (v.getTag().equals("intervalkb")) {
				btn_click(v);
			}
		}
	}

	/**
	 * Called by a subchart fragment to ask for data. EPSChart gets arreps and the others get
	 * arrdata, then the fragment's label is synced to the selected bar. Before the first response
	 * arrdata is null and the call does nothing.
	 */
	@Override
	public void fragready(fragchart fg, int frameindex) {
		try {
			if (arrdata != null) {
					if (fg instanceof EPSChart) {
						fg.remakeData(arreps);
					} else {
						fg.remakeData(arrdata);
					}
					fg.refreshlbl(currentindex);
				}

		} catch (Exception ex) {
			Log.wtf(clsname, ex.getLocalizedMessage());
		}
	}

	private FragmentManager fm;
	private ArrayList<fragAdapter> arrfragadapter;
	private ArrayList<ViewPager> arrpager;

	/**
	 * Subchart pages per interval, chosen in getCount: two for the 5m, 10m and 30m intervals,
	 * seven for weekly, six for anything else ("d", "m").
	 */
	private String[] arrfragminute = new String[] {"vol","kdj"};
	private String[] arrfragday = new String[] {"vol","fundvol","fundsum","kdj","ss","eps"};
	private String[] arrfragweek = new String[] {"vol","fundvol","fundsum","kdj","major","ss","eps"};


	private String[] arrcurrentfrag;

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	/**
	 * On any scroll state change, every pager's current page is saved under the chart type plus
	 * the pager's row. For example, row 1 on the weekly chart uses the key "w1". refreshAdapter
	 * reads these keys back. Failures are ignored.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		try {
			for (int i=0;i< arrpager.size();i++) {
				int pageidx = arrpager.get(i).getCurrentItem();
				app.appndeditor.putInt(String.format("%s%d",app.charttype,i), pageidx);
			}
			app.appndeditor.commit();
		} catch (Exception ex) {

		}


	}

	/**
	 * One adapter per subchart row. It keeps weak references to the fragments it has created, so
	 * the touch handlers can reach live fragments without holding destroyed ones.
	 */
	public class fragAdapter extends FragmentStatePagerAdapter {
		/**
		 * Row number of this adapter's pager, passed to the FundSum, SS and EPS charts;
		 * refreshAdapter sets it, dosubchart leaves it at 0.
		 */
		public int pageIndex;
		private final SparseArray<WeakReference<Fragment>> instantiatedFragments
				= new SparseArray<WeakReference<Fragment>>();

		protected transient IsubchartPVC pvc;

		public fragAdapter(FragmentManager fm,IsubchartPVC pvc) {
			super(fm);
			this.pvc = pvc;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Recorded by position so getFragment can find the fragment later.
			instantiatedFragments.put(position, new WeakReference<Fragment>(fragment));
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Dropped before the base class destroys it, so getFragment stops returning it.
			instantiatedFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getFragment(int position) {
			// Null when the position was never created, has been destroyed or has been collected.
			final WeakReference<Fragment> wr = instantiatedFragments.get(position);
			if (wr != null) {
				return wr.get();
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			// As a side effect this sets arrcurrentfrag, which all adapters of this fragment share
			// and getItem indexes into, so getItem depends on this having run for the current
			// chart type.
			if (app.charttype.equals("w")) {
				arrcurrentfrag = arrfragweek;
			} else if (app.charttype.equals("5m") || app.charttype.equals("10m") || app.charttype.equals("30m")) {
				arrcurrentfrag = arrfragminute;
			} else {
				arrcurrentfrag = arrfragday;
			}
			return arrcurrentfrag.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Names with no matching branch yield null.
			String fgname = arrcurrentfrag[position];

			if (fgname.equals("vol")) {
				return VolChart.newInstance(position, rootFG.this);
			} else if (fgname.equals("kdj")) {
				return KdjChart.newInstance(position, rootFG.this);
			} else if (fgname.equals("major")) {
				return MajorChart.newInstance(position, rootFG.this);
			} else if (fgname.equals("minor")) {
				return MinorChart.newInstance(position, rootFG.this);
			} else if (fgname.equals("fundvol")) {
				return FundVolChart.newInstance(position, rootFG.this);
			} else if (fgname.equals("fundsum")) {
				return FundSumChart.newInstance(position, rootFG.this,pageIndex);
			} else if (fgname.equals("ss")) {
				return SSChart.newInstance(position, rootFG.this,pageIndex);
			} else if (fgname.equals("eps")) {
				return EPSChart.newInstance(position, rootFG.this,pageIndex);
			} else
				return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Pages have no titles.
			return "";
		}
	}

	public void txtinterval_click(View v) {
		try {
			// The dialog is built near the end of onCreateView; if it is missing, the exception
			// text is shown as a toast.
			dginterval.show();
		} catch (Exception ex) {
			Toast.makeText(app,  ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}

	}

	public void txtcode_click(View v) {
		try {
			dgcode.show();
		} catch (Exception ex) {
			Toast.makeText(app,  ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}

	}

	@Override
	public void mizUrlConnectionDidFailWithError(Exception ex, mizurlconnection urlconn) {
		// The progress dialog may already be gone or never shown, so its failure is ignored. Parse
		// errors in the success callback also end here.
		try { lblactivity.dismiss(); } catch (Exception ex2) {}
		Toast.makeText(getApp(), "Oops! 請稍候再試", Toast.LENGTH_SHORT).show();

	}

	/**
	 * Parses a quote response and rebuilds the candle chart and every subchart pager. Any parse
	 * error, including an empty "arrdata" (get(0) throws), is caught and reported as a failure, and
	 * nothing after that point runs, so the saved chart code and type stay unchanged.
	 */
	@Override
	public void mizUrlConnectionDidFinishLoadingHTML(String html, mizurlconnection urlconn) {
		try {lblactivity.dismiss(); } catch (Exception ex) {}
		try {
			JSONObject resp = new JSONObject(html);
			JSONArray ch = resp.getJSONArray("arrdata");
			arrdata = ch;
			arreps = resp.getJSONArray("arreps");
			// Removing a list from itself empties it.
			ohlc.removeAll(ohlc);
			vol.removeAll(vol);

			// rows delivered as arrays are converted into keyed objects
			if (ch.get(0) instanceof  JSONArray)
			{
				// Array rows hold position 0 as the date, 1 to 4 as open, high, low and close, and
				// 5 as the share volume.
				JSONArray newch = new JSONArray();
				for (int i = 0 ; i < ch.length() ; i++) {
					JSONArray oldjo = ch.getJSONArray(i);
					JSONObject newjo = new JSONObject();
					newjo.put("ddate",oldjo.getString(0));
					newjo.put("openp",oldjo.getDouble(1));
					newjo.put("highp",oldjo.getDouble(2));
					newjo.put("lowp",oldjo.getDouble(3));
					newjo.put("closep",oldjo.getDouble(4));
					newjo.put("share",oldjo.getDouble(5));
					newch.put(newjo);
				}

				resp.remove("arrdata");
				resp.put("arrdata",newch);
				// Both ch and arrdata are re-pointed at the converted rows, because the loop below
				// and refreshlbl read keyed fields.
				ch = resp.getJSONArray("arrdata");
				arrdata = ch;
			}

			// Each row's diff is its close minus the previous close, and the first row gets 0. For
			// example, closes 10.0 then 10.5 give diffs 0 then 0.5. A row after a zero close also
			// gets 0, because of the check below.
			double lastclosep = 0;
			for (int i = 0 ; i < ch.length() ; i++) {
				JSONObject jo = ch.getJSONObject(i);
				String ddate = jo.getString("ddate");
				// The first eight characters of the date become the candle's integer date; a
				// shorter date throws and takes the failure path.
				int dddate = Integer.parseInt(ddate.substring(0,8));
				ohlc.add(new OHLCEntity(
						jo.getDouble("openp"),jo.getDouble("highp"),jo.getDouble("lowp"),jo.getDouble("closep"),
						dddate));

				if (lastclosep != 0) {
					jo.put("diff",jo.getDouble("closep") - lastclosep);
				} else
					jo.put("diff",0);

				lastclosep = jo.getDouble("closep");

			}

			// Rebuilt before the index is read, since the selection must refer to the new series.
			initMACandleStickChart();
			macandlestickchart.invalidate();
			// -99 marks that no bar has been selected yet. Only the first load simulates a touch
			// at the chart centre to pick a starting bar. Every load then takes the chart's
			// selected index, which stays inside the new series.
			if (currentindex==-99) {
				float x = macandlestickchart.getX() + macandlestickchart.getWidth() / 2;
				float y = macandlestickchart.getY() + macandlestickchart.getHeight() / 2;
				macandlestickchart.touchDown(new PointF(x, y));
				eventx = x;
			}
			currentindex = macandlestickchart.getSelectedIndex();
			// New adapters make the pagers create fresh subchart fragments for the new data.
			refreshAdapter();

			// The code, name and chart type are saved only after a successful parse.
			app.appndeditor.putString("chartcode",app.chartcode);
			app.appndeditor.putString("chartcpname",app.chartcpname);
			app.appndeditor.putString("charttype",app.charttype);

			app.appndeditor.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
			mizUrlConnectionDidFailWithError(ex, urlconn);
		}

	}
	/**
	 * Gives each existing pager a new adapter and restores its saved page. When nothing is saved,
	 * the default is the row number: row 2 opens on page 2, which is "fundsum" on the daily chart.
	 * Any failure is swallowed and the labels are then not refreshed.
	 */
	void refreshAdapter() {
		try {
			arrfragadapter.removeAll(arrfragadapter);
			for (int g = 0; g < arrpager.size(); g++) {
				ViewPager vp = arrpager.get(g);
				int pageidx = app.appnd.getInt(String.format("%s%d", app.charttype, g), g);
				fragAdapter fadp = new fragAdapter(fm, this);
				fadp.pageIndex = g;
				arrfragadapter.add(fadp);
				vp.setAdapter(fadp);
				vp.setCurrentItem(pageidx);
			}
			refreshlbl();
		}catch(Exception ex){

		}

	}
	public void getdata() {
		try {
			// Default host, replaced by the saved "apphost" setting when mdkey is set.
			String usesite = "http://quotes.example";
			if (app.mdkey != null)
				usesite = app.getndstr(app.mdkey, "apphost", usesite);
			String urlstr = String.format("%s/pricealert/gettwquote2018.php?code=%s&type=%s",usesite,app.chartcode,app.charttype);
			// Any earlier request is cancelled first, so a slow earlier response does not
			// overwrite the latest request.
			if (getdatatask !=null) {
				getdatatask.cancel(true);
			}
			getdatatask = new mizurlconnection(this,app,urlstr);
			getdatatask.execute();
			String titlestr = String.format("%s(%s)",app.chartcpname,app.chartcode);
			// An old progress dialog is closed before a new one titled with the name and code is
			// shown; both callbacks dismiss it.
			if (lblactivity != null) {
				lblactivity.dismiss();
			}
			lblactivity = ProgressDialog.show(getActivity(),titlestr, "載入中...", true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	mizurlconnection getdatatask;
	/**
	 * Simple moving average of closes over n bars. Until n bars exist, each point averages the
	 * bars seen so far. For n=5 and closes 1..6: points 0 to 4 give 1, 1.5, 2, 2.5, 3; at i=5 the
	 * sum becomes 15+6-1=20, giving 4. Returns null when n is below 2.
	 */
	private List<DateValueEntity> initMA(int n) {
		if(n < 2 ) {
			return null;
		}
		float sum = 0;
		List<DateValueEntity> line = new ArrayList<DateValueEntity>();
		for(int i = 0; i < ohlc.size();i++) {
			float value = (float) ((OHLCEntity)ohlc.get(i)).getClose();
			if(i < n) {
				sum += value;
				value = sum / (float)(i+1);
			} else {
				// Running sum: add the new close and drop the one n bars back, instead of
				// re-adding the window.
				sum = sum + value - (float)((OHLCEntity)ohlc.get(i-n)).getClose();
				value = sum / n;
			}
			DateValueEntity entity = new DateValueEntity(value,ohlc.get(i).getDate());
			line.add(entity);
		}
		return line;
	}
	private void initMACandleStickChart() {

		macandlestickchart = (MACandleStickChart) findViewById(R.id.macandlestickchart);
		List<LineEntity<DateValueEntity>> lines = new ArrayList<LineEntity<DateValueEntity>>();
		//MA5
		MA5 = new LineEntity<DateValueEntity>();
		MA5.setTitle("MA5");
		MA5.setLineColor(Color.BLUE);
		MA5.setLineData(initMA(5));
		lines.add(MA5);

		//MA20
		MA20 = new LineEntity<DateValueEntity>();
		MA20.setTitle("MA20");
		MA20.setLineColor(Color.rgb(165, 42, 42));
		MA20.setLineData(initMA(20));
		lines.add(MA20);

		//MA60
		MA60 = new LineEntity<DateValueEntity>();
		MA60.setTitle("MA60");
		MA60.setLineColor(Color.rgb(255, 165, 0));
		MA60.setLineData(initMA(60));
		lines.add(MA60);


		macandlestickchart.setAxisXColor(Color.BLACK);
		macandlestickchart.setAxisYColor(Color.BLACK);
		macandlestickchart.setLatitudeColor(Color.GRAY);
		macandlestickchart.setLongitudeColor(Color.GRAY);
		macandlestickchart.setBorderColor(Color.BLACK);

		macandlestickchart.setLongitudeFontColor(Color.BLACK);
		macandlestickchart.setLatitudeFontColor(Color.BLACK);
		// Every loaded row is displayed at once.
		macandlestickchart.setDisplayNumber(arrdata.length());
		macandlestickchart.setLatitudeNum(4);
		macandlestickchart.setLongitudeNum(1);
		macandlestickchart.setMaxValue(1200);
		macandlestickchart.setMinValue(200);
		macandlestickchart.setDisplayLongitudeTitle(true);
		macandlestickchart.setDisplayLatitudeTitle(true);
		macandlestickchart.setDisplayLatitude(true);
		macandlestickchart.setDisplayLongitude(false);
		macandlestickchart.setBackgroundColor(Color.WHITE);
		macandlestickchart.setCrossLinesColor(Color.BLUE);



		macandlestickchart.setLatitudeFontSize(app.spToPx(14));
		macandlestickchart.setLongitudeFontSize(app.spToPx(14));


		macandlestickchart.setDataQuadrantPaddingTop(5);
		macandlestickchart.setDataQuadrantPaddingBottom(5);
		macandlestickchart.setDataQuadrantPaddingLeft(0);
		macandlestickchart.setDataQuadrantPaddingRight(5);



		macandlestickchart.setAxisYTitleQuadrantWidth(2);
		macandlestickchart.setAxisXTitleQuadrantHeight(2);

		macandlestickchart.setAxisXPosition(0);
		macandlestickchart.setAxisYPosition(16);
		macandlestickchart.setAxisYDecimalFormat("#.##");

		macandlestickchart.setLinesData(lines);
		macandlestickchart.setStickData(new ListChartData<IStickEntity>(ohlc));
		// Down, move and up each read the chart's selection into currentindex, refresh the top
		// labels and push the index to every live subchart. Move and up also record the touch x
		// for the arrow buttons, but down does not.
		macandlestickchart.setOnTouchGestureListener(new OnTouchGestureListener()
		{

			@Override
			public void onTouchDown(ITouchable v, MotionEvent status) {

				super.onTouchDown(v, status);
				currentindex = macandlestickchart.getSelectedIndex();
				refreshlbl();
				for (fragAdapter fadp : arrfragadapter) {
					for (int i = 0;i<fadp.getCount();i++)
					{
						fragchart fg = (fragchart) fadp.getFragment(i);
						if (fg != null) {
							fg.refreshlbl(currentindex);
						}
					}
				}

			}

			@Override
			public void onTouchMoved(ITouchable v, MotionEvent status) {
				super.onTouchMoved(v, status);
				currentindex = macandlestickchart.getSelectedIndex();
				refreshlbl();
				eventx = status.getX();
				for (fragAdapter fadp : arrfragadapter) {
					for (int i = 0;i<fadp.getCount();i++)
					{
						fragchart fg = (fragchart) fadp.getFragment(i);
						if (fg != null) {
							fg.refreshlbl(currentindex);
						}
					}
				}

			}
			@Override
			public void onTouchUp(ITouchable v, MotionEvent status) {
				super.onTouchUp(v, status);
				currentindex = macandlestickchart.getSelectedIndex();
				refreshlbl();
				eventx = status.getX();
				for (fragAdapter fadp : arrfragadapter) {
					for (int i = 0;i<fadp.getCount();i++)
					{
						fragchart fg = (fragchart) fadp.getFragment(i);
						if (fg != null) {
							fg.refreshlbl(currentindex);
						}
					}
				}

			}

		});


	}
	void filterdata() {
		// The typed code is matched exactly against the symbol table, with single quotes doubled
		// so they stay inside the SQL string literal.
		String sql = String.format("select code,cpname from symbol where code='%s'", txtcode.getText().toString().replace("'", "''"));
		// If the database check fails, nothing happens and the typed text stays.
		if (!mizsql.checkDataBase()) {
			return;
		}
		mizsql.openDataBase();
		Cursor cu = mizsql.query(sql);
		// A match selects the stock, reloads, clears the field and closes the keypad. With no
		// match and at least four characters, it shows a toast and clears the field. Shorter text
		// stays so typing can go on.
		if (cu.getCount() > 0) {
			cu.moveToPosition(0);

			app.chartcode = cu.getString(0);
			app.chartcpname = cu.getString(1);
			getdata();
			txtcode.setText("");
			dgcode.dismiss();
		} else if (cu.getCount() == 0 && txtcode.length() >= 4) {
			Toast.makeText(getApp(), String.format("無此股票代號(%s)",txtcode.getText().toString()), Toast.LENGTH_SHORT).show();
			txtcode.setText("");
		}
		cu.close();
		mizsql.close();
	}
	/**
	 * Close clears and hides the keypad, and clear empties the field. Any other key is appended
	 * and looked up at once. For example, "233" plus "2" gives "2330", which is then checked by
	 * filterdata.
	 */
	public void btncode_click(View v) {
		String tx = ((Button) v).getText().toString();
		if (tx.equals(getString(R.string.code_close)))
		{
			txtcode.setText("");
			dgcode.dismiss();
		} else if (tx.equals(getString(R.string.code_clear))) {
			txtcode.setText("");
		} else {
			tx = String.format("%s%s",txtcode.getText().toString(),tx);
			txtcode.setText(tx);
			filterdata();
		}

	}
	public void btnsetting_click(View v) {
		CharSequence items[] = new CharSequence[] { " 1 ", " 2 ", " 3 ", " 4 ", " 5 ", " 6 " };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("顯示幾張副圖");

		// Choice index 0 to 5 becomes a count of 1 to 6 rows. It is saved, the pagers are rebuilt,
		// and then the adapters are rebuilt with their saved pages. No item starts selected.
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				app.appndeditor.putInt("subchart_count",item+1);
				app.appndeditor.commit();
				dosubchart(item+1);
				refreshAdapter();
				levelDialog.dismiss();
			}
		});
		builder.setPositiveButton("離開",null);
		levelDialog = builder.create();
		levelDialog.show();
	}


	public void btnrefresh_click(View v) {
		getdata();
	}
	/**
	 * Every choice except close sets the chart type, shows the choice in the field and reloads.
	 * The keypad is always dismissed. The pagers take the new page set only when refreshAdapter
	 * runs after the load.
	 */
	public void btn_click(View v) {

			String tx = ((Button) v).getText().toString();
			if (tx.equals(getString(R.string.interval_close)))
			{
				// close only dismisses the dialog

			} else if (tx.equals(getString(R.string.interval_d))) {
				app.charttype = "d";
			} else if (tx.equals(getString(R.string.interval_w))) {
				app.charttype = "w";
			} else if (tx.equals(getString(R.string.interval_m))) {
				app.charttype = "m";
			} else if (tx.equals(getString(R.string.interval_5m))) {
				app.charttype = "5m";
			} else if (tx.equals(getString(R.string.interval_10m))) {
				app.charttype = "10m";
			} else if (tx.equals(getString(R.string.interval_30m))) {
				app.charttype = "30m";
			}
			if (!tx.equals(getString(R.string.interval_close))) {
				txtinterval.setText(tx);
				getdata();
			}
			dginterval.dismiss();

	}
	/**
	 * The period is passed as page. The label and arrow are hidden until the selected index
	 * reaches it; at index 10, MA5 shows while MA20 and MA60 hide. A whole value prints with no
	 * decimals, and any other value prints with one decimal.
	 */
	@Override
	public void makelbl(LineEntity<DateValueEntity> ma,int currentindex,int page,TextView tv, String lblname, ImageView iv)
	{
		List<DateValueEntity> m = ma.getLineData();
		DateValueEntity dv = m.get(currentindex);
		if (page > currentindex) {
			tv.setVisibility(View.INVISIBLE);
			iv.setVisibility(View.INVISIBLE);
			return;
		} else {
			tv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.VISIBLE);
		}

		if (dv.getValue() == (long) dv.getValue())
			tv.setText(String.format("%s   %,.0f", lblname, dv.getValue()));
		else
			tv.setText(String.format("%s   %,.1f", lblname, dv.getValue()));

		// The arrow compares with the previous point: up, down, or cleared when equal. At index 0
		// the image is left as it was.
		if (currentindex > 0) {
			DateValueEntity ma5yo = m.get(currentindex-1);
			if (dv.getValue() > ma5yo.getValue()) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.uparrowtaiwan));
				iv.setColorFilter(Color.rgb(0xdf, 0x3f, 0x3f));
			} else if (dv.getValue() < ma5yo.getValue()) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.downarrowtaiwan));
				iv.setColorFilter(Color.rgb(51, 139, 72));
			} else {
				iv.setImageDrawable(null);
			}
		}
	}
	/**
	 * Same as makelbl, but for subchart series of MPAndroidChart entries, using their y values.
	 */
	@Override
	public void makelbl2(ArrayList<com.github.mikephil.charting.data.Entry> ma,int currentindex,int page,TextView tv, String lblname, ImageView iv)
	{
		com.github.mikephil.charting.data.Entry dv = ma.get(currentindex);
		if (page > currentindex) {
			tv.setVisibility(View.INVISIBLE);
			iv.setVisibility(View.INVISIBLE);
			return;
		} else {
			tv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.VISIBLE);
		}

		if (dv.getY() == (long) dv.getY())
			tv.setText(String.format("%s   %,.0f", lblname, dv.getY()));
		else
			tv.setText(String.format("%s   %,.1f", lblname, dv.getY()));

		if (currentindex > 0) {
			com.github.mikephil.charting.data.Entry ma5yo = ma.get(currentindex-1);
			if (dv.getY() > ma5yo.getY()) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.uparrowtaiwan));
				iv.setColorFilter(Color.rgb(0xdf, 0x3f, 0x3f));
			} else if (dv.getY() < ma5yo.getY()) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.downarrowtaiwan));
				iv.setColorFilter(Color.rgb(51, 139, 72));
			} else {
				iv.setImageDrawable(null);
			}
		}
	}
	void refreshlbl() {
		// The title updates even when the rest fails below.
		btncode.setText(String.format("%s(%s)",app.chartcpname,app.chartcode));
		try {
			// The chart's own selection is read, and this local hides the currentindex field. With
			// no data or no selection the lookups throw and only the stack trace is printed.
			int currentindex = macandlestickchart.getSelectedIndex();
			OHLCEntity ohlcyo = (OHLCEntity) ohlc.get(currentindex);
			JSONObject jo = arrdata.getJSONObject(currentindex);
			lblopen.setText(String.format("開 %.2f",ohlcyo.getOpen()));
			lblhigh.setText(String.format("高 %.2f",ohlcyo.getHigh()));
			lbllow.setText(String.format("低 %.2f",ohlcyo.getLow()));
			lblclose.setText(String.format("收 %.2f",ohlcyo.getClose()));
			// Volume comes from the row's "share" field as a whole number with grouping.
			lblvol.setText(String.format("成交量 %,d",jo.getLong("share")));
			double ddiff = jo.getDouble("diff");
			if (ddiff > 0)
				lbldiff.setText(String.format("漲跌 +%.2f",ddiff));
			else
				lbldiff.setText(String.format("漲跌 %.2f",ddiff));

			makelbl(MA5,currentindex,5,lblma5,"MA5",ivma5);
			makelbl(MA20,currentindex,20,lblma20,"MA20",ivma20);
			makelbl(MA60,currentindex,60,lblma60,"MA60",ivma60);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	int totalpage = 5;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before the base class builds its part of the view.
		isThisShowAD = true;
		super.onCreateView(inflater, container, savedInstanceState);
		llRoot = (LinearLayout) inflater.inflate(R.layout.rootvc, container, false);
		try {
			arrpager = new ArrayList<ViewPager>();
			arrfragadapter = new ArrayList<fragAdapter>();
			llpager = (LinearLayout) findViewById(R.id.llpager);
			flcandle  = (FrameLayout) findViewById(R.id.flcandle);
			txtinterval = (EditText) findViewById(R.id.txtinterval);
			// An unrecognised saved chart type falls back to daily and is corrected to "d".
			if (app.charttype.equals("d"))
				txtinterval.setText(getString(R.string.interval_d));
			else if (app.charttype.equals("w"))
				txtinterval.setText(getString(R.string.interval_w));
			else if (app.charttype.equals("m"))
				txtinterval.setText(getString(R.string.interval_m));
			else if (app.charttype.equals("5m"))
				txtinterval.setText(getString(R.string.interval_5m));
			else if (app.charttype.equals("10m"))
				txtinterval.setText(getString(R.string.interval_10m));
			else if (app.charttype.equals("30m"))
				txtinterval.setText(getString(R.string.interval_30m));
			else {
				txtinterval.setText(getString(R.string.interval_d));
				app.charttype = "d";
			}
			txtcode = (EditText) findViewById(R.id.txtcode);
			btncode = (TextView) findViewById(R.id.btncode);
			lblopen = (TextView) findViewById(R.id.lblopen);
			lblhigh = (TextView) findViewById(R.id.lblhigh);
			lbllow = (TextView) findViewById(R.id.lbllow);
			lblclose = (TextView) findViewById(R.id.lblclose);
			lblvol = (TextView) findViewById(R.id.lblvol);
			lbldiff = (TextView) findViewById(R.id.lbldiff);
			lblma5 = (TextView) findViewById(R.id.lblma5);
			lblma20 = (TextView) findViewById(R.id.lblma20);
			lblma60 = (TextView) findViewById(R.id.lblma60);
			ivma5 = (ImageView) findViewById(R.id.ivma5);
			ivma20 = (ImageView) findViewById(R.id.ivma20);
			ivma60 = (ImageView) findViewById(R.id.ivma60);
			btnleft = (ImageButton) findViewById(R.id.btnleft);
			btnright = (ImageButton) findViewById(R.id.btnright);
			svcode = (LinearLayout) findViewById(R.id.svcode);
			// Before the quick-pick buttons are added, so that they keep their own listeners.
			loopViews(llRoot);

			try {
				// Each argument row becomes a quick-pick button. The "代號" and "股票" keys are copied
				// to "code" and "cname". The first bad row stops further buttons from being added,
				// with no message.
				Bundle listbundle = getArguments();
				JSONArray listArray=new JSONArray(listbundle.get("arrdata").toString());
				for (int i=0; i<listArray.length(); i++) {
					final JSONObject jo = listArray.getJSONObject(i);
					if (jo.has("代號")){
						jo.put("code",jo.getString("代號"));
					}
					if (jo.has("股票")){
						jo.put("cname",jo.getString("股票"));
					}
					Button bt = new Button(getApp());

					bt.setTextSize(14);
					bt.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					bt.setPadding(10,0,10,0);
					bt.setGravity(Gravity.CENTER);
					bt.setText(jo.getString("cname"));
					bt.setTextColor(Color.GRAY);
					bt.setTag(jo);
					bt.setBackgroundColor(Color.TRANSPARENT);
					svcode.addView(bt);
					// Selects the tagged stock and reloads without using the code keypad.
					bt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JSONObject dyo = (JSONObject) v.getTag();

								app.chartcode = dyo.getString("code");
								app.chartcpname = dyo.getString("cname");
								getdata();
								txtcode.setText("");

							} catch (Exception ex) {

							}
						}
					});
				}
			} catch (Exception ex) {
			}



			// Press and hold moves the selection right: one step on touch down, a repeat after 50
			// ms, then every 200 ms until up or cancel. A non-null mHandler means a repeat is
			// running, so a second down is ignored.
			btnright.setOnTouchListener(new View.OnTouchListener(){
				private Handler mHandler;
				@Override public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mHandler != null) return true;
						step();
						mHandler = new Handler();
						mHandler.postDelayed(mAction, 50);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						if (mHandler == null) return true;
						mHandler.removeCallbacks(mAction);
						mHandler = null;
					}
					return false;
				}
				Runnable mAction = new Runnable() {
					@Override public void run() {
						step();
						mHandler.postDelayed(this, 200);
					}
				};
				void step() {
					try {
						if (arrdata.length() == 0)
							return;
						// Stops at the last bar.
						if (currentindex + 1 >= arrdata.length())
							return;

						// One step is the data area width divided by the row count, minus one
						// pixel. For example, 600 px over 100 rows gives 6, so each step moves 5
						// px. A simulated touch at that x, at a fixed y of 20, makes the chart
						// select the bar under it.
						float xstep = (macandlestickchart.getDataQuadrant().getQuadrantPaddingWidth() / arrdata.length())-1;
						eventx += xstep;
						macandlestickchart.touchDown(new PointF(eventx, 20));
						currentindex = macandlestickchart.getSelectedIndex();

						refreshlbl();
						for (fragAdapter fadp : arrfragadapter) {
							for (int i = 0;i<fadp.getCount();i++)
							{
								fragchart fg = (fragchart) fadp.getFragment(i);
								if (fg != null) {
									fg.refreshlbl(currentindex);
								}
							}
						}

					} catch (Exception ex) {
					}
				}
			});
			// Mirror of the right button, moving the selection left and stopping at bar 0.
			btnleft.setOnTouchListener(new View.OnTouchListener(){
				private Handler mHandler;
				@Override public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mHandler != null) return true;
						step();
						mHandler = new Handler();
						mHandler.postDelayed(mAction, 50);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						if (mHandler == null) return true;
						mHandler.removeCallbacks(mAction);
						mHandler = null;
					}
					return false;
				}
				Runnable mAction = new Runnable() {
					@Override public void run() {
						step();
						mHandler.postDelayed(this, 200);
					}
				};
				void step() {
					try {
						if (arrdata.length() == 0)
							return;
						if (currentindex-1 < 0)
							return;
						float xstep = (macandlestickchart.getDataQuadrant().getQuadrantPaddingWidth() / arrdata.length())-1;
						eventx -= xstep;
						macandlestickchart.touchDown(new PointF(eventx, 20));
						currentindex = macandlestickchart.getSelectedIndex();

						refreshlbl();
						for (fragAdapter fadp : arrfragadapter) {
							for (int i = 0;i<fadp.getCount();i++)
							{
								fragchart fg = (fragchart) fadp.getFragment(i);
								if (fg != null) {
									fg.refreshlbl(currentindex);
								}
							}
						}

					} catch (Exception ex) {
					}
				}
			});

			// Created here, before any response can arrive, since the success callback clears and
			// fills them.
			ohlc = new ArrayList<IStickEntity>();
			vol = new ArrayList<IStickEntity>();
			// Two subchart rows by default and four on a tablet, unless a count was saved from the
			// settings dialog.
			int defaultcount = 2;
			if (app.isTabletDevice(getContext()))
				defaultcount = 4;

			int subcount = app.appnd.getInt("subchart_count",defaultcount);
			dosubchart(subcount);
			getdata();
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			// Both keypads are inflated off-screen, wired through loopViews and shown as
			// full-width dialogs.
			View dialogView = inflater.inflate(R.layout.intervalkb, mainLayout, false);
			loopViews((ViewGroup) dialogView);
			dginterval =  new Dialog(getActivity(), R.style.CustomAlertDialog);
			dginterval.setContentView(dialogView);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dginterval.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			dginterval.getWindow().setAttributes(lp);
			dialogView = inflater.inflate(R.layout.codekb, mainLayout, false);
			loopViews((ViewGroup) dialogView);
			dgcode =  new Dialog(getActivity(), R.style.CustomAlertDialog);
			dgcode.setContentView(dialogView);
			lp = new WindowManager.LayoutParams();
			lp.copyFrom(dgcode.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			dgcode.getWindow().setAttributes(lp);
		} catch (Exception ex) {
			Toast.makeText(app,  ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
		return llRoot;
	}

	/**
	 * Clears the old rows and adapters and builds shownum new pagers in the same order in arrpager
	 * and arrfragadapter. The container weight is 0.4 per row, so 3 rows give 1.2, while each
	 * pager takes weight 0.1 inside it.
	 */
	void dosubchart(int shownum) {
		llpager.removeAllViews();
		arrpager.removeAll(arrpager);
		arrfragadapter.removeAll(arrfragadapter);

		fm = getActivity().getSupportFragmentManager();
		LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0, (shownum-1)*0.4f+0.4f);

		llpager.setLayoutParams(cl);
		for (int i = 0; i < shownum; i++) {
			fragAdapter vpadp = new fragAdapter(fm,this);
			ViewPager vp = new ViewPager(getApp());
			vp.addOnPageChangeListener(this);
			vp.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,0, 0.1f));
			// Ids 1 to shownum give each pager its own id within this layout.
			vp.setId(i + 1);
			vp.setAdapter(vpadp);
			llpager.addView(vp);
			arrpager.add(vp);
			arrfragadapter.add(vpadp);
		}
	}
}

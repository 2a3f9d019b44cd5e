/*
 * Shows one stock's quote as a row view and keeps it refreshed. The constructor inflates the
 * layout, gets nine text views from the pvc factory and renders the entry through setnd. Refreshes
 * run on a one-shot Timer: reschedule replaces the timer, and mytt calls getyhquote, which scrapes
 * a quote page and passes a msgArray-shaped JSON to ifcu.cellupdate. gettwsequote, getCookie and
 * getstockinfo instead query a stock info endpoint on a randomly chosen host, and the replies
 * reach mizUrlConnectionDidFinishLoadingHTML, which tells them apart by tag. cellupdate merges a
 * quote into nd and re-renders it on the UI thread, and each finished fetch schedules the next
 * one, every 10 s by default from 08:00 to 14:59 GMT+8 and every minute otherwise.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class fav2cell extends LinearLayout implements Imizurlconnection, Ifav2cellupdate {

	/**
	 * Created by pvc.maketext in the second constructor; setnd writes into them.
	 */
	public TextView txtclosep, txtdiff, txtdiffrate, txtvol, txty, txtlowp,
			txthighp, txtopenp, txttime;
	public LinearLayout mainll, ll;
	/**
	 * The displayed entry; it must hold "code", and cellupdate overwrites its display keys.
	 */
	public JSONObject nd = null;
	public mytt tt = null;
	/**
	 * Multiplied by 2000 ms during hours 8 to 14, so the default 5 gives a 10 s refresh.
	 */
	public int rescheduleInterval = 5;
	mizurlconnection getdatatask = null;
	/**
	 * Starts true so that in cookie mode the first gettwsequote fetches a cookie before any quote;
	 * empty or failed replies set it again.
	 */
	boolean isnullstock = true;
	/**
	 * Counts requests made on one host or cookie; once it passes 20, a new host or cookie is
	 * taken.
	 */
	int reusedcount = 0;
	ArrayList<String> arrip = new ArrayList<String>();
	/**
	 * When true, reschedule does nothing and showUpdate only hides the bar, so polling stops after
	 * the current request.
	 */
	public boolean iscancel = false;
	String targetip, cookie;
	/**
	 * Replaced on every reschedule, because a cancelled java.util.Timer rejects new tasks.
	 */
	public Timer timer = new Timer();
	/**
	 * Re-read from app.mdkey on each gettwsequote call; a nonzero value switches to the cookie
	 * flow.
	 */
	int isfav2cell_usecookie = 0;
	ApplicationBanner app = null;
	View vupdate;
	int defaultTextColor;
	public Integer index;
	public Ifav2cellPVC pvc;
	/**
	 * Receives every parsed quote, so it must be set before a refresh runs; gettwsequote also
	 * checks its class to choose behaviour.
	 */
	public Ifav2cellupdate ifcu;
	public myhsv hsv;

	/**
	 * Stores only the application and the entry; it ignores parent, inflates no layout and sets no
	 * text views.
	 */
	public fav2cell(Context context, Ifav2cellupdate parent,
			JSONObject _stockData) {
		super(context);
		// context must be the ApplicationBanner instance, or this cast throws.
		app = (ApplicationBanner) context;
		this.nd = _stockData;
		
	}

	public fav2cell(Ifav2cellPVC _parent, ApplicationBanner _app,
			JSONObject _stockData) {
		super(_app);

		pvc = _parent;
		app = _app;
		// Attaches the layout to this view; the findViewById calls below depend on it.
		LayoutInflater.from(_app)
				.inflate(R.layout.fav2cell, this, true);
		nd = _stockData;
		mainll = (LinearLayout)findViewById(R.id.mainll);
		ll = (LinearLayout)findViewById(R.id.ll);
		ll.setTag(_stockData);
		hsv = (myhsv)findViewById(R.id.hsv);
		txtclosep = pvc.maketext();
		txtdiff = pvc.maketext();
		txtdiffrate = pvc.maketext();
		txtvol = pvc.maketext();
		txtopenp = pvc.maketext();
		txthighp = pvc.maketext();
		txtlowp = pvc.maketext();
		txty = pvc.maketext();
		txttime = pvc.maketext();
		// Captured before any colour change, so setnd can fall back to it when the change is not
		// numeric.
		defaultTextColor = txtclosep.getCurrentTextColor();
		
		// The order of addView fixes the column order: close, change, change rate, volume, high,
		// low, open, y, time.
		ll.addView(txtclosep);
		ll.addView(txtdiff);
		ll.addView(txtdiffrate);
		ll.addView(txtvol);
		ll.addView(txthighp);
		ll.addView(txtlowp);
		ll.addView(txtopenp);
		ll.addView(txty);
		ll.addView(txttime);

		vupdate = findViewById(R.id.vupdate);
		// A bar 4 pixels high that stays hidden until showUpdate flashes it.
		vupdate.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 4));
		vupdate.setVisibility(View.INVISIBLE);
		setnd(nd);
	}

	/**
	 * Returns a random host and stores it in targetip. The pool is filled once, from the "arrip"
	 * array in app.mdkey or, if that yields nothing, from the built-in list, and it is refilled
	 * only while empty.
	 */
	String getRandomIP() {
		if (arrip.size() == 0) {
			if (app.mdkey != null) {
				if (app.mdkey.containsKey("arrip")) {
					NSArray ndarrip = (NSArray) app.mdkey.get("arrip");
					for (int i = 0; i < ndarrip.count(); i++) {
						String ip = ndarrip.objectAtIndex(i).toString();
						arrip.add(ip);
					}
				}

			}
			if (arrip.size() == 0) {
				arrip.add("122.147.34.179");
				arrip.add("210.65.84.179");
				arrip.add("163.29.17.179");
				arrip.add("220.229.103.179");
				arrip.add("61.57.47.179");
				arrip.add("117.56.218.179");
			}
		}
		// A uniform pick; with the six built-in hosts each has a 1 in 6 chance.
		int rnum = new Random().nextInt(arrip.size());
		targetip = arrip.get(rnum);
		return targetip;
	}

	/**
	 * Copies the display fields from the entry into the text views, and a missing key leaves the
	 * old text in place. It touches views, so callers off the UI thread post it, as cellupdate
	 * does.
	 */
	public void setnd(JSONObject _stockData) {
		nd = _stockData;
		try {			
			
			if (nd.has("t")) txttime.setText(nd.getString("t"));
			if (nd.has("y")) txty.setText(nd.getString("y"));
			if (nd.has("vol")) {
				try {
					// Integer volumes get grouping separators, for example "1234567" becomes
					// "1,234,567"; other values are shown as given.
					long vol = Long.parseLong(nd.getString("vol"));					
					txtvol.setText(String.format("%,d", vol));
				} catch (Exception ex) {
					txtvol.setText(nd.getString("vol"));
				}
				
			}
			if (nd.has("openp"))
				txtopenp.setText(nd.getString("openp"));
			if (nd.has("highp"))
				txthighp.setText(nd.getString("highp"));
			if (nd.has("lowp"))
				txtlowp.setText(nd.getString("lowp"));

			// A positive change is red and zero or negative is green; if "diff" does not parse, as
			// with the "-" that cellupdate writes, close, change and rate keep the default colour.
			int preColor = defaultTextColor;
			double diff = -99999;
			if (nd.has("diff")) {
				txtdiff.setText(nd.getString("diff"));
				try {
					diff = Double.parseDouble(txtdiff.getText().toString());					
					if (diff > 0) {
						preColor = Color.RED;
					} else if (diff <= 0) {
						preColor = Color.parseColor("#387c2c");
					}
				} catch (Exception ex) {

				}
				txtdiff.setTextColor(preColor);
			}
			if (nd.has("closep")) {
				txtclosep.setText(nd.getString("closep"));
				txtclosep.setTextColor(preColor);
			}
			if (nd.has("diffrate")) {
				txtdiffrate.setText(String.format("%s%%", nd
						.getString("diffrate")));
				txtdiffrate.setTextColor(preColor);
			}
			// diff stays at -99999 when nd has no numeric "diff"; then, as for a zero change,
			// both fields show "-". Otherwise the minus sign is stripped, so the direction is
			// carried only by the colour.
			if (diff == 0 || diff == -99999) {
				txtdiffrate.setText("-");
				txtdiff.setText("-");
			} else {
				txtdiffrate.setText(txtdiffrate.getText().toString()
						.replace("-", ""));
				txtdiff.setText(txtdiff.getText().toString().replace("-", ""));
			}
		} catch (Exception ex) {
			// A JSON error stops rendering partway and is only logged.
			Log.wtf("fav2cell_setnd", ex.getLocalizedMessage());
		}
	}

	/**
	 * The URL template comes from "url1" in the "yh" dictionary or the built-in pattern, with %s
	 * replaced by the code. The page is decoded as Big5-HKSCS, and the reply goes to the anonymous
	 * listener below, not to this object's callbacks.
	 */
	void getyhquote(){		
		try{
		
		final NSDictionary ndyh = (NSDictionary) app.mdkey.objectForKey("yh");
		String urlstr = app.getndstr(ndyh, "url1","");
		urlstr = urlstr.length()==0?"https://tw.stock.yahoo.com/q/q?s=%s":urlstr;
		urlstr = String.format(urlstr, nd.getString("code"));
		getdatatask = new mizurlconnection(this,app,urlstr);
		getdatatask.htmlCharset = Charset.forName("Big5-HKSCS");
		getdatatask.cookie = cookie;
		getdatatask.conntype = mizurlconnection.connectiontype.HTML;
		getdatatask.tag = 2;
	  	getdatatask.setListener(new Imizurlconnection() {
	  		
	  		@Override
			public void mizUrlConnectionDidFinishLoadingHTML(String html, mizurlconnection connection) {
	  			
	  			try{	  				
								
				// Keys "0" to "3" of ndyh, each with a built-in default, give the markers mizstr
				// uses: the first pair picks out the quote block and the second splits it into
				// cells.
				String fr = app.getndstr(ndyh, "0","加到投資組合");
				String rr = app.getndstr(ndyh, "1","成交彙整");
				mizstr ms = new mizstr(html);
				ms.fr = fr;
				ms.rr = rr;
				fr = ms.GetNext();
				// With no quote block, it retries in 2 s without calling cellupdate.
				if (fr.equals(ms.notFoundStr)) {
					reschedule(2000); 
					return;
				}
				ms = new mizstr(fr);
				fr = app.getndstr(ndyh, "2","p>");
				rr = app.getndstr(ndyh, "3","<td");
				ms.fr = fr;
				ms.rr = rr;				
				// At most 10 cells are read, and the index decides the field: 0 time, 1 z, 5 v, 6
				// y, 7 o, 8 h, 9 l; cells 2 to 4 are read and dropped.
				int count = 10;
				
				// Each replacearr entry replaces its "k" text with its "v" text in every cell
				// before whitespace is stripped; the loop's local nd hides the field.
				NSArray arrnd = (NSArray) ndyh.objectForKey("replacearr");
				String cell = "";
				JSONObject jobj = new JSONObject();
				JSONArray array= new JSONArray();
				// item is already inside jobj, so the puts below land in the msgArray that
				// cellupdate reads.
				JSONObject item = new JSONObject();				
				array.put(item);
				jobj.put("msgArray", array);			
				
				String today = app.dfymd4.format(new Date());
				for (int i = 0; i < count; i++) {
					cell = ms.GetNext();
					if (cell.equals(ms.notFoundStr)) break;					
						
						for (int j = 0; j < arrnd.count(); j++) {
							NSDictionary nd = (NSDictionary) arrnd.objectAtIndex(j);							
							cell = cell.replace(nd.get("k").toString(), nd.get("v").toString());							
						}
						
						String replaced = cell.replace("\n", "").replace(" ", "");						
					switch (i) {
					case 0:						
						// The time cell is the shown time. With its colons removed it is appended
						// to today's date from dfymd4, then parsed with dfymd0 into epoch
						// milliseconds.
						item.put("t", replaced);
						item.put("tlong",
								String.format("%d",app.dfymd0.parse(String.format("%s%s", today, replaced.replace(":",""))).getTime()));
						break;
					case 1:						
						item.put("z", replaced);
						break;
					case 5:												
						item.put("v", replaced);
						break;
					case 6:						
						item.put("y", replaced);
						break;
					case 7:						
						item.put("o", replaced);
						break;
					case 8:						
						item.put("h",replaced);
						break;
					case 9:						
						item.put("l", replaced);
						break;
					}
				}				
				
				// If the cells run out early, the partial item is still passed on.
				ifcu.cellupdate(jobj);
	  			}catch(Exception ex){
	  				System.out.println("fav2cell_mizUrlConnectionDidFinishLoadingHTML_"+ex.getMessage());
	  			}
	  			  			
	  			
	  			try{
	  				
	  			// This block is separate, so the next poll is scheduled even when parsing failed;
	  			// the hour is read in GMT+8.
	  			Calendar cNow = Calendar.getInstance();
	  			TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
	  			cNow.setTimeZone(tz);
	  			int nhour = cNow.get(Calendar.HOUR_OF_DAY);
	  			Boolean istest = false;
	  			if (app.deviceid.equals("5576c4e390b2c3a0")
	  					|| app.deviceid.equals("8a57caa39505281d")) {
	  				istest = false;
	  			} else if (app.deviceid.equals("b204f7a598b74c9e")) {
	  				istest = false;
	  			}	  			
	  			if ((nhour >= 8 && nhour <= 14) || istest) {	  				
	  				reschedule(rescheduleInterval * 2000);
	  			} else {	  				
	  				reschedule(60000);
	  			}
	  				
	  			}catch(Exception ex){
	  				System.out.println("fav2cell_mizUrlConnectionDidFinishLoadingHTML_"+ex.getMessage());
	  			}
			}

			@Override
			public void mizUrlConnectionDidFinishLoadingFile(File file, mizurlconnection connection) {

			}

			@Override
			public void mizUrlConnectionDidFailWithError(Exception ex, mizurlconnection connection) {
				// A network failure retries in 2 s.
				reschedule(2000); 
			}
	  	});
	  	getdatatask.execute();	  	
		
		}catch(Exception ex){
			// Setup errors, such as a missing "yh" dictionary or code, also retry in 2 s.
			System.out.println("fav2cell_getyhquote()_"+ex.getMessage());
			reschedule(2000);
		}
		
	}
	
	public void gettwsequote(){
		try{
			Calendar c = Calendar.getInstance();
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			
			// A day counts as a holiday if its dfholiday key is in app.mdholiday, or if it is
			// Sunday; Saturday counts only when listed.
			String datestr = app.dfholiday.format(new Date());		
			Boolean isholiday = false;
			if(app.mdholiday.has(datestr)) isholiday = true;
			else{
				if(dayOfWeek == Calendar.SUNDAY) isholiday = true;
			}
			

			Boolean istest = app.deviceid.equals("5576c4e390b2c3a0")
					|| app.deviceid.equals("8a57caa39505281d")
					|| app.deviceid.equals("b204f7a598b74c9e");
			// on holidays the cached closing prices are used instead of a live query
			if (!istest && isholiday && ifcu.getClass().equals(fav2cell.class)){
					// Rows of app.mdtw "price" hold code at 0, close at 1, change at 4 and volume
					// at 5; y is close minus change, so 100.5 and 1.5 give "99.00". This path
					// schedules nothing, so polling stops here.
					JSONArray pricearr = app.mdtw.getJSONArray("price");
					JSONArray jarray = null;
					for (int i=0;i<pricearr.length();i++){
						JSONArray row = pricearr.getJSONArray(i);
						if (row.getString(0).equals(nd.getString("code"))){
							jarray = row;
							break;
						}
					}
					if (jarray != null){
						JSONObject obj = new JSONObject();
						obj.put("v", String.format("%d", jarray.getLong(5)));
						obj.put("z", jarray.getString(1));
						obj.put("diff", jarray.getString(4));
						obj.put("y", String.format("%.2f", jarray.getDouble(1) - jarray.getDouble(4)));
						obj.put("tlong", app.mdtw.getString("tlong"));
						
						JSONObject jrtnobj = new JSONObject();
						jrtnobj.put("msgArray", new JSONArray().put(obj));
						ifcu.cellupdate(jrtnobj);
					}
				return;
			}
			// A bgclient receiver waits a minute instead of fetching while app.reason_dontbg
			// reports a reason.
			if (app.reason_dontbg().length() > 0){
				if (ifcu.getClass().equals(bgclient.class)){
					reschedule(60000); 
					return; 
				}				
			}

			// An empty setting keeps the previous mode; a non-numeric one throws, is caught below,
			// and nothing is fetched.
			String isfav2cellstr = app.getndstr(app.mdkey, "isfav2cell_usecookie", "0");
			if (isfav2cellstr.length() > 0)
				isfav2cell_usecookie = Integer.parseInt(isfav2cellstr);
			
			if (isfav2cell_usecookie == 0) {
				// The counter is read before it is incremented, so values 0 to 20 reuse the host
				// and 21 picks a new one and resets to 0; a null targetip forces the first pick.
				if (reusedcount++ > 20 || targetip == null) {
					reusedcount = 0;
					targetip = getRandomIP();
				}
				getstockinfo();
			} else {
				// In cookie mode a fresh cookie comes first; its tag-1 reply then calls
				// getstockinfo.
				if (isnullstock || reusedcount++ > 20) {
					getCookie();
					isnullstock = false;
					reusedcount = 0;
				} else
					getstockinfo();
			}
		}catch(Exception ex){
			System.out.println(ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Requests the plain http root of a new random host; tag 1 makes the HTML callback keep the
	 * returned cookie and then fetch the quote.
	 */
	void getCookie(){
		String urlstring = String.format("http://%s", (targetip = getRandomIP()));
		getdatatask = new mizurlconnection(this,app,urlstring);
		getdatatask.tagetip = targetip;
		getdatatask.conntype = mizurlconnection.connectiontype.TWSE;
		getdatatask.tag = 1;
		getdatatask.execute();
	}
	
	void getstockinfo(){
		try {
			String urlstring = "";
			// With a category, the exchange prefix is tse, or otc when the category has the marker
			// character, so code 2330 gives ex_ch=tse_2330.tw; otherwise the code is used as
			// given, with each "|" encoded as %7c.
			if (nd.has("category")) {
				String q = "tse";
				if(nd.getString("category").contains("櫃")) q="otc";
				urlstring = String
						.format("https://%s/stock/api/getStockInfo.jsp?ex_ch=%s_%s.tw&json=1&delay=0&_=%d",
								targetip, q, nd.getString("code"),
								System.currentTimeMillis());
			} else {
				String code = nd.getString("code");
				urlstring = String
						.format("https://%s/stock/api/getStockInfo.jsp?ex_ch=%s&json=1&delay=0&_=%d",
								targetip, code.replace("|", "%7c"),
								System.currentTimeMillis());
			}
			getdatatask = new mizurlconnection(this, app, urlstring);
			getdatatask.cookie = cookie;
			getdatatask.conntype = mizurlconnection.connectiontype.TWSE;
			getdatatask.tag = 2;
			// Errors before this point are swallowed, so nothing reschedules the cell.
			getdatatask.execute();
		} catch (Exception ex) {				
		}
	}
	
	/**
	 * Fades the bar from opaque to transparent over 1 s on an accelerating curve, and it is
	 * visible only while the animation runs. It must run on the UI thread.
	 */
	public void showUpdate() {
		if (iscancel) {
			vupdate.setVisibility(View.INVISIBLE);
		} else {
			Animation a = new AlphaAnimation(1f, 0f);
			a.setInterpolator(new AccelerateInterpolator());
			a.setDuration(1000);
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation anim) {
					vupdate.setVisibility(View.VISIBLE);

				}

				@Override
				public void onAnimationRepeat(Animation anim) {

				}

				@Override
				public void onAnimationEnd(Animation anim) {
					vupdate.setVisibility(View.INVISIBLE);
				}
			});
			vupdate.startAnimation(a);
		}
	}

	@Override
	public void mizUrlConnectionDidFinishLoadingHTML(String html,
			mizurlconnection connection) {
		try {
			// Tag 1 is a cookie reply and tag 2 a quote reply in JSON.
			if (connection.tag == 1) {
				cookie = connection.cookie;
				getstockinfo();
			} else if (connection.tag == 2) {
				JSONObject jsd = new JSONObject(html);
				// rtcode "9999" counts as no data and retries in 2 s; a missing rtcode throws and
				// reaches the same retry through the catch.
				if (jsd.get("rtcode").toString().equals("9999")) {
					isnullstock=true; 
					reschedule(2000); 
					return;
				}
				if (!jsd.has("msgArray")) {
					// The log is written only for codes shorter than 10 characters; the retry
					// comes after 1 s.
					if (nd.getString("code").length()<10){
						Log.wtf("fav2cell_DidFinishLoad_"+nd.getString("code"), "msgArray==null");
					}					
					isnullstock=true; reschedule(1000); return;
				}else{
					ifcu.cellupdate(jsd);
				}

				
				// Keeps the cookie held by the last connection for the next request.
				cookie = getdatatask.cookie;

				Calendar cNow = Calendar.getInstance();
				TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
				cNow.setTimeZone(tz);
				int nhour = cNow.get(Calendar.HOUR_OF_DAY);
				Boolean istest = false;
				if (app.deviceid.equals("5576c4e390b2c3a0")
						|| app.deviceid.equals("8a57caa39505281d")) {
					istest = false;
				} else if (app.deviceid.equals("b204f7a598b74c9e")) {
					istest = false;
				}					
				if ((nhour >= 8 && nhour <= 14) || istest) {	  				
					reschedule(rescheduleInterval * 2000);
				} else {	  				
					reschedule(60000);
				}							 
			}
		} catch (Exception ex) {
			// Bad JSON or a missing key marks the stock as empty and retries in 2 s.
			isnullstock=true; reschedule(2000); 
		}
	}
	/**
	 * Replaces any pending refresh with one that runs after millsec ms, so each cell has at most
	 * one task waiting.
	 */
	public void reschedule(int millsec) {
		try {
			if(iscancel)return;
			// throws for entries without a code, which are then not rescheduled
			nd.getString("code");
			timer.cancel();
			tt = new mytt();
			timer = new Timer();
			timer.schedule(tt, millsec);
				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A one-shot task whose run happens on the Timer's background thread, so getyhquote and
	 * cellupdate start off the UI thread.
	 */
	public class mytt extends TimerTask {
		public boolean isRunning = false;

		@Override
		public void run() {
			try {
				// isRunning is true only during the synchronous part; the request itself finishes
				// later through the listener.
				isRunning = true;
				getyhquote();
			} catch (Exception e) {
				reschedule(2000);
			} finally{
				isRunning = false;
			}
		}
	}
	
	@Override
	public void mizUrlConnectionDidFinishLoadingFile(File file,
			mizurlconnection connection) {

	}

	@Override
	public void mizUrlConnectionDidFailWithError(Exception error,
			mizurlconnection connection) {
		// A failed connection retries in 2 s and, unlike a parse failure, leaves isnullstock
		// unchanged.
		reschedule(2000); 
	}

	/**
	 * Merges the first msgArray entry into nd, mapping y, t, v to vol, o to openp, h to highp, l
	 * to lowp and z to closep. It resets all nine display keys to "-" first so fields missing from
	 * this quote do not keep old values.
	 */
	@Override
	public void cellupdate(final JSONObject response) {
		try {			
			JSONObject quote = response.getJSONArray("msgArray")
					.getJSONObject(0);			
			nd.put("diff", "-");
			nd.put("highp", "-");
			nd.put("lowp", "-");
			nd.put("openp", "-");
			nd.put("closep", "-");
			nd.put("diffrate", "-");
			nd.put("vol", "-");
			nd.put("y", "-");
			nd.put("t", "-");				
		
			if (quote.has("y")){
				nd.put("y", quote.getString("y"));
			}
			if (quote.has("t")){
				nd.put("t", quote.getString("t"));
			}
			if (quote.has("v")){
				nd.put("vol", quote.getString("v"));
			}		
			
			// An empty tlong ensures the first quote that carries one flashes the bar; later only
			// a changed tlong flashes it.
			if(!nd.has("tlong")){
				nd.put("tlong","");
			}
			
			if (quote.has("tlong")) {
				if (!nd.getString("tlong").equals(quote.get("tlong"))) {									
					
					if (pvc.getMainThreadUI() != null) {
						pvc.getMainThreadUI().runOnUiThread(new Runnable() {
							@Override
							public void run() {								
								showUpdate();						
							}
						});
					}
					nd.put("tlong", quote.getString("tlong"));
				}
			}	
			if (quote.has("o")){
				nd.put("openp", quote.getString("o"));
			}
			if (quote.has("h")){
				nd.put("highp", quote.getString("h"));
			}
			if (quote.has("l")){
				nd.put("lowp", quote.getString("l"));
			}
				
			if (quote.has("z")){
				nd.put("closep", quote.getString("z"));
			}
			
			// Change and rate are computed only for a numeric z; z 105 and y 100 give diff "5.00"
			// and diffrate "5.00". A non-numeric y throws here, so nd changes but the view is not
			// refreshed.
			if(quote.has("z") && quote.has("y") && app.isnumeric(quote.getString("z"))){
				double diff = quote.getDouble("z") - quote.getDouble("y");
				nd.put("diff", String.format("%.2f", diff));
				double diffrate = diff / quote.getDouble("y") * 100f;
				nd.put("diffrate",String.format("%.2f", diffrate));
			}	
			// With no UI activity, nd is updated but the row keeps its old text.
			if (pvc.getMainThreadUI() != null){
				pvc.getMainThreadUI().runOnUiThread(new Runnable() {
					@Override
					public void run() {								
						setnd(nd);
					}
				});
			}				
			
		} catch (Exception ex) {
			Log.wtf("fav2cell_cellupdate", ex.getLocalizedMessage());
		}
	}
}

/*
 * Shows stock records as a two-part spreadsheet for one of several data sets picked with segment
 * buttons. Picking a segment rewrites the intent's url into a file name, downloads that zip, and
 * on completion extracts it, reads the JSON into a string and rebuilds the tables. The first two
 * columns go to a left table and the rest to a right table, and two scroll listeners sharing svly
 * and svry keep them on the same row. Tapping a row highlights both halves and opens rootvc with
 * that record's code, name and the whole data array.
 */
package com.ralleZa.twstock;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class spreadsheetvc extends  templatevc implements Imizurlconnection{
	ScrollView svl,svr;
	LinearLayout llseg,lheader,rheader,ltbl,rtbl;
	mizurlconnection conn;
	ProgressDialog lblactivity;
	int cellWidth;
	int cellHeight;
	org.json.JSONArray arrdata;
	Button btnleft;
	TextView lbltitle,lbltime;
	String url;
	/**
	 * Last scroll offsets seen for svl and svr, shared by both scroll listeners so that a scroll
	 * one listener causes is not echoed back by the other.
	 */
	int svly=0,svry=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		isThisShowAD=true;
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.spreadsheetvc);
			cellWidth=super.getResources().getInteger(R.integer.fav2vc_txtwidth);
			cellHeight=super.getResources().getInteger(R.integer.fav2vc_txtheight);
			// The integer resources hold dp values, so they are converted to pixels before being
			// used as cell sizes.
			cellWidth=app.dpToPx(cellWidth);
			cellHeight=app.dpToPx(cellHeight);
			lheader= (LinearLayout)super.findViewById(R.id.ll_lheader);
			rheader= (LinearLayout)super.findViewById(R.id.ll_rheader);
			ltbl=(LinearLayout)super.findViewById(R.id.ll_tbll);
			rtbl=(LinearLayout)super.findViewById(R.id.ll_tblr);
			llseg=(LinearLayout)super.findViewById(R.id.llseg);
			svl=(ScrollView)super.findViewById(R.id.svl);
			svr=(ScrollView)super.findViewById(R.id.svr);
			btnleft=(Button)super.findViewById(R.id.btnleft);
			lbltitle=(TextView)super.findViewById(R.id.lbltitle);
			lbltime=(TextView)super.findViewById(R.id.lbltime);
			svl.setVerticalScrollBarEnabled(false);
			Bundle bundle = super.getIntent().getExtras();
			lbltitle.setText(bundle.getString("name"));
			url=bundle.getString("url");
			// keep the left and right tables scrolled to the same row
			svr.getViewTreeObserver().addOnScrollChangedListener (new ViewTreeObserver.OnScrollChangedListener() 
			{ 
			    public void onScrollChanged() 
			    {
			    	int y=svr.getScrollY();
			    	// Only a real change is mirrored. Before moving svl, svly is set to the new
			    	// offset so svl's own listener sees no change and does not scroll svr back.
			    	// For example, if svr moves from 0 to 120, svl is scrolled to 120 and svly
			    	// becomes 120.
			    	if(svry!=y)
			    	{
			    		svl.scrollTo(svl.getScrollX(),y);
			    		svly=y;
			    	}
			    	svry=y;
			    } 
			});
			svl.getViewTreeObserver().addOnScrollChangedListener (new ViewTreeObserver.OnScrollChangedListener() 
			{ 
			    public void onScrollChanged() 
			    {
			    	int y=svl.getScrollY();
			    	if(svly!=y)
			    	{
			    		svr.scrollTo(svr.getScrollX(),y);
			    		svry=y;
			    	}
			    	svly=y;
			    } 
			});
			// Loads the first segment's data set when the screen opens.
			btnseg_click(btnleft);
			clearview();
		} catch (Exception e) {
		}
	}
	public void btnseg_click(View v)
	{
		// The selected button picks the prefix: the first child keeps "rt", the last gives "kt",
		// and any middle one gives "st". If v is not a child, "rt" is kept.
		String prefix="rt";
		int c=llseg.getChildCount();
		for(int i=0;i<c;i++)
		{
			Button btnchild=(Button)llseg.getChildAt(i);
			if(i==0)btnchild.setBackgroundResource(R.drawable.segleft0);
			else if(i==llseg.getChildCount()-1)btnchild.setBackgroundResource(R.drawable.segright0);
			else btnchild.setBackgroundResource(R.drawable.segcenter0);
			btnchild.setTextColor(Color.rgb(0, 122, 255));
			if(btnchild==v)
			{
				if(i==0)btnchild.setBackgroundResource(R.drawable.segleft1);
				else if(i==llseg.getChildCount()-1)
				{
					prefix=prefix.replaceAll("rt","kt");
					btnchild.setBackgroundResource(R.drawable.segright1);
				}
				else
				{
					prefix=prefix.replaceAll("rt","st");
					btnchild.setBackgroundResource(R.drawable.segcenter1);
				}
				btnchild.setTextColor(Color.WHITE);
			}
		}
		// Every "rt" in the intent's url is swapped for the prefix. For example, with the middle
		// segment, "a_rt" becomes "a_st", which then names the zip to download.
		String dname=url.replaceAll("rt", prefix);
		String durl=String.format("https://stockdata.example/twstock/realtime/%s.zip", dname);
		conn = new mizurlconnection(this, app,durl);
		conn.tag=5;
		// Tag 5 and FILE mode make the result arrive in mizUrlConnectionDidFinishLoadingFile. The
		// progress dialog shown next is dismissed in either callback.
		conn.conntype=mizurlconnection.connectiontype.FILE;
		conn.execute(); 
		lblactivity=ProgressDialog.show(spreadsheetvc.this, "", "載入中...", true);
	}
	/**
	 * Joins all lines with no separators, which is enough for JSON. If the file cannot be read, it
	 * returns what was read so far, possibly "".
	 */
	String file2str(String fname)
	{
		StringBuilder text = new StringBuilder();
		try 
		{
		       File file = new File(fname);
		       FileInputStream fIn = new FileInputStream(file);
		       BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
		       String aDataRow = "";
		       while ((aDataRow = myReader.readLine()) != null) 
		       {
		    	   text.append(aDataRow);
		       }
		       myReader.close();
		}
		catch(Exception e)
		{	
		}
		return text.toString();
	}
	void loadjson(String txt)
	{
		try
		{
			// Empties the tables first so that reloading does not add rows after the old ones.
			clearview();
			org.json.JSONObject obj = new org.json.JSONObject(txt);
			// mtime is in seconds, so it is multiplied by 1000 to get milliseconds for Date.
			int diffdays=app.daydiff(obj.getLong("mtime")*1000, new Date().getTime());
			String smsg=app.dolblday(diffdays);
			Date mytime=new Date(obj.getLong("mtime")*1000);
			SimpleDateFormat formatter;
			// An empty label from dolblday shows month, day and time. Otherwise the label takes
			// the place of the date in the pattern. k is the hour in 1–24 form.
			if(smsg.length()==0)
			{
				formatter = new SimpleDateFormat("MM.dd k:mm");
				lbltime.setText(formatter.format(mytime));
			}
			else
			{
				formatter = new SimpleDateFormat(String.format("%s k:mm",smsg));
				lbltime.setText(formatter.format(mytime));
			}
			org.json.JSONArray arrcol=obj.getJSONArray("arrcol");
			arrdata=obj.getJSONArray("arrdata");
			int org_txtcolor=0;
			for(int o=0;o<arrcol.length();o++)
			{
				org.json.JSONObject col=arrcol.getJSONObject(o);
				TextView txt1=new TextView(spreadsheetvc.this);
				txt1.setTextSize(16);
				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(cellWidth, cellHeight);
				txt1.setLayoutParams(param);
				txt1.setGravity(Gravity.CENTER);
				txt1.setText(col.getString("name"));
				// Keeps the default text color of a plain TextView, used below for rows that are
				// not favorites.
				org_txtcolor=txt1.getCurrentTextColor();
				// Columns 0 and 1 form the left part that stays in place. Every later column goes
				// to the horizontally scrolling right part.
				if(o<2)lheader.addView(txt1);
				else rheader.addView(txt1);
			}
			lheader.setBackgroundResource(R.drawable.spreadsheet_row_border);
			rheader.setBackgroundResource(R.drawable.spreadsheet_row_border);
			int color;
			String fav=app.appnd.getString("fav","");
			for(int i=0;i< arrdata.length();i++)
			{
				org.json.JSONObject obj1=arrdata.getJSONObject(i);
				LinearLayout ll=new LinearLayout(spreadsheetvc.this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				// Each record gets one row in ltbl and one in rtbl, both tagged with the same
				// JSONObject. The click listener uses that tag to find both halves.
				ltbl.addView(ll);
				ll.setTag(obj1);
				ll.setBackgroundResource(R.drawable.spreadsheet_row_border);
				ll.setOnClickListener(rowOnClickListener);
				
				LinearLayout ll1=new LinearLayout(spreadsheetvc.this);
				ll1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				ll1.setOrientation(LinearLayout.HORIZONTAL);
				rtbl.addView(ll1);
				ll1.setTag(obj1);
				ll1.setBackgroundResource(R.drawable.spreadsheet_row_border);
				ll1.setOnClickListener(rowOnClickListener);
				ll1.setGravity(Gravity.CENTER_VERTICAL);
				// A record is a favorite when the stored "fav" string contains its code in double
				// quotes. Favorite rows are drawn in blue.
				if(fav.contains(String.format("\"%s\"",obj1.get("代號"))))color =Color.parseColor("#007AFF");
				else color =org_txtcolor;
				for(int o=0;o<arrcol.length();o++)
				{
					org.json.JSONObject col=arrcol.getJSONObject(o);
					TextView txt1=new TextView(spreadsheetvc.this);
					txt1.setTextColor(color);
					txt1.setTextSize(16);
					ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(cellWidth, cellHeight);
					txt1.setLayoutParams(param);
					txt1.setGravity(Gravity.CENTER);
					// Each cell is looked up by the column's name, so every column name must exist
					// as a key in every record. Otherwise getString throws and the build stops at
					// that row.
					txt1.setText(obj1.getString(col.getString("name")));
					if(o<2) ll.addView(txt1);
					else ll1.addView(txt1);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	private View.OnClickListener rowOnClickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			org.json.JSONObject obj=(org.json.JSONObject)v.getTag();
			LinearLayout lst0=(LinearLayout)ltbl.findViewWithTag(obj);
			LinearLayout lst1=(LinearLayout)rtbl.findViewWithTag(obj);
			// Restores the border of the previously selected pair before highlighting the new one.
			// Both halves are always stored together.
			if(lastSelectedRow0!=null)
			{
				lastSelectedRow0.setBackgroundResource(R.drawable.spreadsheet_row_border);
				lastSelectedRow1.setBackgroundResource(R.drawable.spreadsheet_row_border);
			}
			lst0.setBackgroundResource(R.drawable.spreadsheet_selected_row_border);
			lst1.setBackgroundResource(R.drawable.spreadsheet_selected_row_border);
			lastSelectedRow0=lst0;lastSelectedRow1=lst1;
			try {
				app.chartcode=obj.getString("代號");
				app.chartcpname=obj.getString("股票");
				Bundle b = new Bundle();
				b.putString("code", app.chartcode);
				b.putString("cname",app.chartcpname);
				// The whole data array is passed along with the tapped record's code and name.
				b.putString("arrdata",arrdata.toString());
				app.logTrace("spreadsheetvc_rootvc");
				Intent intent = new Intent(getApplicationContext(), rootvc.class);
				intent.putExtras(b);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Halves of the currently highlighted row, both null until the first tap.
	 */
	LinearLayout lastSelectedRow0,lastSelectedRow1;
	void clearview()
	{
		lheader.removeAllViews();
		rheader.removeAllViews();
		ltbl.removeAllViews();
		rtbl.removeAllViews();
	}
	@Override
	public void mizUrlConnectionDidFailWithError(Exception ex, mizurlconnection conn) {
		lblactivity.dismiss();
		// The toast is shown only for connections whose tag is 0.
		if(conn.tag==0)Toast.makeText(getApplicationContext(), "Oops!請稍候再試", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void mizUrlConnectionDidFinishLoadingFile(File f,mizurlconnection conn) 
	{   
		try {
			lblactivity.dismiss();
			ZipFile zipFile = new ZipFile(f);
			zipFile.setPassword("ZIP_PASSWORD");
			List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
			String jsonFileName="";
			// Each entry is extracted under its base name into the downloaded file's directory,
			// replacing any earlier copy. jsonFileName ends up as the last entry's path, so only
			// that entry is parsed.
			for (int i = 0; i < fileHeaderList.size(); i++) {
				FileHeader fileHeader = fileHeaderList.get(i);
				String fileName=fileHeader.getFileName();
				String zipname=new File(fileName).getName();
				jsonFileName=f.getParent() + "/" + zipname;
				
				if(new File(jsonFileName).exists())
				{
					new File(jsonFileName).delete();
				}

				//extract the part of file whose details are passed to the method, so that
				//only one file is extracted at a time
				zipFile.extractFile(fileHeader, f.getParent(),null, zipname);
			}
			// Deletes the downloaded zip once it has been extracted.
			f.delete();
			
			// If the archive has no entries, jsonFileName stays "". file2str then returns "", and
			// parsing fails inside loadjson, leaving the tables empty.
			String txt=file2str(jsonFileName);
			loadjson(txt);
			
		} catch (ZipException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Oops! 請稍候再試",Toast.LENGTH_SHORT).show();
		}		
	}
}

/*
 * Activity that shows one market-summary record at a time from a JSON array, with left and right
 * buttons stepping through the records. onCreate binds the labels and loads a locally stored
 * summary through loadjson. getLatest can instead download a zip; the file callback unpacks it,
 * reads the extracted text with file2str and passes it to loadjson. loadjson stores the array and
 * moves currentIndex to its last element, then currentIndex_changed copies that record into the
 * labels.
 */
package com.ralleZa.twstock;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class summaryvc extends templatevc implements Imizurlconnection{
	String url;
	ProgressDialog lblactivity;

	mizurlconnection conn;

	LinearLayout tbl;
	TextView lbltitle,lblfs,lblf1,lblf2,lblf3,lbltxs,lbltx1,lbltx2,lbltx3,lblops,lblop1,lblop2,lblop3,lblpowindex,lblpowdiff,lblpowmoney,lbltxindex,lbltxdiff,lbltime;
	Button btnleft;
	
	org.json.JSONArray arrdata;
	int h,w;
	/**
	 * Position in arrdata of the record on screen; the button handlers clamp it to 0 through
	 * length-1.
	 */
	int currentIndex;
	
	int svly = 0;
	int svry = 0;
	
	public void btnleft_click(View v){
		
		// At index 0 this goes to -1, is clamped back to 0 with a toast, and the same record is
		// redrawn.
		currentIndex--;
		
		if(currentIndex<0){
			Toast.makeText(this,"已無更多資料", Toast.LENGTH_SHORT).show();
			currentIndex = 0;
		}
		
		currentIndex_changed();

	}
	public void btnright_click(View v){
		currentIndex++;
		
		// With 5 records the upper bound is 4: a click at 4 makes 5, which is clamped back to 4.
		if(currentIndex > arrdata.length()-1){
			Toast.makeText(this,"已無更多資料", Toast.LENGTH_SHORT).show();
			currentIndex = arrdata.length()-1;
		}
		currentIndex_changed();
	}
	
	
	
	void getLatest(){
		String url = String.format("http://stockdata.example/twstock/summary/%s.zip", "summary1");

		
		// The activity receives this connection's callbacks; tag 5 means a failure skips the toast
		// in mizUrlConnectionDidFailWithError, which checks for tag 0.
		conn = new mizurlconnection(summaryvc.this, app, url);
		conn.tag = 5;
		conn.conntype = mizurlconnection.connectiontype.FILE;
		conn.execute();

		lblactivity = ProgressDialog.show(summaryvc.this, "", "載入中...", true);		
	}
	
	/**
	 * Joins the lines with no separator, so line breaks are dropped; on any error it returns what
	 * was read so far, often an empty string.
	 */
	String file2str(String path) {

		StringBuilder text = new StringBuilder();
		try {
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			br.close();
		} catch (Exception e) {
		}
		return text.toString();
	}
	
	void currentIndex_changed(){
	    
	    try{

        if(arrdata==null)return;
	    if(arrdata.length()==0)return;

		// A missing key throws JSONException, caught at the end, so labels set before that key
		// show the new record and the rest keep the old one.
		org.json.JSONObject obj = arrdata.getJSONObject(currentIndex);


		lbltitle.setText(obj.getString("title"));
		// Money figures get the 億 unit appended, e.g. f1 "35.2" shows as "35.2億".
		lblf1.setText(String.format("%s億",obj.getString("f1")));
		lblf2.setText(String.format("%s億",obj.getString("f2")));
		lblf3.setText(String.format("%s億",obj.getString("f3")));
		lblfs.setText(String.format("%s億",obj.getString("fs")));
		// Each value is shown with its change in brackets on the next line, e.g. tx1 "1200" and
		// tx1diff "-300" give "1200" then "(-300)".
		lbltx1.setText(String.format("%s\n(%s)",obj.getString("tx1"),obj.getString("tx1diff")));
		lbltx2.setText(String.format("%s\n(%s)",obj.getString("tx2"),obj.getString("tx2diff")));
		lbltx3.setText(String.format("%s\n(%s)",obj.getString("tx3"),obj.getString("tx3diff")));
		lbltxs.setText(String.format("%s\n(%s)",obj.getString("txs"),obj.getString("txsdiff")));
		lblop1.setText(String.format("%s\n(%s)",obj.getString("op1"),obj.getString("op1diff")));
		lblop2.setText(String.format("%s\n(%s)",obj.getString("op2"),obj.getString("op2diff")));
		lblop3.setText(String.format("%s\n(%s)",obj.getString("op3"),obj.getString("op3diff")));
		lblops.setText(String.format("%s\n(%s)",obj.getString("ops"),obj.getString("opsdiff")));
		

		lblpowindex.setText(String.format("加權指數 : %s", obj.getString("powindex")));
		lblpowmoney.setText(String.format("%s億", obj.getString("powmoney")));

		// Reset to black so red from an earlier record does not stay. "+12.5" becomes a red
		// "▲12.5", "-3.2" a black "▼3.2", and other text is shown as is.
		lblpowdiff.setTextColor(Color.BLACK);
		if(obj.getString("powdiff").indexOf("+")!=-1){
			lblpowdiff.setTextColor(Color.RED);
			lblpowdiff.setText(String.format("▲%s", obj.getString("powdiff").replace("+", "")));
		}
		else if(obj.getString("powdiff").indexOf("-")!=-1){
			lblpowdiff.setText(String.format("▼%s", obj.getString("powdiff").replace("-", "")));
		}
		else{
			lblpowdiff.setText(String.format("%s", obj.getString("powdiff")));
		}

		lbltxdiff.setTextColor(Color.BLACK);
		if(obj.getString("txdiff").indexOf("+")!=-1){
			lbltxdiff.setTextColor(Color.RED);
			lbltxdiff.setText(String.format("▲%s", obj.getString("txdiff").replace("+", "")));
		}
		else if(obj.getString("txdiff").indexOf("-")!=-1){
			lbltxdiff.setText(String.format("▼%s", obj.getString("txdiff").replace("-", "")));
		}
		else{
			lbltxdiff.setText(String.format("%s", obj.getString("txdiff")));
		}

		
		lbltxindex.setText(String.format("台指 : %s", obj.getString("txindex")));
		
		}catch(Exception ex){
		}

	}
	
	void loadjson(String jsonstr){
		try {
			org.json.JSONObject jobj = new org.json.JSONObject(jsonstr);
			
			// A payload without arrdata throws here and leaves the earlier records and index in
			// place.
			arrdata = jobj.getJSONArray("arrdata");

			// Opens on the last record, e.g. index 4 of 5, so the right button starts at its
			// limit.
			currentIndex = arrdata.length()-1;
			currentIndex_changed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	@Override
	public void mizUrlConnectionDidFailWithError(Exception ex,
			mizurlconnection connection) {
		lblactivity.dismiss();
		if(connection.tag==0){
			Toast.makeText(getApplicationContext(), "Oops!請稍候再試", Toast.LENGTH_SHORT).show();
		}


		
	}
	@Override
	public void mizUrlConnectionDidFinishLoadingFile(File file,
			mizurlconnection connection) {
		try{
			
			lblactivity.dismiss();
			
			// Extracts each entry under its base name into the download's directory, deleting any
			// old copy first, then deletes the archive. outputfile ends as the last entry's path,
			// so only that entry is parsed; with no entries it stays empty and loadjson logs the
			// parse error.
			ZipFile  zipFile = new ZipFile(file);
			
			zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
			@SuppressWarnings("unchecked")
			List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
	    	String outputfile = "";
	    	
	    	for(int i=0;i<fileHeaderList.size();i++){
	    		
	    		FileHeader fheader = fileHeaderList.get(i);
	    		String entryfilename = fheader.getFileName();
	    		
	    		// Folder parts of the entry name are stripped, e.g. data/summary1.json is written
	    		// as summary1.json.
	    		String entryfilename_short = new File(entryfilename).getName();
	    				
	    		outputfile = file.getParent() + "/" + entryfilename_short;

	    		if(new File(outputfile).exists()){
	    			new File(outputfile).delete();
	    		}
	    		
	    		zipFile.extractFile(fheader,file.getParent(),null,entryfilename_short);
	    	}

	    	
	    	file.delete();
	    	
	    	loadjson(file2str(outputfile));
	    
	    	
	    	
		}catch(ZipException ex){
			// Only zip errors reach here; read and parse failures are handled inside file2str and
			// loadjson.
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(), "Oops! 請稍候再試", Toast.LENGTH_SHORT).show();
		}

		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag already holds while that call runs.
		super.isThisShowAD = true;
		super.onCreate(savedInstanceState);
		try{

		setContentView(R.layout.summaryvc);
		
		tbl = (LinearLayout)findViewById(R.id.ll_tbl);
		
		lbltitle = (TextView)findViewById(R.id.lbltitle);
		lblf1 = (TextView)findViewById(R.id.lblf1);
		lblf2 = (TextView)findViewById(R.id.lblf2);
		lblf3 = (TextView)findViewById(R.id.lblf3);
		lblfs = (TextView)findViewById(R.id.lblfs);
		
		lbltx1 = (TextView)findViewById(R.id.lbltx1);
		lbltx2 = (TextView)findViewById(R.id.lbltx2);
		lbltx3 = (TextView)findViewById(R.id.lbltx3);
		lbltxs = (TextView)findViewById(R.id.lbltxs);
		
		lblop1 = (TextView)findViewById(R.id.lblop1);
		lblop2 = (TextView)findViewById(R.id.lblop2);
		lblop3 = (TextView)findViewById(R.id.lblop3);
		lblops = (TextView)findViewById(R.id.lblops);
		
		lblpowindex = (TextView)findViewById(R.id.lblpowindex);
		lblpowdiff = (TextView)findViewById(R.id.lblpowdiff);
		lblpowmoney = (TextView)findViewById(R.id.lblpowmoney);

		lbltxindex = (TextView)findViewById(R.id.lbltxindex);
		lbltxdiff = (TextView)findViewById(R.id.lbltxdiff);
		
		this.getIntent().getExtras();

		// Draws the stored summary at start-up; any exception in this block is caught and ignored.
		loadjson(app.file2str("summary1.json"));
		
		}catch(Exception ex){
		}
	}
	

}

/*
 * List adapter that draws each svitem as a button labelled with its code above its name, reusing
 * recycled rows.
 */
package com.ralleZa.twstock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;

public class svadapter extends ArrayAdapter<svitem> {
	private Context context; 
	private int layoutResourceId;
	public ArrayList<svitem> arrdata;
    
	public svadapter(Context context, int layoutResourceId, ArrayList<svitem> arrdata) {
		super(context, layoutResourceId, arrdata);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.arrdata = arrdata;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		
		// Inflates only when no recycled row is given; the context must be an Activity to supply
		// the inflater.
		if(row == null){
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		
		
		Button btn = (Button)row.findViewById(R.id.btnitem);
		// Reset on every bind because a recycled row still carries the position it last showed.
		row.setTag(position);

		svitem sv = arrdata.get(position);
		
		String s = String.format("%s\n%s", sv.code, sv.cname); 
		btn.setText(s);
		
		return row;
	}
	
	

}

/*
 * Adapter for a favvc list that draws each svitem as a code-and-name button with a delete button
 * beside it. The delete button's visibility follows pvc.btndone, and a click asks pvc to remove
 * that row's item; any error while binding is printed and the row is still returned.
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

public class svadapter2 extends ArrayAdapter<svitem> {
	private Context context;
	public favvc pvc;
	private int layoutResourceId;
	public ArrayList<svitem> arrdata;

	public svadapter2(Context context, int layoutResourceId, ArrayList<svitem> arrdata, favvc pvc) {
		super(context, layoutResourceId, arrdata);
		this.layoutResourceId = layoutResourceId;
		
		this.pvc = pvc;
		this.context = context;
		this.arrdata = arrdata;
	}
	
	@Override
	public View getView(final int index, View convertView, ViewGroup parent){
		View row = convertView;
	    try{

		if(row == null){
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		
		
		Button btn = (Button)row.findViewById(R.id.btnitem);
		Button btndelete = (Button)row.findViewById(R.id.btndelete);
		
		
		// Read on every bind, so rows match btndone only once the list redraws.
		btndelete.setVisibility(pvc.btndone.getVisibility());
		btndelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is replaced on each bind, so a recycled row removes the index it
				// now shows, not its old one.
				pvc.removeitem(index);
			}
		});
		
		
		row.setTag(index);

		svitem sv = arrdata.get(index);
		
		String s = String.format("%s\n%s", sv.code, sv.cname); 
		btn.setText(s);

	    }catch(Exception ex){
	        ex.printStackTrace();
	    }
		
		return row;
	}
	
	

}

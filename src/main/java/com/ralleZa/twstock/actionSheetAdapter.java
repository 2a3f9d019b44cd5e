/*
 * Lists JSON objects as rows of the platform's select_dialog_item layout, showing each object's
 * title string in dark gray, and reuses rows the list passes back.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

public class actionSheetAdapter extends ArrayAdapter<JSONObject> {
    private Context context;

    public actionSheetAdapter(Context context,int resourceid) {
        super(context, resourceid);
        this.context=context;
    }

    @Override
    public  View  getView (int position, View convertView, ViewGroup parent) {
        View myView = convertView; // recycle the already-inflated view
        try {
            // A missing title key throws and is dropped, so a reused row keeps its earlier text
            // and a new row keeps the layout's text.
            JSONObject stock = this.getItem(position);

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (null == myView) { // just ask for a new view if ListView doesn't
                // provide one
                myView = inflater.inflate(android.R.layout.select_dialog_item, null);
            }
            TextView title = (TextView) myView.findViewById(android.R.id.text1);

            title.setText(stock.getString("title"));
            title.setTextColor(Color.rgb(64,64,64));
        }catch(Exception ee) {
        }
        // If inflation fails with no recycled view, null is returned.
        return myView;
    }
}

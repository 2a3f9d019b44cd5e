/*
 * Activity form of the real-time list: it lists the dictionaries under the "realtime" key of
 * app.mdkey by name and starts spreadsheetvc for the tapped one. onCreate sets the layout, keeps
 * the screen on, reads the array and wires vcAdapter and this activity as the click listener, so
 * the adapter and onItemClick share arrdata. Only the entry's name and url are passed to the next
 * screen.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class realtimevc extends templatevc implements AdapterView.OnItemClickListener,View.OnClickListener{

    /**
     * NSArray of NSDictionary rows read from app.mdkey in onCreate; it is null before that.
     */
    NSArray arrdata;
    ListView tblview;
    String lastseldate;
    private vcAdapter adapter;


    public class vcAdapter extends BaseAdapter{

        public realtimevc pvc;

        @Override
        public int getCount() {
            // Throws if arrdata is null, as when the "realtime" key is absent.
            return arrdata.count();
        }

        @Override
        public Object getItem(int i) {

            try {
                return arrdata.objectAtIndex(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Only new rows are inflated from realtimecell; recycled ones keep their layout and
            // get new text.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.realtimecell, null);
            }

            try {
                // A failed cast or lookup leaves the recycled row's old text in place and only
                // prints the trace.
                NSDictionary obj = (NSDictionary) arrdata.objectAtIndex(position);

                TextView txtname = (TextView) convertView.findViewById(R.id.txtname);

                txtname.setTextColor(Color.rgb(64,64,64));
                txtname.setText(String.format("%s", obj.get("name")));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {

        // The tapped row's name and url go to spreadsheetvc as extras; if either key is missing,
        // toString throws and no activity is started.
        Intent intent = new Intent(getApplicationContext(), spreadsheetvc.class);
        Bundle b = new Bundle();

        try {

            NSDictionary obj = (NSDictionary) arrdata.objectAtIndex(position);

            b.putString("name", obj.get("name").toString());
            b.putString("url", obj.get("url").toString());

            intent.putExtras(b);
            startActivity(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        isThisShowAD = true;
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.realtimevc);

            // Keeps the display awake while this list is open.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Every exception in this block is caught silently, so a missing layout or missing
            // data leaves an empty screen.
            arrdata = (NSArray) app.mdkey.get("realtime");
            tblview = (ListView) findViewById(R.id.tblview);
            tblview.setOnItemClickListener(this);
            adapter = new vcAdapter();
            tblview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        
        if (isFirstLoad==true){
        }
        super.onResume();
    }
}

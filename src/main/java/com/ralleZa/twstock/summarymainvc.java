/*
 * Activity version of the same report menu: it lists two fixed report names in a ListView backed
 * by a two-slot NSArray. A tap starts summaryvc or summary_ss2vc as a separate activity.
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

public class summarymainvc extends templatevc implements AdapterView.OnItemClickListener, View.OnClickListener {


    ListView tblview;

    String lastseldate;

    private vcAdapter adapter;
    NSArray arrdata;


    /**
     * Reads the activity's arrdata directly for the row count and row text.
     */
    public class vcAdapter extends BaseAdapter {

        public summarymainvc pvc;

        @Override
        public int getCount() {
            return arrdata.count();
        }

        //返回listitem的唯一id，通常返回position即可
        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public Object getItem(int position) {
            try {
                return arrdata.indexOfObject(position);
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }


        /**
         * Uses the activity's own inflater service; a row view is inflated only when none is
         * recycled, and its name and colour are set every time.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.realtimecell, null);
            }

            try {
                TextView lblNo = (TextView) vi.findViewById(R.id.txtname);
                lblNo.setTextColor(Color.rgb(64, 64, 64));
                lblNo.setText(String.format("%s",((NSDictionary) arrdata.objectAtIndex(position)).get("name")));
            }catch(Exception e){
                e.printStackTrace();
            }
            return vi;
        }
    }


    /**
     * Position 0 starts summaryvc, position 1 starts summary_ss2vc, and any other position falls
     * back to summaryvc. Each is launched from the application context with no extras.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        try {
            if(position == 0) //每日三大法人買賣超金額
                startActivity(new Intent(getApplicationContext(), summaryvc.class));
            else if(position == 1) //借券賣出餘額走勢圖
                startActivity(new Intent(getApplicationContext(), summary_ss2vc.class));
            else
                startActivity(new Intent(getApplicationContext(), summaryvc.class));

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * isThisShowAD is set before super.onCreate so the template sees it during setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        isThisShowAD = true;

        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.summarymainvc);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            int idx = 0;
            // Fixed two-slot array filled by idx; a third entry needs a larger size, or the catch
            // leaves the list without an adapter.
            arrdata = new NSArray(2);


            NSDictionary val1 = new NSDictionary();
            val1.put("name", "每日三大法人買賣超金額");
            arrdata.setValue(idx++, val1);

            NSDictionary val2 = new NSDictionary();
            val2.put("name", "借券賣出餘額走勢圖");
            arrdata.setValue(idx++, val2);



            tblview = (ListView) findViewById(R.id.tblview);
            tblview.setOnItemClickListener(this);
            adapter = new vcAdapter();
            tblview.setAdapter(adapter);

            adapter.notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public void onResume() {
        // The activity has become visible (it is now "resumed").
        if(!isFirstLoad){
        }
        super.onResume();
    }


}

/*
 * Shows a list of groups parsed from a JSON array passed in the launching intent. Each row shows
 * the group's name, its "cc" value and all of its detail entries. Tapping a row sends that group's
 * JSON object and lastseldate to one of two list screens, chosen by a stored setting. The adapter
 * reads arrdata directly, so the list always reflects whatever array that field holds.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class choosegroupvc extends  templatevc implements AdapterView.OnItemClickListener, View.OnClickListener {

    ListView tblview;
    JSONArray arrdata;


    private vcAdapter adapter;
    Bundle pvcbundle;
    String lastseldate;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Defaults to 2 when the setting is missing. Only the value 1 opens chooselistvc; any
        // other value opens chooselist2vc.
        int chooselist_index=app.appnd.getInt("chooselist_index",2);
        if(chooselist_index==1)
        {
            intent = new Intent(getApplicationContext(), chooselistvc.class);
        }
        else
        {
            intent = new Intent(getApplicationContext(), chooselist2vc.class);
        }

        Bundle bundle = new Bundle();
        try {
            // The row position indexes arrdata directly, because adapter rows map one-to-one to
            // array entries. If reading the JSON fails, the error is printed and no screen opens.
            JSONObject ajson = arrdata.getJSONObject(position);
            app.logTrace(ajson.getString("cname"));
            bundle.putString("jsonstr", ajson.toString());
            bundle.putString("date", lastseldate);
            intent.putExtras(bundle);
            startActivity(intent); //呼叫startActivity，並傳入上面產生的Intent物件
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is assigned before super.onCreate, so the value is already set while the
        // superclass's onCreate runs.
        isThisShowAD = true;
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.choosegroupvc);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            pvcbundle = this.getIntent().getExtras();
            // The extras must carry "jsonstr" (JSON array text) and "title". If the extras are
            // missing or the text does not parse, the exception is swallowed and the list never
            // gets an adapter.
            String jsonstr = pvcbundle.getString("jsonstr");
            TextView mytxview = (TextView) findViewById(R.id.lbltitle);
            mytxview.setText(pvcbundle.getString("title"));

            arrdata = new JSONArray(jsonstr);
            tblview = (ListView) findViewById(R.id.tblview);
            tblview.setOnItemClickListener(this);

            adapter = new vcAdapter();
            tblview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {
    }


    /**
     * Every method reads the outer arrdata on each call, so replacing that array needs
     * notifyDataSetChanged to refresh the list.
     */
    public class vcAdapter extends BaseAdapter {
        public choosegroupvc pvc;

        public vcAdapter() {
        }


        @Override
        public int getCount() {
            return arrdata.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return arrdata.getJSONObject(position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View newview = convertView;
            // A recycled row is reused; choosecell is inflated only when no recycled view is
            // supplied.
            if (newview == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                newview = inflater.inflate(R.layout.choosecell, null);
            }
            try {
                TextView txtname;
                TextView txtlist;
                ImageView ivlock;
                txtname = (TextView) newview.findViewById(R.id.txtname);
                txtname.setTextColor(Color.rgb(64, 64, 64));

                txtlist = (TextView) newview.findViewById(R.id.txtlist);
                txtlist.setTextColor(Color.rgb(102, 102, 102));


                ivlock = (ImageView) newview.findViewById(R.id.ivlock);

                JSONObject jo = arrdata.getJSONObject(position);

                //設定 title
                String newtitle = String.format("%s(%s)", jo.getString("cname"), jo.getString("cc"));
                txtname.setText(newtitle);
                txtlist.setVisibility(View.VISIBLE);

                ivlock.setVisibility(View.GONE);

                //明細
                String detailsstr = "";
                // Each detail entry adds its code, then its cname with no gap, then three spaces.
                // If "detail" is missing, the exception skips setText, so a recycled row keeps its
                // old detail text.
                JSONArray darray = jo.getJSONArray("detail");
                for (int a = 0; a < darray.length(); a++) {
                    JSONObject item = darray.getJSONObject(a);
                    String ss = String.format("%s%s   ", item.getString("code"), item.getString("cname"));
                    detailsstr += ss;
                }
                txtlist.setText(detailsstr);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return newview;


        }


    }
}

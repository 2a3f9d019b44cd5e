/*
 * Lists groups from a JSON array passed in the hosting activity's extras and opens the chosen
 * group's list. onCreateView reads jsonstr, title and date from the extras and binds vcAdapter,
 * whose rows show each group's cname(cc) and all its detail codes and names. A tap sends the
 * group's JSON and the saved date either to a new child fragment on tablets or to a new vcvc
 * activity on phones. The chooselist_index preference decides which list fragment is named.
 */
package com.ralleZa.twstock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class choosegroupFG extends templatefg implements AdapterView.OnItemClickListener, View.OnClickListener {

    JSONArray arrdata;
    ListView tblview;
    private vcAdapter adapter;
    Bundle pvcbundle;
    /**
     * Date from the opening extras, passed on unchanged with every selection.
     */
    String lastseldate;

    public class vcAdapter extends BaseAdapter {

        public choosegroupFG pvc;

        @Override
        public int getCount() {
            return arrdata.length();
        }

        @Override
        public Object getItem(int pos) {
            try {
                return arrdata.getJSONObject(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * convertView is reused when given, so colours, text and visibility are set on every call
         * to overwrite whatever a recycled row held.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.choosecell, null);
            }
            try {
                TextView txtname = (TextView) convertView.findViewById(R.id.txtname);
                txtname.setTextColor(Color.rgb(64, 64, 64));

                TextView txtlist = (TextView) convertView.findViewById(R.id.txtlist);
                txtlist.setTextColor(Color.rgb(102, 102, 102));


                ImageView ivlock = (ImageView) convertView.findViewById(R.id.ivlock);

                JSONObject jo = arrdata.getJSONObject(pos);
                txtname.setText(String.format("%s(%s)", jo.getString("cname"),jo.getString("cc")));

                txtlist.setVisibility(View.VISIBLE);
                ivlock.setVisibility(View.GONE);
                JSONArray arrdetail= jo.getJSONArray("detail");

                String liststr="";
                // Each detail item adds its code, then its cname, then three spaces; codes 1101
                // and 1102 named A and B give "1101A   1102B   ".
                for(int i=0;i<arrdetail.length();i++){
                    JSONObject jo2= arrdetail.getJSONObject(i);
                    liststr+=String.format("%s%s   ", jo2.getString("code"),jo2.getString("cname"));
                }
                txtlist.setText(liststr);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Intent intent = new Intent(getApp(), vcvc.class);

        // Value 1 selects chooselistFG; any other value, including the default 2 when unset,
        // selects chooselist2FG.
        int chooselist_index = app.appnd.getInt("chooselist_index", 2);

        Bundle bd = new Bundle();
        try {
            JSONObject jo = arrdata.getJSONObject(pos);

            if (chooselist_index == 1) {
                bd.putString("fg", "chooselistFG");
            } else {
                bd.putString("fg", "chooselist2FG");
            }
            app.logTrace(jo.getString("cname"));

            bd.putString("jsonstr", jo.toString());
            bd.putString("date", lastseldate);
            intent.putExtras(bd);
            // The extras are also copied onto the activity's intent, so the tablet path carries
            // the same Bundle contents as the phone path. The new list fragment is added to this
            // fragment's container, and this fragment, found by the tag choosegroupfg in the
            // parent's child manager, is hidden rather than removed.
            if (app.isTabletDevice(getContext())) {
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                getActivity().getIntent().putExtras(bd);
                // Id of the container holding this fragment's view, so the new fragment appears in
                // the same place.
                int resId = ((ViewGroup) getView().getParent()).getId();
                if (chooselist_index == 1) {
                    FragmentTransaction fft = fm.beginTransaction();
                    chooselistFG cfg = new chooselistFG();
                    cfg.prevFG = "choosegroupfg";
                    fft.add(resId, cfg, "chooselistfg");
                    fft.hide(fm.findFragmentByTag(cfg.prevFG));
                    fft.commit();
                } else {
                    FragmentTransaction fft = fm.beginTransaction();
                    chooselist2FG cfg = new chooselist2FG();
                    cfg.prevFG = "choosegroupfg";
                    fft.add(resId, cfg, "chooselist2fg");
                    fft.hide(fm.findFragmentByTag(cfg.prevFG));
                    fft.commit();
                }
            } else {
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Set before super.onCreateView, so the base class sees the flag when it runs.
            isThisShowAD = true;
            super.onCreateView(inflater, container, savedInstanceState);

            llRoot = (LinearLayout) inflater.inflate(R.layout.choosegroupvc, container, false);

            loopViews(llRoot);

            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Expects extras with jsonstr, title and date. If they are missing or jsonstr is not a
            // JSON array, the exception is swallowed and the view is returned without a list
            // adapter.
            pvcbundle=getActivity().getIntent().getExtras();
            lastseldate = pvcbundle.getString("date");

            String str = pvcbundle.getString("jsonstr");

            TextView lbltitle = (TextView) findViewById(R.id.lbltitle);
            lbltitle.setText(pvcbundle.getString("title"));

            arrdata = new JSONArray(str);
            tblview = (ListView) findViewById(R.id.tblview);
            tblview.setOnItemClickListener(this);
            adapter = new vcAdapter();
            tblview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } catch (

                Exception e)

        {
        }
        return llRoot;
    }


    @Override
    public void onResume() {
        if (isFirstLoad) {
        }
        super.onResume();
    }

}

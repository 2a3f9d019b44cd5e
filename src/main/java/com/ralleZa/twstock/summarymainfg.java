/*
 * Menu fragment that lists two fixed report names and opens the chosen report. onCreateView fills
 * a two-slot NSArray that the inner adapter reads for the row count and text. A tap picks a
 * fragment name by position. On tablets it adds that fragment into this fragment's container and
 * hides this one; on phones it starts the vcvc activity with a bundle naming the fragment.
 */
package com.ralleZa.twstock;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class summarymainfg extends templatefg implements AdapterView.OnItemClickListener, View.OnClickListener {


    ListView tblview;
    String lastseldate;
    private vcAdapter adapter;
    NSArray arrdata;


    /**
     * Reads the enclosing fragment's arrdata directly, so arrdata must be filled before the
     * adapter is attached.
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
                return arrdata.objectAtIndex(position);
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isThisShowAD = true;

        super.onCreateView(inflater, container, savedInstanceState);
        try {
            llRoot = (LinearLayout) inflater.inflate(R.layout.summarymainvc, container, false);

            // The flag is set on the host activity's window, so the screen stays on for the whole
            // activity, not just this fragment.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // NSArray(2) has exactly two slots filled by idx; adding a third report needs a larger
            // size, or setValue throws and the catch leaves the list without an adapter.
            int idx = 0;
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

            loopViews(llRoot);

        }catch(Exception e){
            e.printStackTrace();
        }
        return llRoot;
    }

    @Override
    public void onResume() {
        // The activity has become visible (it is now "resumed").
        if(!isFirstLoad){
        }
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        try {
            Bundle b = new Bundle();

            // Position 0 opens summaryfg and position 1 opens summary_ss2fg; the bundle also
            // carries the "showad" flag.
            if(position == 0) //每日三大法人買賣超金額
                b.putString("fg", "summaryfg");
            else if(position == 1)
                b.putString("fg", "summary_ss2fg");
            else
                b.putString("fg", "summaryfg");

            Intent i = new Intent(getApp(),vcvc.class);
            b.putString("showad","showad");


            if (app.isTabletDevice(getContext())) {
                //== 平板

                FragmentManager fm = getParentFragment().getChildFragmentManager();
                // On tablets the bundle goes onto the host activity's intent rather than a
                // fragment argument. The new fragment is added to the same container, tagged with
                // its name. Hiding this fragment relies on it being registered as "summarymainfg"
                // in the parent's child fragment manager.
                getActivity().getIntent().putExtras(b);
                FragmentTransaction ft = fm.beginTransaction();
                int containerId = ((ViewGroup) getView().getParent()).getId();
                if (position == 0) {
                    summaryfg fg = new summaryfg();
                    fg.prevFG = "summarymainfg";
                    ft.add(containerId, fg, b.getString("fg"));
                    ft.hide(fm.findFragmentByTag(fg.prevFG));
                } else {
                    summary_ss2fg fg = new summary_ss2fg();
                    fg.prevFG = "summarymainfg";
                    ft.add(containerId, fg, b.getString("fg"));
                    ft.hide(fm.findFragmentByTag(fg.prevFG));
                }
                ft.commit();


            }else{
                // On phones, vcvc receives the bundle and hosts the named fragment.
                i.putExtras(b);
                startActivity(i);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


}

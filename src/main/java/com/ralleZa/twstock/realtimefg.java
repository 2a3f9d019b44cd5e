/*
 * Shows the real-time lists stored under the "realtime" key of app.mdkey as a fragment, with one
 * row per dictionary showing its "name", and opens the spreadsheet screen for the tapped entry.
 * onCreateView inflates the layout, reads the array and wires vcAdapter and this fragment as the
 * item click listener, so the adapter and onItemClick both read the same arrdata field. On tablets
 * a new spreadsheetfg is added into the container that holds this fragment, through the parent
 * fragment's child fragment manager, and the fragment tagged "realtimefg" is hidden. On other
 * devices vcvc is started with a bundle that names spreadsheetfg as the fragment to show.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class realtimefg extends templatefg implements AdapterView.OnItemClickListener,View.OnClickListener{

    /**
     * NSArray of NSDictionary rows taken from app.mdkey in onCreateView; it stays null until then.
     */
    NSArray arrdata;
    ListView tblview;
    String lastseldate;
    private vcAdapter adapter;


    /**
     * Adapter over the enclosing fragment's arrdata; each row shows only the entry's name in a
     * dark grey label.
     */
    public class vcAdapter extends BaseAdapter{

        public realtimefg pvc;

        @Override
        public int getCount() {
            // A null arrdata, as when app.mdkey has no "realtime" entry, makes this throw.
            return arrdata.count();
        }

        @Override
        public Object getItem(int i) {

            try {
                // An index out of range throws inside objectAtIndex, and the catch turns that into
                // a null result.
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

            // Recycled rows are reused as they are; only new rows inflate realtimecell, with no
            // parent passed.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.realtimecell, null);
            }

            try {
                // An entry that is not an NSDictionary makes the cast throw, and the row is
                // returned with whatever text the recycled view already held.
                NSDictionary obj = (NSDictionary) arrdata.objectAtIndex(position);

                TextView txtname = (TextView) convertView.findViewById(R.id.txtname);

                txtname.setTextColor(Color.rgb(64,64,64));
                // The %s format prints "null" when the dictionary has no "name" key.
                txtname.setText(String.format("%s", obj.get("name")));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }


    /**
     * Builds the bundle for the spreadsheet screen from the tapped row's name and url; a row
     * missing either key throws on toString, so the tap only prints a stack trace.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {

        Intent intent = new Intent(getApp(), vcvc.class);
        Bundle b = new Bundle();

        try {

            NSDictionary obj = (NSDictionary) arrdata.objectAtIndex(position);

            b.putString("name", obj.get("name").toString());
            b.putString("url", obj.get("url").toString());
            b.putString("fg", "spreadsheetfg");
            b.putString("showad", "showad");

            // Tablets swap the list for the spreadsheet in place; the bundle goes onto the host
            // activity's intent because spreadsheetfg reads name and url from
            // getActivity().getIntent().
            if (app.isTabletDevice(getContext())) {

                getActivity().getIntent().putExtras(b);

                FragmentManager fmn;
                FragmentTransaction fr;

                fmn = getParentFragment().getChildFragmentManager();
                getActivity().getIntent().putExtras(b);
                fr = fmn.beginTransaction();
                spreadsheetfg lf = new spreadsheetfg();
                lf.prevFG = "realtimefg";
                // The new fragment is added to the view group holding this fragment's view, so it
                // takes the same screen area.
                fr.add(((ViewGroup) (getView().getParent())).getId(), lf, "spreadsheetfg");

                // prevFG is this fragment's tag, so the lookup finds the list fragment to hide
                // behind the new one.
                Fragment fg = fmn.findFragmentByTag(lf.prevFG);
                fr.hide(fg);
                fr.commit();

            } else {
                intent.putExtras(b);
                startActivity(intent);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Set before the base onCreateView call runs.
        isThisShowAD = true;
        super.onCreateView(inflater, container, savedInstanceState);

        try {

            // Any exception in this block is swallowed, and llRoot is returned as it stood at that
            // point.
            llRoot = (LinearLayout) inflater.inflate( R.layout.realtimevc, container, false);
            arrdata = (NSArray) app.mdkey.get("realtime");
            tblview = (ListView) findViewById(R.id.tblview);
            tblview.setOnItemClickListener(this);
            adapter = new vcAdapter();
            tblview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            loopViews(llRoot);
            
        } catch (Exception e) {
        }
        return llRoot;
    }
    @Override
    public void onResume() {

        if (isFirstLoad==true){
        }
        super.onResume();
    }
}

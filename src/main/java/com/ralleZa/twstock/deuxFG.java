/*
 * Fragment that hosts two child fragments in the fl1 and fl2 containers of its layout. setFG
 * stores the pair and their tags, and onViewCreated places both in one child transaction, so setFG
 * must be called before the view is created.
 */
package com.ralleZa.twstock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class deuxFG  extends Fragment {
    Fragment fg1,fg2;
    String f1Tag, f2Tag;

    public void setFG(Fragment fg1, String f1Tag, Fragment fg2, String f2Tag) {
        try {
            this.fg1 = fg1; this.fg2 = fg2;
            this.f1Tag = f1Tag; this.f2Tag = f2Tag;
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.deuxfg, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        try {

            android.support.v4.app.FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // replace clears any fragment already in each container, and the tags let each child
            // be looked up through the child fragment manager.
            ft.replace(R.id.fl1, fg1, f1Tag);
            ft.replace(R.id.fl2,fg2, f2Tag);
            ft.commit();
        }catch(Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }//opviewcreated
}//end

/*
 * Container fragment that shows one child fragment inside its R.id.fl1 frame. setFG must be called
 * before the view is created, because onViewCreated places the stored fragment under the given tag
 * through the child fragment manager. If fg1 is still null the replace fails and the error is only
 * printed.
 */
package com.ralleZa.twstock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class unFG extends Fragment {

    Fragment fg1;
    String f1Tag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return (inflater.inflate(R.layout.unfg, container,false));

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            FragmentManager fgm = this.getChildFragmentManager();
            FragmentTransaction ft = fgm.beginTransaction();
            ft.replace(R.id.fl1, fg1, f1Tag);
            ft.commit();
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    public void setFG(Fragment fg1,String f1Tag) {
        try {
            this.fg1 = fg1;
            this.f1Tag = f1Tag;
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

}

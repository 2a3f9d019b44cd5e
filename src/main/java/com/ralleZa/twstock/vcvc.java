/*
 * Single-fragment screen. The starting intent names a fragment class in its "fg" extra, which is
 * created by reflection, given all extras as arguments and placed in R.id.fgholder. The "showad"
 * extra decides whether the inherited onResume shows the banner, unless the app's bgc reports
 * bgvc_passed. Touch events go to the fragment first and then through normal dispatch.
 */
package com.ralleZa.twstock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

public class vcvc extends templatevc {

    templatefg fg;

    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // With no extras, getExtras returns null and this lookup throws; the catch prints the
            // error and the screen gets no layout or fragment.
            Bundle extras = getIntent().getExtras();
            if(extras.containsKey("showad")) {
                isThisShowAD = true;
            } else {
                isThisShowAD = false;
            }

            if(app!=null) {
                if(app.bgc!=null) {
                    if (app.bgc.bgvc_passed) {
                        isThisShowAD = false;
                    }
                }
            }


            setContentView(R.layout.vcvc);

            // The fragment class to show is passed by simple name in the "fg" extra
            String className = String.format("com.ralleZa.twstock.%s",extras.getString("fg"));
            Fragment myfragment = (Fragment) Class.forName(className).getConstructor().newInstance();
            fg = (templatefg)myfragment;
            fg.setArguments(extras);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fgholder, myfragment);
            ft.commit();
        } catch(Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        try {
            // If fg is null or its handler throws, the catch still passes the event to the normal
            // dispatch.
            this.fg.dispatchTouchEvent(event);
            return super.dispatchTouchEvent(event);
        } catch(Exception e) {
            return super.dispatchTouchEvent(event);

        }
    }

}

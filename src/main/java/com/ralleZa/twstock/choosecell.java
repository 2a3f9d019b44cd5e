/*
 * Compound row view that inflates the choosecell layout into itself and keeps its name text, list
 * text and lock icon for callers to fill; both texts start empty.
 */
package com.ralleZa.twstock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class choosecell extends LinearLayout {

    public ArrayList<Bundle> arrtable;
    public choosevc pvc;
    public Integer index;
    public Bundle nd;
    public TextView txtname;
    public TextView txtlist;
    public ImageView ivlock;

    public choosecell(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views to this LinearLayout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.choosecell, this);

        txtname = (TextView) findViewById(R.id.txtname);
        txtlist = (TextView) findViewById(R.id.txtlist);
        ivlock = (ImageView) findViewById(R.id.ivlock);
        txtname.setText("");
        txtlist.setText("");

    }

}

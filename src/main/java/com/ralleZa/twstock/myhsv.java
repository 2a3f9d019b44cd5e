/*
 * Horizontal scroll view that forwards every scroll change, with its attached JSON row data nd and
 * the new and old offsets, to the Ifav2cellPVC listener pvc. pvc must be set before the view
 * scrolls, because onScrollChanged calls it without a null check.
 */
package com.ralleZa.twstock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import org.json.JSONObject;

public class myhsv extends HorizontalScrollView {
    public myhsv(Context context) {
        super(context);
    }

    public myhsv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public myhsv(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public JSONObject nd;
    public Ifav2cellPVC pvc;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        pvc.hsv_scrollchanged(myhsv.this,nd,getScrollX(),getScrollY(),oldl,oldt);
    }
}

package com.ralleZa.twstock;

import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.LineEntity;

import java.util.ArrayList;

/**
 * The chart screen (rootFG, rootvc) as its sub charts see it: the selected bar, the touch x, the
 * data once loaded, and the shared label rules.
 */
public interface IsubchartPVC {
    ApplicationBanner getApp();

    int getCurrentIndex();

    float getEventX();

    void fragready(fragchart fg, int index);

    void makelbl(LineEntity<DateValueEntity> line, int currentindex, int mindex, TextView lbl, String title, ImageView imgv);

    void makelbl2(ArrayList<Entry> list, int currentindex, int mindex, TextView lbl, String title, ImageView imgv);
}

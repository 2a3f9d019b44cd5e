package com.ralleZa.twstock;

import android.app.Activity;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The screen that holds fav2cell rows: it makes their column cells, gives the activity for UI
 * updates, and keeps every row's horizontal scroll in step.
 */
public interface Ifav2cellPVC {
    TextView maketext();

    TextView maketext(String s);

    Activity getMainThreadUI();

    void hsv_scrollchanged(myhsv hsv, JSONObject nd, int scrollX, int scrollY, int oldl, int oldt);
}

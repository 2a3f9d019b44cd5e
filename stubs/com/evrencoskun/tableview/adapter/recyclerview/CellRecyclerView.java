/*
 * Stand-in for evrencoskun TableView 0.8.8 (com.evrencoskun.tableview): the vertical list of the
 * table's rows.
 */
package com.evrencoskun.tableview.adapter.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class CellRecyclerView extends RecyclerView {
    public CellRecyclerView(Context context) {
        super(context);
    }
}

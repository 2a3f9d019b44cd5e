/*
 * Stand-in for evrencoskun TableView 0.8.8 (com.evrencoskun.tableview): the holder of a column
 * header (which can sort its column in the library; nothing sorts here).
 */
package com.evrencoskun.tableview.adapter.recyclerview.holder;

import android.view.View;

public abstract class AbstractSorterViewHolder extends AbstractViewHolder {
    public AbstractSorterViewHolder(View itemView) {
        super(itemView);
    }
}

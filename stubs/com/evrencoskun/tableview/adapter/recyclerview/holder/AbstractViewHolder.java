/*
 * Stand-in for evrencoskun TableView 0.8.8 (com.evrencoskun.tableview): the holder of one cell,
 * row header or column header, which the table marks as selected or not.
 */
package com.evrencoskun.tableview.adapter.recyclerview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {
    public enum SelectionState { SELECTED, UNSELECTED, SHADOWED }

    public AbstractViewHolder(View itemView) {
        super(itemView);
    }

    public void setSelected(SelectionState selectionState) {
    }
}

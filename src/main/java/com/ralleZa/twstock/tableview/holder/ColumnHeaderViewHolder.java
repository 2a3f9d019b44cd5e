/*
 * Binds a column title into the header's TextView, centred; the holder's sorter base handles
 * sorting.
 */
package com.ralleZa.twstock.tableview.holder;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evrencoskun.tableview.ITableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractSorterViewHolder;
import com.ralleZa.twstock.R;
import com.ralleZa.twstock.tableview.model.ColumnHeaderModel;

/**
 * Shows a column's title, centred.
 */
public class ColumnHeaderViewHolder extends AbstractSorterViewHolder {
    public final TextView column_header_textview;

    public ColumnHeaderViewHolder(View itemView, ITableView tableView) {
        super(itemView);
        // The view is found once in the constructor; each bind only sets text and gravity.
        column_header_textview = (TextView) itemView.findViewById(R.id.column_header_textView);
    }

    public void setColumnHeaderModel(ColumnHeaderModel model, int columnPosition) {
        // Gravity is set on every bind, so a reused holder stays centred.
        column_header_textview.setText(model.getData());
        column_header_textview.setGravity(Gravity.CENTER);
    }
}

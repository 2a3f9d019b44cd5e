/*
 * Holds the TextView for a row header label.
 */
package com.ralleZa.twstock.tableview.holder;

import android.view.View;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.ralleZa.twstock.R;

/**
 * Shows a row's label.
 */
public class RowHeaderViewHolder extends AbstractViewHolder {
    public final TextView row_header_textview;

    public RowHeaderViewHolder(View itemView) {
        super(itemView);
        // Looked up once per holder.
        row_header_textview = (TextView) itemView.findViewById(R.id.row_header_textview);
    }
}

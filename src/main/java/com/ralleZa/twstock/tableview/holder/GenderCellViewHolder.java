/*
 * Shows a gender-type cell's value as plain text.
 */
package com.ralleZa.twstock.tableview.holder;

import android.view.View;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.ralleZa.twstock.R;
import com.ralleZa.twstock.tableview.model.CellModel;

/**
 * Shows a cell of the gender type as its text.
 */
public class GenderCellViewHolder extends AbstractViewHolder {
    public final TextView cell_textview;

    public GenderCellViewHolder(View itemView) {
        super(itemView);
        // Found once when the holder is made.
        cell_textview = (TextView) itemView.findViewById(R.id.cell_data);
    }

    public void setCellModel(CellModel model) {
        // No gravity is set here, unlike CellViewHolder, so the layout's own alignment applies.
        cell_textview.setText(String.valueOf(model.getData()));
    }
}

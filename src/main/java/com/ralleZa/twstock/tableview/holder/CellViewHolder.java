/*
 * Binds a table cell's value into the holder's TextView, centred.
 */
package com.ralleZa.twstock.tableview.holder;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.ralleZa.twstock.R;
import com.ralleZa.twstock.tableview.model.CellModel;

/**
 * Shows a cell's value, centred.
 */
public class CellViewHolder extends AbstractViewHolder {
    public final TextView cell_textview;

    public CellViewHolder(View itemView) {
        super(itemView);
        // Looked up once when the holder is made, then reused on every bind.
        cell_textview = (TextView) itemView.findViewById(R.id.cell_data);
    }

    public void setCellModel(CellModel model, int columnPosition) {
        // String.valueOf prints non-text values, and prints "null" for a null value.
        cell_textview.setText(String.valueOf(model.getData()));
        cell_textview.setGravity(Gravity.CENTER);
    }
}

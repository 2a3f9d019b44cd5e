/*
 * Stand-in for evrencoskun TableView 0.8.8 (com.evrencoskun.tableview): a real, plain table. The
 * corner view and the column headers form the top row; below it a vertical list holds one row per
 * row header, each row being the row header and that row's cells. The top row and the rows scroll
 * sideways together. Column widths can be set; the selected row is drawn in the selected colour;
 * rows can be scrolled into view.
 */
package com.evrencoskun.tableview;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.CellRecyclerView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TableView extends FrameLayout implements ITableView {
    private final LinearLayout header;
    private final CellRecyclerView cellRecyclerView;
    private final LinearLayoutManager layoutManager;
    private final SparseIntArray columnWidths = new SparseIntArray();
    private final List<AbstractViewHolder> columnHeaders = new ArrayList<AbstractViewHolder>();
    private AbstractTableAdapter adapter;
    private int selectedColor = Color.rgb(225, 225, 225);
    private int selectedRow = -1;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        header = new LinearLayout(context);
        body.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cellRecyclerView = new CellRecyclerView(context);
        layoutManager = new LinearLayoutManager(context);
        cellRecyclerView.setLayoutManager(layoutManager);
        cellRecyclerView.setAdapter(new Rows());
        body.addView(cellRecyclerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // The row headers sit inside this sideways scroll, so they move out of sight with the
        // cells; in the library the row-header column stays in place while the column headers and
        // cells scroll horizontally.
        HorizontalScrollView sideways = new HorizontalScrollView(context);
        sideways.setFillViewport(true);
        sideways.addView(body, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(sideways, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(AbstractTableAdapter adapter) {
        this.adapter = adapter;
        adapter.setTableView(this);
        rebuild();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public CellRecyclerView getCellRecyclerView() {
        return cellRecyclerView;
    }

    /** Marks the rows shown now; rows bound later read selectedRow. Safe during layout. */
    public void setSelectedRow(int row) {
        selectedRow = row;
        for (int i = 0; i < cellRecyclerView.getChildCount(); i++) {
            Row shown = (Row) cellRecyclerView.getChildViewHolder(cellRecyclerView.getChildAt(i));
            shown.mark(shown.getAdapterPosition() == row);
        }
    }

    public void setColumnWidth(int column, int width) {
        columnWidths.put(column, width);
        for (int i = 0; i < columnHeaders.size(); i++) {
            applyWidth(columnHeaders.get(i).itemView, i);
        }
        cellRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public void scrollToRowPosition(int row) {
        layoutManager.scrollToPosition(row);
    }

    public void scrollToRowPosition(int row, int offset) {
        layoutManager.scrollToPositionWithOffset(row, offset);
    }

    private void applyWidth(View view, int column) {
        int width = columnWidths.get(column, -1);
        if (width > 0) {
            view.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Makes the top row again and redraws the rows from the adapter's items. */
    public void rebuild() {
        header.removeAllViews();
        columnHeaders.clear();
        if (adapter == null) {
            return;
        }
        if (!adapter.columnHeaderItems.isEmpty()) {
            header.addView(adapter.onCreateCornerView());
        }
        for (int i = 0; i < adapter.columnHeaderItems.size(); i++) {
            AbstractViewHolder holder = adapter.onCreateColumnHeaderViewHolder(header, adapter.getColumnHeaderItemViewType(i));
            adapter.onBindColumnHeaderViewHolder(holder, adapter.columnHeaderItems.get(i), i);
            header.addView(holder.itemView);
            applyWidth(holder.itemView, i);
            columnHeaders.add(holder);
        }
        cellRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /** One row: the row header followed by that row's cells. */
    private class Row extends RecyclerView.ViewHolder {
        final LinearLayout line;
        final List<AbstractViewHolder> holders = new ArrayList<AbstractViewHolder>();

        Row(LinearLayout line) {
            super(line);
            this.line = line;
        }

        void mark(boolean selected) {
            line.setBackgroundColor(selected ? selectedColor : Color.TRANSPARENT);
            for (AbstractViewHolder holder : holders) {
                holder.setSelected(selected ? AbstractViewHolder.SelectionState.SELECTED
                        : AbstractViewHolder.SelectionState.UNSELECTED);
            }
        }
    }

    private class Rows extends RecyclerView.Adapter<Row> {
        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout line = new LinearLayout(parent.getContext());
            line.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Row(line);
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            row.line.removeAllViews();
            row.holders.clear();
            // Each bind asks the adapter to create a fresh row-header holder and fresh cell
            // holders, whereas the library's recycler views reuse holders, so onCreate calls run
            // far more often here than with the real table.
            AbstractViewHolder rowHeader = adapter.onCreateRowHeaderViewHolder(row.line, adapter.getRowHeaderItemViewType(position));
            adapter.onBindRowHeaderViewHolder(rowHeader, adapter.rowHeaderItems.get(position), position);
            row.holders.add(rowHeader);
            row.line.addView(rowHeader.itemView);
            List<?> cells = (List<?>) adapter.cellItems.get(position);
            for (int column = 0; column < cells.size(); column++) {
                AbstractViewHolder cell = adapter.onCreateCellViewHolder(row.line, adapter.getCellItemViewType(column));
                adapter.onBindCellViewHolder(cell, cells.get(column), column, position);
                row.holders.add(cell);
                row.line.addView(cell.itemView);
                applyWidth(cell.itemView, column);
            }
            row.mark(position == selectedRow);
        }

        @Override
        public int getItemCount() {
            return adapter == null ? 0 : Math.min(adapter.rowHeaderItems.size(), adapter.cellItems.size());
        }
    }
}

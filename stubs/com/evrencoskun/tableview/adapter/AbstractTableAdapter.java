/*
 * Stand-in for evrencoskun TableView 0.8.8 (com.evrencoskun.tableview): the adapter that gives the
 * table its column headers, row headers and cells, and makes their view holders.
 */
package com.evrencoskun.tableview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evrencoskun.tableview.ITableView;
import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTableAdapter<CH, RH, C> {
    protected Context mContext;
    TableView tableView;
    public List<CH> columnHeaderItems = new ArrayList<CH>();
    public List<RH> rowHeaderItems = new ArrayList<RH>();
    public List<List<C>> cellItems = new ArrayList<List<C>>();

    public AbstractTableAdapter(Context context) {
        mContext = context;
    }

    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public ITableView getTableView() {
        return tableView;
    }

    public void setAllItems(List<CH> columnHeaderItems, List<RH> rowHeaderItems, List<List<C>> cellItems) {
        this.columnHeaderItems = columnHeaderItems;
        this.rowHeaderItems = rowHeaderItems;
        this.cellItems = cellItems;
        if (tableView != null) {
            tableView.rebuild();
        }
    }

    public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCellViewHolder(AbstractViewHolder holder, Object cellItemModel, int columnPosition, int rowPosition);

    public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, Object columnHeaderItemModel, int columnPosition);

    public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, Object rowHeaderItemModel, int rowPosition);

    public abstract View onCreateCornerView();

    public abstract int getColumnHeaderItemViewType(int position);

    public abstract int getRowHeaderItemViewType(int position);

    public abstract int getCellItemViewType(int columnPosition);
}

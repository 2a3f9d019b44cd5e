/*
 * Feeds the TableView library with a stock history table. setArrData hands a JSON array to a
 * MyTableViewModel, which builds column headers, numbered row headers and a cell grid, and then
 * passes all three lists to setAllItems. The library then calls the create/bind pairs for cells,
 * column headers and row headers, which inflate one layout per holder kind and copy one model into
 * the holder. The cell holder kind comes from getCellItemViewType, which asks the model for a
 * per-column type, while column and row headers each use the single type 0.
 */
package com.ralleZa.twstock.tableview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractSorterViewHolder;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.ralleZa.twstock.R;
import com.ralleZa.twstock.tableview.holder.CellViewHolder;
import com.ralleZa.twstock.tableview.holder.ColumnHeaderViewHolder;
import com.ralleZa.twstock.tableview.holder.GenderCellViewHolder;
import com.ralleZa.twstock.tableview.holder.RowHeaderViewHolder;
import com.ralleZa.twstock.tableview.model.CellModel;
import com.ralleZa.twstock.tableview.model.ColumnHeaderModel;
import com.ralleZa.twstock.tableview.model.RowHeaderModel;

import org.json.JSONArray;

public class MyTableAdapter extends AbstractTableAdapter<ColumnHeaderModel, RowHeaderModel, CellModel> {

    /**
     * Holds the lists handed to setAllItems; each setArrData call replaces them with newly built
     * ones.
     */
    private MyTableViewModel myTableViewModel = new MyTableViewModel();

    public MyTableAdapter(Context p_jContext) {
        super(p_jContext);
    }

    @Override
    public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType) {

        AbstractViewHolder holder = null;

        // Only GENDER_TYPE gets its own layout; every other type, including 0 and MONEY_TYPE,
        // takes the default branch and gets a plain CellViewHolder. Writing default first does not
        // matter, because a matching case label is always taken before default.
        switch (viewType) {
            default:

                // Get cell xml layout
                View layout = LayoutInflater.from(mContext).inflate(R.layout
                            .tableview_cell_layout, parent, false);

                // Create a cell view holder
                holder = new CellViewHolder(layout);
                break;

            case MyTableViewModel.GENDER_TYPE:

                // Get cell xml layout
                View layout_gender = LayoutInflater.from(mContext).inflate(R.layout
                        .tableview_gender_cell_layout, parent, false);

                // Create a cell view holder
                holder = new GenderCellViewHolder(layout_gender);
                break;

        }
        return holder;
    }

    @Override
    public void onBindCellViewHolder(AbstractViewHolder holder, Object p_jCellItemModel, int columnPosition, int rowPosition) {

        // The cast expects every cell item to be a CellModel, which holds for the lists built by
        // MyTableViewModel.
        CellModel cellModel = (CellModel) p_jCellItemModel;

        // The holder's class, fixed earlier by onCreateCellViewHolder for this view type, picks
        // the setter; only CellViewHolder also receives the column index.
        if (holder instanceof CellViewHolder) {
            ((CellViewHolder)holder).setCellModel(cellModel,columnPosition);
        } else if (holder instanceof GenderCellViewHolder) {
            ((GenderCellViewHolder)holder).setCellModel(cellModel);
        }



    }

    @Override
    public AbstractSorterViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType) {

        // Get Column Header xml Layout
        View layout = LayoutInflater.from(mContext).inflate(R.layout
                .tableview_column_header_layout, parent, false);

        // Create a ColumnHeaderViewHolder
        return new ColumnHeaderViewHolder(layout, getTableView());
    }

    @Override
    public void onBindColumnHeaderViewHolder(AbstractViewHolder holder, Object p_jColumnHeaderItemModel, int p_nColumnPosition) {

        ColumnHeaderModel columnHeaderModel = (ColumnHeaderModel) p_jColumnHeaderItemModel;

        // The cast holds because onCreateColumnHeaderViewHolder only ever creates
        // ColumnHeaderViewHolder instances.
        ColumnHeaderViewHolder colHeaderViewHolder = (ColumnHeaderViewHolder) holder;

        colHeaderViewHolder.setColumnHeaderModel(columnHeaderModel,p_nColumnPosition);
    }

    @Override
    public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType) {

        // Get Row Header xml Layout
        View layout = LayoutInflater.from(mContext).inflate(R.layout
                .tableview_row_header_layout, parent, false);

        // Create a Row Header ViewHolder
        return new RowHeaderViewHolder(layout);
    }

    @Override
    public void onBindRowHeaderViewHolder(AbstractViewHolder holder, Object p_jRowHeaderItemModel, int p_nRowPosition) {

        RowHeaderModel rowHeaderModel = (RowHeaderModel) p_jRowHeaderItemModel;

        // Get the holder to update cell item text
        RowHeaderViewHolder rowHeaderViewHolder = (RowHeaderViewHolder) holder;
        // The text is the 1-based row number string made by MyTableViewModel, so the first row
        // shows "1".
        rowHeaderViewHolder.row_header_textview.setText(rowHeaderModel.getData());
    }

    /**
     * The corner layout is inflated without a parent, so the inflater does not apply the layout
     * parameters declared on its root element.
     */
    @Override
    public View onCreateCornerView() {

        // Get Corner xml layout
        return LayoutInflater.from(mContext).inflate(R.layout.tableview_corner_layout, null, false);
    }

    /**
     * Every column header shares type 0, so one holder kind serves them all; row headers below
     * work the same way.
     */
    @Override
    public int getColumnHeaderItemViewType(int position) {
        // The unique ID for this type of column header item
        return 0;
    }

    @Override
    public int getRowHeaderItemViewType(int position) {
        // The unique ID for this type of row header item
        return 0;
    }

    /**
     * The type depends only on the column. For example, column 5 yields GENDER_TYPE (1), which
     * onCreateCellViewHolder maps to the gender layout.
     */
    @Override
    public int getCellItemViewType(int columnPosition) {
        // The unique ID for this type of cell item
        return myTableViewModel.getCellItemViewType(columnPosition);
    }

    /**
     * Call this before the table can show data. The model is rebuilt first, so the three lists
     * passed on agree in size, with one row header per cell row. An empty array leaves the table
     * with the four column headers and no rows.
     */
    public void setArrData(JSONArray arr) {
        myTableViewModel.generateListForTableView(arr);
        // Set all items to the TableView
        setAllItems(myTableViewModel.getColumHeaderModeList(), myTableViewModel
                .getRowHeaderModelList(), myTableViewModel.getCellModelList());
    }


}

/*
 * Turns a JSON array of daily records into the three lists a TableView needs: fixed column
 * headers, one numbered row header per record and a four-cell row per record.
 * generateListForTableView must run before the getters, which return null until then. It builds
 * the cells first because the row header count is taken from the number of cell rows. Two separate
 * lookups map a column index to a cell view type and to a text gravity.
 */
package com.ralleZa.twstock.tableview;

import android.view.Gravity;

import com.ralleZa.twstock.tableview.model.CellModel;
import com.ralleZa.twstock.tableview.model.ColumnHeaderModel;
import com.ralleZa.twstock.tableview.model.RowHeaderModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTableViewModel {

    // ROW Header
    private List<RowHeaderModel> mRowHeaderModelList;
    // COLUMN Header
    private List<ColumnHeaderModel> mColumnHeaderModelList;
    // CELL
    private List<List<CellModel>> mCellModelList;

    /**
     * Cell view type ids returned by getCellItemViewType; 0 is the default type.
     */
    public static final int GENDER_TYPE = 1;
    public static final int MONEY_TYPE = 2;

    /**
     * This is all data creation steps step by step for TableView.
     */
    private List<ColumnHeaderModel> createColumnHeaderModelList() {
        // Header order must match the cell order in createCellModelList, so the first header sits
        // over the smalldate cell, the second over spreadpowindex, and so on.
        List<ColumnHeaderModel> list = new ArrayList<>();

        // Create Column Model List
        list.add(new ColumnHeaderModel("日期"));
        list.add(new ColumnHeaderModel("加權指數"));
        list.add(new ColumnHeaderModel("外資現貨累計"));
        list.add(new ColumnHeaderModel("借券賣出餘額"));

        return list;
    }

    private List<List<CellModel>> createCellModelList(JSONArray arr) {

        List<List<CellModel>> lst = new ArrayList<>();

        // Any failure, such as a missing key or a non-object element, ends the loop. Rows
        // completed before it are kept and returned, and the failing row is dropped.
        try {

            for (int i=0;i<arr.length();i++) {

                JSONObject jobj = arr.getJSONObject(i);
                List<CellModel> cellList = new ArrayList<>();

                // Cell ids join the 1-based column and the 0-based record index, for example "2-0"
                // for the spreadpowindex value of the first record.
                cellList.add(new CellModel("1-" + i, jobj.getString("smalldate")));
                cellList.add(new CellModel("2-" + i, jobj.getString("spreadpowindex")));
                cellList.add(new CellModel("3-" + i, jobj.getString("spreadsumf3")));
                cellList.add(new CellModel("4-" + i, jobj.getString("spreadsumss2")));

                lst.add(cellList);

            }

        } catch (Exception e) {
            e.getLocalizedMessage();
        }


        return lst;
    }

    private List<RowHeaderModel> createRowHeaderList(int p_nSize) {

        List<RowHeaderModel> list = new ArrayList<>();

        // Create Row Header List
        for (int i = 0; i < p_nSize; ++i) {
            // Labels start at 1, so three records give "1", "2" and "3".
            list.add(new RowHeaderModel(String.valueOf(i+1)));
        }

        return list;
    }

    public List<ColumnHeaderModel> getColumHeaderModeList() {
        return mColumnHeaderModelList;
    }

    public List<RowHeaderModel> getRowHeaderModelList() {
        return mRowHeaderModelList;
    }

    public List<List<CellModel>> getCellModelList() {
        return mCellModelList;
    }

    public void generateListForTableView(JSONArray arr) {
        mColumnHeaderModelList = createColumnHeaderModelList();
        mCellModelList = createCellModelList(arr);
        // The row header count is taken from the parsed rows rather than from arr.length(), so a
        // parse failure still leaves headers and rows equal in number.
        mRowHeaderModelList = createRowHeaderList(mCellModelList.size());
    }

    public int getCellItemViewType(int columnPosition) {

        // Only columns 5 and 8 have their own types; any other index gets 0.
        switch (columnPosition) {
            case 5: return GENDER_TYPE;
            case 8: return MONEY_TYPE;
        }

        return 0; // default item view type
    }


    public int getColumnTextAlign(int columnPosition) {

        // Columns 7 and 11 align left, 12 to 14 align right, and any other index is centered.
        switch (columnPosition) {
            case 7:
            case 11: return Gravity.LEFT; // Left
            case 12:
            case 13:
            case 14: return Gravity.RIGHT; // Right
        }

        return Gravity.CENTER;
    }



}

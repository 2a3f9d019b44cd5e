package com.ralleZa.twstock.tableview.model;

/**
 * One table cell: its "column-row" id and its value.
 */
public class CellModel {
    private final String id;
    private final Object data;

    public CellModel(String id, Object data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Object getData() {
        return data;
    }
}

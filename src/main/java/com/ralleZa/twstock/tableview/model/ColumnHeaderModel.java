/*
 * Immutable holder of one column title, read by ColumnHeaderViewHolder.
 */
package com.ralleZa.twstock.tableview.model;

/**
 * A column's title.
 */
public class ColumnHeaderModel {
    private final String data;

    public ColumnHeaderModel(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}

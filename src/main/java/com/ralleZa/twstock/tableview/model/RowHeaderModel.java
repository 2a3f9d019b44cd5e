/*
 * Holds a row header's text, fixed when the object is built and read back unchanged.
 */
package com.ralleZa.twstock.tableview.model;

/**
 * A row's label.
 */
public class RowHeaderModel {
    private final String data;

    public RowHeaderModel(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}

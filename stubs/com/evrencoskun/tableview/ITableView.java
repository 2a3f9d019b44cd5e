/*
 * Stand-in for evrencoskun TableView 0.8.8 (com.evrencoskun.tableview), which no reachable registry
 * serves: the table as its view holders see it.
 */
package com.evrencoskun.tableview;

public interface ITableView {
}

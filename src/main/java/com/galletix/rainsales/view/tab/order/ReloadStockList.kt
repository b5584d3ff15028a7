/*
 * Replaces the activity's stock list using filter and sort SQL passed in by the caller; any
 * filterType other than 1 reads the customer's order history.
 */
package com.galletix.rainsales.view.tab.order

fun reloadStockListData(act: AddToCartActivity, filterType: Int, filterSql: String, sortingSql: String) {
    act.stockList = if (filterType == 1) {
        act.dbManager.getAllStock(filterSql, sortingSql)
    } else {
        //filter by Order historical
        act.dbManager.getAllStockHistory(filterSql, act.trans!!.cust_code, sortingSql)
    }
}

/*
 * Runs as a suspend block: stock reloading finishes on the IO dispatcher before the adapter,
 * search filter and progress dialog are touched back on the calling context.
 */
package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the stock off the main thread, then refreshes the adapter and re-applies any active search query.
class ReloadStockListBlock(private val act: AddToCartActivity, private val filterType: Int, private val filterSql: String, private val sortingSql: String, private val pg: ProgressDialog) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(scope: CoroutineScope) {
    // withContext suspends until loading completes, so act.stockList is filled before the adapter
    // reads it.
    withContext(Dispatchers.IO) {
        reloadStockListData(act, filterType, filterSql, sortingSql)
    }

    act.addCartAdapter!!.setStockList(act.stockList)
    act.addCartAdapter!!.notifyDataSetChanged()

    act.searchView?.let {
        if (it.query.isNotEmpty()) {
            // Resubmitting the current query reruns search filtering over the fresh list.
            act.searchView!!.setQuery(act.searchView!!.query, true)
        }
    }
    pg.dismiss()
}
}

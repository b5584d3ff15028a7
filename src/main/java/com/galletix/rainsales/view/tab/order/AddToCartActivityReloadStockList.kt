package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the stock off the main thread, then refreshes the adapter and re-applies any active search query.
private suspend fun AddToCartActivity.reloadStockList(filterType: Int, filterSql: Ref.ObjectRef<String>, sortingSql: Ref.ObjectRef<String>, pg: Ref.ObjectRef<ProgressDialog>) {
    withContext(Dispatchers.IO) {
        loadStockList(filterType, filterSql, sortingSql, pg)
    }

    // Runs on the caller's dispatcher once the IO load has finished.
    addCartAdapter!!.setStockList(stockList)
    addCartAdapter!!.notifyDataSetChanged()

    searchView?.let {
        if (it.query.isNotEmpty()) {
            // Resubmitting the unchanged query fires the search listener again, so the freshly
            // loaded list is re-filtered.
            searchView!!.setQuery(searchView!!.query, true)
        }
    }
    pg.element.dismiss()
}

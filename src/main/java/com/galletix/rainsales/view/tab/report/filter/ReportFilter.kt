package com.galletix.rainsales.view.tab.report.filter

import android.widget.Filter

import java.util.HashMap

/**
 * Keeps the rows whose code ("h") or text ("d") holds the query, ignoring case.
 */
class ReportFilter(
    internal var filterList: ArrayList<HashMap<Any, Any>>,
    internal var adapter: ReportFilterDtlActivity.ReportFilterDtlAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        val query = constraint?.toString()?.toLowerCase() ?: ""
        val filterModels = if (query.isEmpty()) filterList else ArrayList(filterList.filter { row ->
            row["h"].toString().toLowerCase().contains(query) || row["d"].toString().toLowerCase().contains(query)
        })
        results.count = filterModels.size
        results.values = filterModels
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.setFilterList(results.values as ArrayList<HashMap<Any, Any>>)
    }
}

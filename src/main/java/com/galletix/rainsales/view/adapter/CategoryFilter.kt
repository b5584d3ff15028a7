/*
 * Narrows a list of stock categories to those whose stock_category or description contains the
 * query, ignoring case, and hands the result to CategoryActivity's adapter. The Android Filter
 * base runs performFiltering off the UI thread and then publishResults on it, so the adapter only
 * gets the new list once filtering is done.
 */
package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.StockCategory
import com.galletix.rainsales.view.tab.order.category.CategoryActivity

class CategoryFilter(
    internal var filterList: ArrayList<StockCategory>,
    internal var adapter: CategoryActivity.CategoryAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        var constraint = constraint
        val results = FilterResults()
        if (constraint != null && constraint.length > 0) {
            constraint = constraint.toString().toUpperCase()
            val filterModels = ArrayList<StockCategory>()
            for (i in filterList.indices) {
                if (filterList[i].stock_category.toUpperCase().contains(constraint) || filterList[i].description.toUpperCase().contains(constraint)
                ) {
                    filterModels.add(filterList[i])
                }
            }
            results.count = filterModels.size
            results.values = filterModels

        } else {
            // A null or empty query returns the original filterList object itself, so the adapter
            // shows every category.
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // The cast holds because both branches of performFiltering store an
        // ArrayList<StockCategory> in values.
        adapter.setCategoryList(results.values as ArrayList<StockCategory>)
        adapter.notifyDataSetChanged()
    }

}

/*
 * Filters stock brands without regard to case, matching the query against either the brand code or
 * its description, and passes the result to BrandAdapter. A null or empty query returns the whole
 * source list itself rather than a copy.
 */
package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.StockBrand
import com.galletix.rainsales.view.tab.order.brand.BrandActivity

import java.util.Locale

class BrandFilter internal constructor(internal var filterList: ArrayList<StockBrand>, internal var adapter: BrandActivity.BrandAdapter) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        if (constraint != null && constraint.isNotEmpty()) {
            // Both sides are uppercased with the default locale so matching ignores case.
            val constraint = constraint.toString().uppercase(Locale.getDefault())
            val filteredPlayers = ArrayList<StockBrand>()
            for (i in filterList.indices) {
                if (filterList[i].stock_brand.uppercase(Locale.getDefault()).contains(constraint) ||
                    filterList[i].description.uppercase(Locale.getDefault()).contains(constraint)) {
                    filteredPlayers.add(filterList[i])
                }
            }
            results.count = filteredPlayers.size
            results.values = filteredPlayers
        } else {
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    /**
     * The cast assumes values is always an ArrayList<StockBrand>, which performFiltering sets on
     * both of its paths.
     */
    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        adapter.setBrandList(results.values as ArrayList<StockBrand>)
        adapter.notifyDataSetChanged()
    }
}

package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.Customer

/**
 * Keeps the customers whose code, name or second name hold every word of the query, ignoring case,
 * and hands them to [show] on the UI thread.
 */
open class CustWordFilter(
    internal var filterList: ArrayList<Customer>,
    private val show: (ArrayList<Customer>) -> Unit
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        val split = (constraint ?: "").toString().toLowerCase().split(" ").filter { it.isNotEmpty() }
        val filterModels = if (split.isEmpty()) filterList else ArrayList(filterList.filter { cust ->
            val text = "${cust.cust_code} ${cust.cust_name} ${cust.cust_name2}".toLowerCase()
            split.all { text.contains(it) }
        })
        results.count = filterModels.size
        results.values = filterModels
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        show(results.values as ArrayList<Customer>)
    }
}

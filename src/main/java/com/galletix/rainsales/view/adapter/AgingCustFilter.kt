package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.view.tab.report.aging.AgingCustActivity

/**
 * Keeps the customers whose code, name or second name hold every word of the query, ignoring case.
 */
class AgingCustFilter(
    internal var filterList: ArrayList<Customer>,
    internal var adapter: AgingCustActivity.AgingCustAdapter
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
        adapter.setCustomerList(results.values as ArrayList<Customer>)
        adapter.notifyDataSetChanged()
    }
}

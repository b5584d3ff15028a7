/*
 * Narrows a customer list to those matching a search query and passes the result to
 * CustomerActivity's adapter. performFiltering lowercases the query and splits it on single
 * spaces. A one-word query is matched as a substring of cust_code, cust_name or cust_name2. A
 * query of several words is matched word by word against combinations of the two name fields.
 * publishResults then replaces the adapter's list and refreshes it.
 */
package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.view.tab.order.customer.CustomerActivity

class CustomerFilter(
    internal var filterList: ArrayList<Customer>,
    internal var adapter: CustomerActivity.CustAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        var constraint = constraint
        val results = FilterResults()
        if (constraint != null && constraint.length > 0) {
            constraint = constraint.toString().toLowerCase()
            // Splitting on one space means a double space yields an empty word, which contains()
            // matches in any name; for example, "ann  lee" gives ["ann", "", "lee"] and takes the
            // three-word path.
            val split = constraint.split(" ").toTypedArray()
            val filterModels = ArrayList<Customer>()
            for (i in filterList.indices) {

                if (split.size > 1) {
                    // Multi-word queries match the words against cust_name and cust_name2 combinations
                    if (split.size == 2) {

                        // Two words match if both are in cust_name, if both are in cust_name2, or
                        // if the first is in cust_name and the second in cust_name2; the first in
                        // cust_name2 with the second in cust_name is not tried.
                        if (filterList[i].cust_name.toLowerCase().contains(split[0].toLowerCase()) && filterList[i].cust_name.toLowerCase().contains(split[1].toLowerCase()) ||
                            filterList[i].cust_name2.toLowerCase().contains(split[0].toLowerCase()) && filterList[i].cust_name2.toLowerCase().contains(split[1].toLowerCase()) ||
                            filterList[i].cust_name.toLowerCase().contains(split[0].toLowerCase()) && filterList[i].cust_name2.toLowerCase().contains(split[1].toLowerCase())
                        ) {
                            filterModels.add(filterList[i])
                        }

                    } else if (split.size == 3) {

                        // With three words the first must be in cust_name before any combination
                        // is checked, so a customer whose cust_name2 alone holds all three words
                        // is skipped.
                        if (filterList[i].cust_name.toLowerCase().contains(split[0].toLowerCase())) {
                            if (
                                (filterList[i].cust_name.toLowerCase().contains(split[1].toLowerCase()) && filterList[i].cust_name.toLowerCase().contains(split[2].toLowerCase())) ||
                                (filterList[i].cust_name2.toLowerCase().contains(split[0].toLowerCase()) && filterList[i].cust_name2.toLowerCase().contains(split[1].toLowerCase()) && filterList[i].cust_name2.toLowerCase().contains(split[2].toLowerCase())) ||
                                (filterList[i].cust_name.toLowerCase().contains(split[0].toLowerCase()) && filterList[i].cust_name.toLowerCase().contains(split[1].toLowerCase()) && filterList[i].cust_name2.toLowerCase().contains(split[2].toLowerCase())) ||
                                (filterList[i].cust_name.toLowerCase().contains(split[0].toLowerCase()) && filterList[i].cust_name2.toLowerCase().contains(split[1].toLowerCase()) && filterList[i].cust_name2.toLowerCase().contains(split[2].toLowerCase()))
                            ) {
                                filterModels.add(filterList[i])
                            }
                        }
                    } else {

                        // With four or more words, a leading run of words must be in cust_name and
                        // the remaining words in cust_name2.
                        val name = filterList[i].cust_name.toLowerCase()
                        val name2 = filterList[i].cust_name2.toLowerCase()
                        // k runs from 0 through split.size, so it also covers all words in
                        // cust_name2 (k = 0) and all words in cust_name (k = size); for
                        // ["a","b","c","d"], k = 2 needs a and b in name and c and d in name2.
                        if ((0..split.size).any { k -> split.take(k).all { name.contains(it) } && split.drop(k).all { name2.contains(it) } }) {
                            filterModels.add(filterList[i])
                        }
                    }
                } else {
                    // Only a one-word query searches cust_code; constraint is already lowercase
                    // here.
                    if (filterList[i].cust_code.toLowerCase().contains(constraint) || filterList[i].cust_name.toLowerCase().contains(constraint) || filterList[i].cust_name2.toLowerCase().contains(
                            constraint
                        )
                    ) {
                        filterModels.add(filterList[i])
                    }
                }
            }

            results.count = filterModels.size
            results.values = filterModels

        } else {
            // A null or empty query returns the original filterList object itself, so every
            // customer is shown.
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // The cast holds because both branches of performFiltering store an ArrayList<Customer> in
        // values.
        adapter.setCustomerList(results.values as ArrayList<Customer>)
        adapter.notifyDataSetChanged()
    }

}

/*
 * Searches a list of stock groups by case-insensitive substring and hands the matches to a group
 * adapter. Android's Filter runs performFiltering on a worker thread, then runs publishResults on
 * the UI thread, which swaps the adapter's list and redraws it. filterList is the full set that
 * every search starts from.
 */
package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.StockGroup
import com.galletix.rainsales.view.tab.order.group.GroupActivity

class GroupFilter: Filter {
    internal var filterList: ArrayList<StockGroup>
    internal var adapter: GroupActivity.GroupAdapter

    constructor(filterList: ArrayList<StockGroup>, adapter: GroupActivity.GroupAdapter) {
        this.filterList = filterList
        this.adapter = adapter
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        var strLog :  CharSequence? = constraint
        var results = FilterResults()

        // A null or empty constraint passes filterList itself as the result, so the adapter gets
        // the full set back.
        if (strLog != null && strLog.isNotEmpty()){

            strLog = constraint.toString().toUpperCase()
            var filteredPlayers =  ArrayList<StockGroup>()

            for (i in 0 .. filterList.size-1){
                // A group matches if either its code or its description contains the text; for
                // example, "ab" becomes "AB" and matches a stock_group of "LAB01".
                if (filterList[i].stock_group.toUpperCase().contains(strLog) ||
                        filterList[i].description.toUpperCase().contains(strLog))
                    filteredPlayers.add(filterList[i])
            }
            results.count = filteredPlayers.size
            results.values = filteredPlayers
        }else{
            results.count =  filterList.size
            results.values = filterList
        }
        return results
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        adapter.setGroupList(results.values as ArrayList<StockGroup>)
        adapter.notifyDataSetChanged()
    }
}

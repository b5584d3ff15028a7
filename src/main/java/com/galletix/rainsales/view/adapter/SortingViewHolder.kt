/*
 * Caches the title and value text views of one sorting row.
 */
package com.galletix.rainsales.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.galletix.rainsales.R

class SortingViewHolder (var vm: View) : RecyclerView.ViewHolder(vm) {
    /**
     * The cast fails if list_sorting_row lacks this id.
     */
    var titleTxtView : TextView = vm.findViewById(R.id.sortTitleTxtView) as TextView
    var dtlTxtView : TextView = vm.findViewById(R.id.sortDtlTxtView) as TextView
}

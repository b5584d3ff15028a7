/*
 * Caches the four text views of a transaction history row so a RecyclerView adapter can fill them
 * without looking them up again.
 */
package com.galletix.rainsales.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galletix.rainsales.R

class TransHistoryViewHolder(vm:View): RecyclerView.ViewHolder(vm) {
    var vm:View = vm
    /**
     * The lookups run once, when the holder is built. If an id is absent from the row layout, or
     * is not a TextView, the cast throws at that point.
     */
    var transNoTxt: TextView = vm.findViewById<View>(R.id.transNoTxt) as TextView;
    var custInfoTxt:TextView = vm.findViewById<View>(R.id.custInfoTxt) as TextView;
    var totalAmtTxt:TextView = vm.findViewById<View>(R.id.totalAmtTxt) as TextView;
    var createdAtTxt:TextView = vm.findViewById<View>(R.id.createdAtTxt) as TextView;

}

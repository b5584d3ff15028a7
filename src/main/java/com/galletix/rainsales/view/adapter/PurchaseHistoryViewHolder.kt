/*
 * Caches the three text views of one purchase-history row for PurchaseHistoryAdapter to fill.
 */
package com.galletix.rainsales.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.galletix.rainsales.R

class PurchaseHistoryViewHolder (var vm : View) : RecyclerView.ViewHolder(vm) {
    /**
     * The cast fails at construction if list_purchasehistory_row has no view with this id.
     */
    var infoTxtView : TextView = vm.findViewById(R.id.infoTxtView)as TextView
    var historyPriceTxtView : TextView = vm.findViewById(R.id.historyPriceTxtView)as TextView
    var discountTxtView : TextView = vm.findViewById(R.id.discountTxtView)as TextView
}

/*
 * Holds the three text views of one price-tag row, so the adapter does not repeat lookups on every
 * bind.
 */
package com.galletix.rainsales.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.galletix.rainsales.R

class PriceTagViewHolder (var vm: View) : RecyclerView.ViewHolder(vm) {
    /**
     * Each lookup runs once at construction, and it fails if the inflated layout lacks the id.
     */
    var priceTitleTxtView : TextView = vm.findViewById(R.id.priceTitleTxtView) as TextView
    var priceDtlTxtView : TextView = vm.findViewById(R.id.priceDtlTxtView) as TextView
    var discPatternTxtView : TextView = vm.findViewById(R.id.discPatternTxtView) as TextView
}

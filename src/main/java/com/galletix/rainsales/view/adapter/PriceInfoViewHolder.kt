/*
 * Holds one price row's view, looking up its title and value TextViews once when the holder is
 * created.
 */
package com.galletix.rainsales.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.galletix.rainsales.R

class PriceInfoViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
    var titleTxtView: TextView = vm.findViewById(R.id.priceTitleTxtView)
    var dtlTxtView:TextView = vm.findViewById(R.id.priceDtlTxtView)

}

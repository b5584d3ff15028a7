/*
 * Wraps one stock item laid out as a table row, with the same five view fields as the grid holder.
 * Only the inflated layout differs, so adapters can switch between grid and table display while
 * binding data the same way.
 */
package com.galletix.rainsales.view.holder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.galletix.rainsales.R

class StockListTableViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    var stkDescTxtView:TextView = itemView.findViewById<View>(R.id.stkDescTxtView) as TextView
    var stkCodeTxtView:TextView = itemView.findViewById<View>(R.id.stkCodeTxtView) as TextView
    var stkPriceTxtView:TextView = itemView.findViewById<View>(R.id.stkPriceTxtView) as TextView
    var stkBalQtyTxtView:TextView = itemView.findViewById<View>(R.id.stkBalQtyTxtView) as TextView
    var stkImgView:ImageView = itemView.findViewById<View>(R.id.stkImgView) as ImageView

    /**
     * Builds the holder from the table row layout, inflated against the parent but left
     * unattached. The primary constructor then resolves the field ids in that new view.
     */
    constructor(parent: ViewGroup):this(
        LayoutInflater.from(parent.context).inflate(R.layout.list_stk_list_table, parent, false)
    )
}

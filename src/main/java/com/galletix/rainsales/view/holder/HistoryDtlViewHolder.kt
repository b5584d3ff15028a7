/*
 * Holds the image and four text views of one history detail row for a RecyclerView. The adapter
 * creates each holder from an already inflated row view and then writes stock description, code,
 * price and total amount into its fields.
 */
package com.galletix.rainsales.view.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galletix.rainsales.R

class HistoryDtlViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
    /**
     * Each field is found once, in declaration order, when the holder is built. A missing or
     * mismatched id fails the cast right away.
     */
    var stkImgView: ImageView = itemView.findViewById<View>(R.id.stkImgView) as ImageView
    var stkDescTxtView: TextView = itemView.findViewById<View>(R.id.stkDescTxtView) as TextView
    var stkCodeTxtView: TextView = itemView.findViewById<View>(R.id.stkCodeTxtView) as TextView
    var stkPriceTxtView: TextView = itemView.findViewById<View>(R.id.stkPriceTxtView) as TextView
    var totalAmtTxtView: TextView = itemView.findViewById<View>(R.id.totalAmtTxtView) as TextView
}

/*
 * Holds the five text views of one payment summary row, looked up once at construction. It sets no
 * text and attaches no listeners itself.
 */
package com.galletix.rainsales.view.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.galletix.rainsales.R

class SummaryPayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var payNoTxtView : TextView
    var transDateTxtView : TextView
    var transPayAmtTxtView : TextView
    var unappAmtTxtView : TextView
    var cancelStatusTxtView : TextView
    /**
     * Every id must exist in the inflated layout, since a missing view gives null and the cast
     * throws.
     */
    init {
        payNoTxtView = itemView.findViewById(R.id.payNoTxtView) as TextView
        transDateTxtView = itemView.findViewById(R.id.transDateTxtView) as TextView
        transPayAmtTxtView = itemView.findViewById(R.id.transPayAmtTxtView) as TextView
        unappAmtTxtView = itemView.findViewById(R.id.unappAmtTxtView) as TextView
        cancelStatusTxtView = itemView.findViewById(R.id.cancelStatusTxtView) as TextView
    }

}

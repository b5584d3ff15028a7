/*
 * Shows SalesInvHistDtl records as rows inflated from list_purchasehistory_row. Each row has a
 * transaction-and-date line, a quantity, unit and price line, and a discount line.
 */
package com.galletix.rainsales.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.galletix.rainsales.R
import com.galletix.rainsales.model.SalesInvHistDtl

import java.util.ArrayList

class PurchaseHistoryAdapter (private var historyList : ArrayList<SalesInvHistDtl>) :  RecyclerView.Adapter<PurchaseHistoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseHistoryViewHolder {
        val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_purchasehistory_row, parent, false)
        return PurchaseHistoryViewHolder(vm)
    }

    override fun getItemCount(): Int {
        return historyList.count()
    }

    override fun onBindViewHolder(holder: PurchaseHistoryViewHolder, position: Int) {
        val historyDtl : SalesInvHistDtl = historyList[position]

        holder.infoTxtView.text = historyDtl.trans_no.toString() + " ( " + historyDtl.created_at + " ) "
        // %.0f rounds the quantity to a whole number and %.2f keeps two decimals, so 12.0 and
        // 3.456 become "12 … x 3.46", using the default locale's separators.
        holder.historyPriceTxtView.text = String.format("%.0f",historyDtl.quantity) + " " + historyDtl.uom + " x " + String.format("%.2f", historyDtl.unit_price)

        // The else branch clears text left over from a recycled row when the pattern is empty.
        if (historyDtl.disc_pattern.length > 0 ) {
            holder.discountTxtView.text=historyDtl.disc_pattern
        }
        else {
            holder.discountTxtView.text=""
        }
    }

}

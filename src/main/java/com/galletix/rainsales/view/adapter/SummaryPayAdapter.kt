/*
 * Binds a list of Payment records into summary rows, and a long press either refuses or requests
 * cancellation. The adapter only holds payList, while the hosting CartListingActivity does the
 * cancelling through cancelPayment. payList must be assigned before the list is laid out, since
 * both counting and binding dereference it with !!.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galletix.rainsales.R
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.view.holder.SummaryPayViewHolder
import com.galletix.rainsales.view.tab.order.CartListingActivity

class SummaryPayAdapter(private val context: Context) : RecyclerView.Adapter<SummaryPayViewHolder>() {
    /**
     * Null until the host assigns it; a null list throws on the first count or bind.
     */
    var payList: ArrayList<Payment>? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SummaryPayViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_summary_pay_row, viewGroup, false)
        return SummaryPayViewHolder(view as ViewGroup)
    }

    override fun onBindViewHolder(holder: SummaryPayViewHolder, position: Int) {
        val pay = payList!![position]
        holder.payNoTxtView.text = "${pay.trans_no} (${pay.payment_method})"
        holder.transDateTxtView.text = pay.created_at
        // Amounts show two decimals, so a total_amt of 12.5 reads "RM 12.50".
        holder.transPayAmtTxtView.text = String.format("RM %.2f", pay.total_amt)
        holder.unappAmtTxtView.text = String.format("RM %.2f", pay.unapplied_amt)
        // Cleared on every bind because holders are reused; otherwise a row recycled from a
        // cancelled payment would keep "Cancelled".
        holder.cancelStatusTxtView.text = ""

        if (pay.is_cancelled == 1) {
            holder.cancelStatusTxtView.text = "Cancelled"
        }

        holder.itemView.setOnClickListener { }
        // For confirmed payments the dialog shows and false leaves the long press unconsumed;
        // every other case returns true.
        holder.itemView.setOnLongClickListener {
            if (pay.is_confirm == 1) {
                // Confirmed payments cannot be cancelled
                val builder = AlertDialog.Builder(this.context)
                builder.setTitle("Payment Confirmed")
                builder.setMessage("You are not allow to cancel if the payment is confirmed or printed")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ -> }
                builder.create().show()
                false
            } else {
                // To cancel
                if (pay.is_cancelled == 0) {
                    (this.context as CartListingActivity).cancelPayment(pay, position)
                }
                true
            }
        }
    }

    override fun getItemCount(): Int {
        return payList!!.size
    }

}

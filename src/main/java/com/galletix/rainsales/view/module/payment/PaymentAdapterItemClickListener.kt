/*
 * Toggles a knock-off row's selection on tap. Selecting adds a zero-amount payment detail and
 * stores the prior list size on the holder as idxDtl; unselecting removes the detail at that
 * stored index. If the amount field has focus, it loses focus and the keyboard is hidden first.
 * Selecting is refused with an alert when an amount has been typed and the unapplied amount is
 * zero or less.
 */
package com.galletix.rainsales.view.module.payment

import android.app.AlertDialog
import android.view.View

import com.galletix.rainsales.model.CustPaymentKnockOff

class PaymentAdapterItemClickListener(
    private val adapter: PaymentActivity.PaymentAdapter,
    private val custKnockOff: CustPaymentKnockOff,
    private val holder: PaymentActivity.PaymentViewHolder
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // prevent edit keep open
        if (adapter.payActivity.payAmtEditTxt.isFocused) {
            adapter.payActivity.payAmtEditTxt.clearFocus()
            adapter.payActivity.hideKeyboard(adapter.payActivity.payAmtEditTxt)
        }

        if (!custKnockOff.selected) { // if not yet checked
            if (adapter.payActivity.payAmtEditTxt.text.isNotEmpty()) {
                val unapply =
                    adapter.payActivity.unappAmtTxtView.text.toString().toDoubleOrNull()
                // Text that won't parse gives null and lets selection go ahead, while "0.00"
                // parses to 0.0 and blocks it.
                if (unapply != null && unapply <= 0.0) {
                    AlertDialog.Builder(adapter.payActivity).apply {
                        setTitle("Exceed Payment Amount")
                        setMessage("You cannot pay for invoice anymore!")
                            .setCancelable(false)
                            .setPositiveButton("Ok") { _, _ -> }
                    }.create().show()
                    return
                }
            }

            custKnockOff.selected = true

            // Both branches give the list size, for example 0 when the list is empty or 3 with
            // three details.
            holder.idxDtl = if (adapter.payActivity.payDtlList.size == 0) {
                0
            } else {
                adapter.payActivity.payDtlList.size
            }

            adapter.payActivity.addNewPaymentDetail(custKnockOff, 0.0, false)
        } else { // if yes checked
            custKnockOff.selected = false
            adapter.payActivity.removePaymentDetail(holder.idxDtl, custKnockOff)
        }
    }
}

/*
 * Handles a tap on a payment row in the order list. A payment with no linked document opens the
 * payment summary screen to edit it. A linked payment only gets a dialog naming the document
 * number. Before the launch, the fragment's transTypeID is saved to shared preferences. The result
 * comes back to the host activity under END_EDIT_PAY_REQUEST.
 */
package com.galletix.rainsales.view.tab.order

import android.content.Intent
import android.view.View
import android.support.v7.app.AlertDialog
import com.galletix.rainsales.R
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.view.module.payment.PaymentSummaryActivity
import com.galletix.rainsales.view.tab.END_EDIT_PAY_REQUEST

internal class EditPaymentClickListener(
    private val adapter: OrderFragment.OrderAdapter,
    private val pHdr: Payment
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Payments linked to an invoice can only be edited from that invoice
        if (pHdr.doc_trans_id == 0L) {
            // The type id is saved before the screen starts so that it is in the same preference
            // file; apply() writes it in the background.
            val settings = adapter.orderFrag.activity!!.getSharedPreferences("MyPref", 0)
            val editor = settings.edit()
            editor.putInt("transTypeID", adapter.orderFrag.transTypeID)
            editor.apply()
            val intent = Intent(adapter.orderFrag.activity, PaymentSummaryActivity::class.java)
            // SINGLE_TOP reuses a summary activity already at the top of the stack instead of
            // creating a second one.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("payHdr", pHdr)
            // isNew false, sent with the payHdr extra, marks this launch as an edit of a stored
            // payment.
            intent.putExtra("isNew", false)
            adapter.orderFrag.activity!!.startActivityForResult(intent, END_EDIT_PAY_REQUEST)
            adapter.orderFrag.activity!!.overridePendingTransition(
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_in_right
            )
        } else {
            val builder = AlertDialog.Builder(adapter.orderFrag.activity!!)
            builder.setTitle("Invoice Payment")
            // The dialog can't be dismissed by back or outside touch; its Ok handler is empty, so
            // pressing Ok just closes it.
            builder.setMessage("Please go to Invoice " + pHdr.doc_trans_no + " to edit this payment")
                .setCancelable(false)
                .setPositiveButton(
                    "Ok"
                ) { dialog, id -> }
            val alert = builder.create()
            alert.show()
        }
    }
}

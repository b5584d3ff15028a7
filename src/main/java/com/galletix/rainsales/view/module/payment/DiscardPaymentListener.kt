/*
 * When a dialog button is pressed, deletes the current payment's header from temp_payment and its
 * detail rows from temp_payment_dtl, both keyed by payHdr.id, then shows a toast and closes the
 * activity.
 */
package com.galletix.rainsales.view.module.payment

import android.content.DialogInterface
import android.widget.Toast

import com.galletix.rainsales.R

class DiscardPaymentListener(
    private val activity: PaymentActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // 1- remove data from temp_payment
        var filter = "WHERE id = ${activity.payHdr.id}"
        activity.dbManager.deleteDataFromTable("temp_payment", filter)
        // 2- remove data from temp_payment_dtl
        filter = "WHERE trans_id = ${activity.payHdr.id}"
        activity.dbManager.deleteDataFromTable("temp_payment_dtl", filter)

        Toast.makeText(
            activity,
            "Your previous payment has been discarded",
            Toast.LENGTH_SHORT
        ).show()

        activity.finish()
        // Called right after finish so that the closing activity uses these slide animations.
        activity.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }
}

/*
 * Handles the exit click on a payment screen: for a new payment, it asks for confirmation if
 * detail lines exist; otherwise it deletes the temporary header and detail rows and closes the
 * screen.
 */
package com.galletix.rainsales.view.module.payment

import android.support.v7.app.AlertDialog
import android.view.View

import com.galletix.rainsales.R

// Leaves a new payment: asks before discarding entered details, otherwise drops the temp records and closes.
internal class ExitClickListener(private val activity: PaymentActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        // For payments that are not new, the click does nothing.
        if (activity.isNew) {
            // Any detail line shows the confirmation dialog; the Discard button hands off to
            // DiscardPaymentListener.
            if (activity.payDtlList.size > 0) {

                val builder = AlertDialog.Builder(activity)

                builder.setTitle("Discard Payment")

                builder.setMessage("Do you want to exit without save payment?").setCancelable(false)
                        .setPositiveButton("Discard", DiscardPaymentListener(activity))
                        .setNegativeButton("Cancel", BackPressedCancelListener)
                builder.create().show()
            } else {

                // Both temp tables are keyed by the header id: the header row by id, and its
                // detail rows by trans_id.
                val headerDeleteStatement = "WHERE id = " + activity.payHdr.id

                activity.dbManager.deleteDataFromTable("temp_payment", headerDeleteStatement)

                val detailDeleteStatement = "WHERE trans_id = " + activity.payHdr.id

                activity.dbManager.deleteDataFromTable("temp_payment_dtl", detailDeleteStatement)

                activity.finish()
                activity.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
        }
    }

}

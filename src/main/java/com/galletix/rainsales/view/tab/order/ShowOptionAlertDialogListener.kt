/*
 * Acts on the choice made in the cart's options dialog, picking the action by the clicked index:
 * save as draft, send, cancel or discard, or print preview. The risky choices open a second
 * confirmation dialog. Its buttons are served by the nested listeners, which reach the activity
 * through the outer listener and work on its trans, payList and dbManager. Cancelling only sets
 * is_cancelled = 1 on rows in temp_trans and temp_payment, while discarding deletes the
 * transaction and its detail rows. Both end by returning to the first activity.
 */
package com.galletix.rainsales.view.tab.order

import android.content.ContentValues
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Toast
import java.util.ArrayList

class ShowOptionAlertDialogListener(private val activity: CartListingActivity, private val options: ArrayList<*>) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {

        val option = this.options[which] as String

        // The action depends only on the clicked position, not on the option text. Any index above
        // 3 does nothing.
        when (which) {
            0 -> {
                Toast.makeText(activity, "The transaction has been saved as draft", Toast.LENGTH_SHORT).show()
                activity.backToFirstActivity()
            }
            // With no connection, only a toast is shown and the send prompt never opens.
            1 -> if(!activity.isOnline()) {
                Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show()
            } else {
                // Passes this listener in so the nested listener can reach the private activity
                // field.
                val listener = ConfirmSendListener(this)
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Send Transaction")
                builder.setMessage("Do you want to send current transaction?")
                        .setCancelable(false)
                        .setPositiveButton("Ok", listener)
                        .setNegativeButton("Cancel", SendCancelListener)
                val alert = builder.create()
                alert.show()
            }
            2 -> {
                // A transaction that has a trans_no and is_confirm == 1 can be neither cancelled
                // nor discarded. The method shows an info dialog and returns before either prompt
                // can open.
                if(activity.trans!!.trans_no.isNotEmpty() && activity.trans!!.is_confirm == 1) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Confirmed Transaction")
                    builder.setMessage("You can't cancel transaction due to this transaction has been confirmed.")
                            .setCancelable(false)
                            .setPositiveButton("Ok", DismissListener)
                    val alert = builder.create()
                    alert.show()
                    return
                }
                // Types 3 and 4 that already have a trans_no are cancelled, which keeps their
                // rows. For example, type 4 with an empty trans_no, or type 1 with a trans_no,
                // falls through to discard.
                if(activity.trans!!.trans_type == 3 || activity.trans!!.trans_type == 4) {
                    if(activity.trans!!.trans_no.isNotEmpty()) {
                        // Cancel transaction
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Cancel Transaction")
                        builder.setMessage("Are you sure you want to cancel transaction?")
                                .setCancelable(false)
                                .setPositiveButton("Ok", CancelTransactionOkListener(this))
                                .setNegativeButton("Cancel", CancelTransactionCancelListener)
                        val alert = builder.create()
                        alert.show()
                        return
                    }
                }
                // Every case not handled above is discarded, which deletes rows instead of
                // flagging them.
                val builder = android.app.AlertDialog.Builder(activity)
                builder.setTitle("Discard Transaction")
                builder.setMessage("Are you sure you want to discard transaction?")
                        .setCancelable(false)
                        .setPositiveButton("Discard", DiscardTransactionOkListener(this))
                        .setNegativeButton("Cancel", DiscardCancelListener)
                val alert = builder.create()
                alert.show()
            }
            3 -> activity.showPrintPreview()
        }
    }

    /**
     * Runs only after the user confirms, and hands the actual upload to the activity's
     * sendDataToServer.
     */
    class ConfirmSendListener(private val outer: ShowOptionAlertDialogListener): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            outer.activity.sendDataToServer()
        }
    }

    /**
     * Stateless, so one shared instance serves every send prompt and just cancels it.
     */
    object SendCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Needs no action because AlertDialog closes itself after any button click.
     */
    object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Do nothing
        }
    }

    /**
     * Confirms a cancel by setting is_cancelled = 1 both in memory and in the database. The
     * transaction row in temp_trans is always flagged. For type 4, only the first entry of payList
     * is also flagged in temp_payment, because the loop breaks after one pass; an empty list skips
     * this step. It then hides addMoreBtn and returns to the first activity.
     */
    class CancelTransactionOkListener(private val outer: ShowOptionAlertDialogListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            if(outer.activity.trans!!.trans_type == 4) {
                for(payment in outer.activity.payList) {
                    payment.is_cancelled = 1
                    val cancel = ContentValues()
                    cancel.put("is_cancelled", 1)
                    outer.activity.dbManager.updateTableRow("temp_payment", cancel, "id = ?", payment.id.toString())
                    break
                }
            }
            outer.activity.trans!!.is_cancelled = 1
            val cancel = ContentValues()
            cancel.put("is_cancelled", 1)
            outer.activity.dbManager.updateTableRow("temp_trans", cancel, "id = ?", outer.activity.trans!!.id.toString())
            Toast.makeText(outer.activity, "The transaction has been cancelled successful", Toast.LENGTH_SHORT).show()
            outer.activity.addMoreBtn.visibility = View.INVISIBLE
            outer.activity.backToFirstActivity()
        }
    }

    object CancelTransactionCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Confirms a discard by deleting the transaction from temp_trans and its lines from
     * temp_trans_dtl. For type 4 it first deletes only the first payment in payList, plus the
     * temp_payment_dtl rows whose trans_id equals that payment's id.
     */
    class DiscardTransactionOkListener(private val outer: ShowOptionAlertDialogListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            if(outer.activity.trans!!.trans_type == 4) {
                for(payment in outer.activity.payList) {
                    // The WHERE clause is built by joining strings together; the id is inserted
                    // into the text directly.
                    var strWhere = "WHERE id = " + payment.id
                    outer.activity.dbManager.deleteDataFromTable("temp_payment", strWhere)
                    strWhere = "WHERE trans_id = " + payment.id
                    outer.activity.dbManager.deleteDataFromTable("temp_payment_dtl", strWhere)
                    break
                }
            }
            var strWhere = "WHERE id = " + outer.activity.trans?.id
            outer.activity.dbManager.deleteDataFromTable("temp_trans", strWhere)
            strWhere = "WHERE trans_id = " + outer.activity.trans?.id
            outer.activity.dbManager.deleteDataFromTable("temp_trans_dtl", strWhere)
            Toast.makeText(outer.activity, "The transaction has been discarded successful", Toast.LENGTH_SHORT).show()
            outer.activity.backToFirstActivity()
        }
    }

    /**
     * Stateless, so it just cancels the discard prompt and leaves every row in place.
     */
    object DiscardCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }
}

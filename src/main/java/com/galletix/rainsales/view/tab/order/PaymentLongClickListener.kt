/*
 * Shows an options menu when a payment row is long-pressed. A payment with a trans_no can be
 * cancelled, unless it is confirmed; this sets is_cancelled on its temp_payment row. A payment
 * without a number is deleted from temp_payment along with its temp_payment_dtl lines, and then
 * the tab, home fragment and counts are refreshed.
 */
package com.galletix.rainsales.view.tab.order

import android.content.ContentValues
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Toast
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.view.tab.MainActivity

internal class PaymentLongClickListener(
    private val adapter: OrderFragment.OrderAdapter,
    private val pHdr: Payment
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        val items = java.util.ArrayList<String>()

        // A numbered payment can only be cancelled, never deleted. The action is always at index 0
        // and "Cancel" is always last, so which == 1 does nothing.
        if (pHdr.trans_no.length > 0) {
            items.add("Cancel Payment")
        } else {
            items.add("Delete")
        }
        items.add("Cancel")

        val listItems = items.toTypedArray<String>()

        val builder = AlertDialog.Builder(adapter.orderFrag.activity!!)
        builder.setTitle("Payment Option")
        builder.setItems(listItems, DialogInterface.OnClickListener { dialog, which ->

            if (which == 0) {
                // This repeats the test used to build the menu, so the branch matches the label
                // that was shown.
                if (pHdr.trans_no.length > 0) {

                    // An is_confirm of 1 blocks cancelling; return@OnClickListener exits only the
                    // item handler.
                    if (pHdr.is_confirm == 1) {
                        val builder = AlertDialog.Builder(adapter.orderFrag.activity!!)
                        builder.setTitle("Payment Confirmed")
                        builder.setMessage("You are not allow to cancel if the payment is confirmed or printed")
                            .setCancelable(false)
                            .setPositiveButton(
                                "Ok"
                            ) { dialog, id -> }
                        val alert = builder.create()
                        alert.show()
                        return@OnClickListener
                    }

                    // The row is only flagged, so the cancelled payment stays in the table.
                    // getPayList then reloads the list.
                    val values = ContentValues()
                    values.put("is_cancelled", 1)
                    adapter.orderFrag.dbManager.updateTableRow(
                        "temp_payment",
                        values,
                        "id = ?",
                        pHdr.id.toString()
                    )

                    val msg = "Payment no. " + pHdr.trans_no + " has been cancelled"
                    Toast.makeText(adapter.orderFrag.activity, msg, Toast.LENGTH_SHORT).show()
                    adapter.orderFrag.getPayList()
                } else {
                    val wc = "WHERE id = " + pHdr.id
                    adapter.orderFrag.dbManager.deleteDataFromTable("temp_payment", wc)

                    // Detail rows point to the header through trans_id, so both tables are cleared
                    // for this payment.
                    val wcDtl = "WHERE trans_id = " + pHdr.id
                    adapter.orderFrag.dbManager.deleteDataFromTable("temp_payment_dtl", wcDtl)

                    val msg = "Payment no. " + pHdr.trans_no + " has been deleted from the list"
                    Toast.makeText(adapter.orderFrag.activity, msg, Toast.LENGTH_SHORT).show()


                    adapter.orderFrag.reloadOrderTab()
                    adapter.orderFrag.getPayList()
                    (adapter.orderFrag.activity as MainActivity).callHomeFragment(1)
                    (adapter.orderFrag.activity as MainActivity).reloadTransCount()
                }
            }
        })
        val alert = builder.create()
        alert.show()

        // Returning true consumes the long press, so no ordinary click fires after it.
        return true
    }
}

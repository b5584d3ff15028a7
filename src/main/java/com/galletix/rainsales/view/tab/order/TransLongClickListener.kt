/*
 * Shows an options menu when a transaction row is long-pressed, then deletes or cancels the
 * transaction. A numbered transaction of type 3 or 4 can only be cancelled. A confirmed numbered
 * transaction is refused. Every other case deletes the temp_trans row and its temp_trans_dtl
 * lines. For type 4, the linked temp_payment row, found by doc_trans_id, is deleted with its
 * details or flagged cancelled along with the transaction.
 */
package com.galletix.rainsales.view.tab.order

import android.content.ContentValues
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Toast
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.view.tab.MainActivity

internal class TransLongClickListener(
    private val adapter: OrderFragment.OrderAdapter,
    private val tHdr: Trans
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val items = java.util.ArrayList<String>()

        // For example, a numbered type 3 gets "Cancel Transaction", while a numbered type 1 or an
        // unnumbered type 4 gets "Delete".
        if (tHdr.trans_type == 3 || tHdr.trans_type == 4) {

            if (tHdr.trans_no.length == 0) {
                items.add("Delete")
            } else {
                items.add("Cancel Transaction")
            }
        } else {
            items.add("Delete")
        }
        items.add("Cancel")

        val listItems = items.toTypedArray<String>()

        val builder = AlertDialog.Builder(adapter.orderFrag.activity!!)
        builder.setTitle("Transaction Option")
        builder.setItems(listItems, DialogInterface.OnClickListener { dialog, which ->

            if (which == 0) {

                // This check comes first and covers any numbered transaction, so a confirmed
                // numbered type 1 can't be deleted either, even though its menu said "Delete".
                if (tHdr.trans_no.length > 0 && tHdr.is_confirm == 1) {
                    val builder = AlertDialog.Builder(adapter.orderFrag.activity!!)
                    builder.setTitle("Confirmed Transaction")
                    builder.setMessage("You can't cancel transaction due to this transaction has been confirmed.")
                        .setCancelable(false)
                        .setPositiveButton(
                            "Ok"
                        ) { dialog, id -> }
                    val alert = builder.create()
                    alert.show()
                } else if (tHdr.trans_type != 3 && tHdr.trans_type != 4 || tHdr.trans_no.length == 0) {
                    // Type 4 transactions carry a linked payment that goes with them
                    if (tHdr.trans_type == 4) {
                        // The linked payment's id is looked up first, because both the payment row
                        // and its detail lines (keyed by trans_id) are deleted by that id.
                        val id = adapter.orderFrag.dbManager.getLongFromTable(
                            "id",
                            "temp_payment",
                            "WHERE doc_trans_id = " + tHdr.id
                        )
                        adapter.orderFrag.dbManager.deleteDataFromTable("temp_payment", "WHERE id = " + id)
                        adapter.orderFrag.dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = " + id)
                    }

                    // Header and detail rows are removed in separate calls; details match when
                    // trans_id equals the header id.
                    val wc = "WHERE id = " + tHdr.id
                    adapter.orderFrag.dbManager.deleteDataFromTable("temp_trans", wc)

                    val wcDtl = "WHERE trans_id = " + tHdr.id
                    adapter.orderFrag.dbManager.deleteDataFromTable("temp_trans_dtl", wcDtl)

                    val msg = "Transaction no. " + tHdr.trans_no + " has been deleted from the list"
                    Toast.makeText(adapter.orderFrag.activity, msg, Toast.LENGTH_SHORT).show()


                    adapter.orderFrag.reloadOrderTab()
                    adapter.orderFrag.getTransList(adapter.orderFrag.transTypeID)
                    (adapter.orderFrag.activity as MainActivity).callHomeFragment(1)
                    (adapter.orderFrag.activity as MainActivity).reloadTransCount()
                } else {

                    // Reached only for a numbered, unconfirmed type 3 or 4. Here the rows are
                    // flagged, not removed.
                    if (tHdr.trans_type == 4) {
                        val id = adapter.orderFrag.dbManager.getLongFromTable(
                            "id",
                            "temp_payment",
                            "WHERE doc_trans_id = " + tHdr.id
                        )

                        val cv = ContentValues()
                        cv.put("is_cancelled", 1)
                        adapter.orderFrag.dbManager.updateTableRow(
                            "temp_payment",
                            cv,
                            "id = ?",
                            id.toString()
                        )
                    }

                    // The transaction is flagged after its linked payment. Only the transaction
                    // list is reloaded; the delete path also refreshes the tab, the home fragment
                    // and the counts.
                    val cv = ContentValues()
                    cv.put("is_cancelled", 1)
                    adapter.orderFrag.dbManager.updateTableRow(
                        "temp_trans",
                        cv,
                        "id = ?",
                        tHdr.id.toString()
                    )

                    val msg = "Transaction no. " + tHdr.trans_no + " has been cancelled"
                    Toast.makeText(adapter.orderFrag.activity, msg, Toast.LENGTH_SHORT).show()
                    adapter.orderFrag.getTransList(adapter.orderFrag.transTypeID)
                }
            }
        })
        val alert = builder.create()
        alert.show()

        // Returning true consumes the long press.
        return true
    }
}

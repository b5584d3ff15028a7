/*
 * Sends each entry of payList to the server on the IO dispatcher while a non-cancellable progress
 * dialog counts through them, and appends a sent or failed line per entry to sendMessage. Then it
 * shows sendMessage in an alert and reloads the list, home, settings and transaction count through
 * MainActivity.
 */
package com.galletix.rainsales.view.tab.order

import android.app.AlertDialog
import android.app.ProgressDialog
import com.galletix.rainsales.view.tab.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OrderFragment.sendPaymentDataToServer(pivotID: Ref.IntRef, sendMessage: Ref.ObjectRef<String>) {

    // One-based position for the "n/total" text, e.g. "Sending data...3/5".
    var index = 1

    //Progress Dialog
    val progressDialog = ProgressDialog(activity)
    progressDialog.setCancelable(false) // Back key does not cancel the dialog
    progressDialog.setCanceledOnTouchOutside(false)
    progressDialog.setMessage("Start Sending...")
    progressDialog.show()

    withContext(Dispatchers.IO) {
        val total = payList.size
        payList.forEach {
            //Set Progress Dialog
            activity!!.runOnUiThread { progressDialog.setMessage("Sending data..." + index + "/" + total) }
            var nextNumber = 0
            // Entries with an empty trans_no or a total_amt of zero or less are skipped with no
            // line in sendMessage.
            if (it.trans_no.isNotEmpty() && it.total_amt > 0) {
                val criteria = "WHERE trans_type_id = ${it.trans_type} AND pivot_id = ${pivotID.element}"
                // Only the first matching entry supplies the next number
                dbManager.getTransNumber(criteria)
                        .firstOrNull()?.let { transNumber -> nextNumber = transNumber.next_number }

                // nextNumber stays 0 when no transaction-number row matches trans_type and
                // pivotID.
                apiManager.postPaymentDataAPI(it, nextNumber) { _, serverTransID, sentStatus ->
                    if (sentStatus) {
                        sendMessage.element += it.trans_no + " - Sent successful \n"
                        // Only a successful send stores the server's transaction ID locally.
                        updatePaymentInfo(it, serverTransID)
                    } else
                        sendMessage.element += it.trans_no + " - Failed to send \n"

                }

            }
            index++
        }
    }

        //Show dialog
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Send Status")
                .setMessage(sendMessage.element)
                .setCancelable(false)
                .setPositiveButton("Ok") { _, _ ->
                    sendMessage.element = ""
                }
        // Pressing Ok clears sendMessage so the next run starts with an empty report.
        builder.create().show()
        //Reload list
        reloadPaymentOrTransList()
        //Reload Home Field
        (activity as MainActivity).callHomeFragment(1)
        //Reload Main Setting Field
        (activity as MainActivity).callSettingFragment()
        (activity as MainActivity).reloadTransCount()
        progressDialog.dismiss()

}

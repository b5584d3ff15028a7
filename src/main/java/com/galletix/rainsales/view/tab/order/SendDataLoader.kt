/*
 * Suspend block that posts every transaction in the fragment's list through the API manager while
 * a non-cancelable progress dialog counts through them. Each post's result appends a line to
 * sendMessage. If the user is still active afterwards, it reloads the fragment and main screens
 * and shows that text as a summary. Otherwise it logs the user out.
 */
package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import android.support.v7.app.AlertDialog
import com.galletix.rainsales.view.tab.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SendDataLoader(
    private val fragment: OrderFragment,
    private var sendMessage: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // alert message
        val dialog = ProgressDialog(fragment.activity)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Start Sending...")
        dialog.show()

        // send each transaction
        withContext(Dispatchers.IO) {
            // The counter starts at 1 so progress reads "Sending data...1/3" for the first of
            // three transactions.
            var count = 1
            val total = fragment.transList.size
            for(trans in fragment.transList) {

                // alert message
                val current = count
                // This loop runs on Dispatchers.IO, so dialog changes are posted to the UI thread.
                fragment.activity!!.runOnUiThread {
                    dialog.setMessage("Sending data..."+current+"/"+total)
                }

                // If the user becomes inactive partway through, later transactions are skipped but
                // still counted in the progress.
                if(fragment.apiManager.isUserActive()) {
                    fragment.apiManager.postTransDataAPI(
                        trans,
                        0,
                        0
                    ) { _: String, log: Long, status: Boolean, resultJSON: JSONObject ->
                        if (status) {
                            // The number comes from the server response, and JSONObject.get throws
                            // if "trans_no" is absent.
                            val transNo = resultJSON.get("trans_no").toString()
                            if (transNo.isNotEmpty()) {
                                sendMessage += "$transNo - Sent successful \n"
                                // update trans data
                                fragment.updateTransactionInfo(trans, log, transNo)
                            } else {
                                sendMessage += trans.trans_no + " - Failed to send \n"
                            }
                        } else {
                            sendMessage += trans.trans_no + " - Failed to send \n"
                        }
                    }
                }

                count++
            }
        }

        // dismiss
        dialog.dismiss()

        // if current user still active
        if(fragment.apiManager.isUserActive()) {
            // reload
            fragment.reloadPaymentOrTransList()
            (fragment.activity as MainActivity).callHomeFragment(1)
            (fragment.activity as MainActivity).callSettingFragment()
            (fragment.activity as MainActivity).reloadTransCount()

            // alert message
            var alertBuilder = AlertDialog.Builder(fragment.activity!!)
            // The summary lists one line per answered transaction, and pressing Ok resets
            // sendMessage to empty.
            alertBuilder.setTitle("Send Status")
                .setMessage(sendMessage)
                .setCancelable(false)
                .setPositiveButton("Ok") { _, _ ->
                    sendMessage = ""
                }
            alertBuilder.create().show()
        } else {
            (fragment.activity as MainActivity).performUserLogout()
        }
    }
}

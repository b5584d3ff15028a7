/*
 * Uploads the current transaction through apiManager. A non-empty trans_no in the result means the
 * upload was accepted, so the local transaction and payment history are updated before a success
 * toast; any other outcome toasts the returned message.
 */
package com.galletix.rainsales.view.tab.order

import android.widget.Toast

/**
 * Sending data from phone to server
 */
internal fun CartListingActivity.postTransactionData() {
    apiManager.postTransDataAPI(trans!!, 0, 0) { message, l, isUpload, jsonResult ->
        if (isUpload) {
            val transNo = jsonResult.get("trans_no").toString()

            if (transNo.isNotEmpty()) {
                updateTransactionInfo(trans!!, l, transNo)
                updatePaymentToHistory(jsonResult, trans!!, l)
                // Toasts go through runOnUiThread so they show on the main thread whichever thread
                // runs the callback.
                runOnUiThread {
                    Toast.makeText(this, "The transaction has been sent successful", Toast.LENGTH_SHORT).show()
                }
            } else {
                runOnUiThread {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            runOnUiThread {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

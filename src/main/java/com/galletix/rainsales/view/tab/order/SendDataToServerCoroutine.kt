/*
 * Shows a progress dialog the user cannot dismiss and runs postTransactionData on the IO
 * dispatcher. When that finishes, it closes the dialog and, based on apiManager.isUserActive(),
 * either returns to the first activity or logs the user out.
 */
package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CartListingActivity.sendDataToServerCoroutine() {
    val progress = ProgressDialog(this)
    progress.setCancelable(false)
    progress.setCanceledOnTouchOutside(false)
    progress.setMessage("Sending Data...1/1")
    progress.show()
    withContext(Dispatchers.IO) {
        postTransactionData()
    }
    progress.dismiss()
    if(apiManager.isUserActive()) {
        backToFirstActivity()
    } else {
        performUserLogout()
    }
}

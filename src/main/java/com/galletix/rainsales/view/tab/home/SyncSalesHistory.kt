/*
 * Runs a two-step sales history sync from the home fragment under a progress dialog that cannot be
 * cancelled. It first refreshes the account's active status, then fetches sales history and then
 * its details, with each network call on the IO dispatcher. An inactive account dismisses the
 * dialog and logs out before any sales call is made. On completion it shows the stored sync result
 * in an alert.
 */
package com.galletix.rainsales.view.tab.home

import android.app.AlertDialog
import android.app.ProgressDialog
import com.galletix.rainsales.view.tab.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeFragment.syncSalesHistory() {
    val dialog = ProgressDialog(context).apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setMessage("Syncing Data...${1}/${2}")
        show()
    }

    var progressCount = 1
    val totalCount = 2

    withContext(Dispatchers.IO) {
        apiManager.getIsActiveFromAPI()
    }

    // Log out when the account is no longer active
    if (!apiManager.isUserActive()) {
        dialog.dismiss()
        (activity as MainActivity).performUserLogout()
        return
    }

    dialog.setMessage("Syncing Data...$progressCount/$totalCount")

    withContext(Dispatchers.IO) {
        apiManager.callAndWaitSalesHistAPI()
    }

    // Pre-increment moves the counter from 1 to 2, so the detail step shows 2/2.
    dialog.setMessage("Syncing Data...${++progressCount}/$totalCount")

    withContext(Dispatchers.IO) {
        apiManager.callAndWaitSalesHistDtlAPI()
    }

    dialog.dismiss()

    val dialogBuilder = AlertDialog.Builder(activity)
    dialogBuilder
        .setTitle("Sync Completed")
        .setMessage(apiManager.getSyncResult())
        .setCancelable(false)
        .setNegativeButton("Close") { di, _ ->
            di.cancel()
            apiManager.setSyncResult("")
        }
    val alert = dialogBuilder.create()
    alert.show()
}

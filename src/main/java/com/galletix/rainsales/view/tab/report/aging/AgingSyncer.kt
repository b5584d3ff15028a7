/*
 * Runs a two-step sync for the aging report activity: it shows a progress dialog the user cannot
 * cancel, then runs the aging step and the sync-log step in that order, each on the IO dispatcher.
 * When both finish, a dialog that also cannot be cancelled shows the activity's
 * apiManager.syncResult.
 */
package com.galletix.rainsales.view.tab.report.aging

import android.app.AlertDialog
import android.app.ProgressDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AgingSyncer(private val activity: AgingReportActivity) {

    suspend fun sync() {
        val pDialog = ProgressDialog(activity)
        pDialog.setCancelable(false)
        pDialog.setCanceledOnTouchOutside(false)
        pDialog.setTitle("Loading....")
        pDialog.setMessage("Syncing aging 1/2...")
        pDialog.show()
        // sync suspends here while each step runs off the main thread; the dialogs are used
        // outside withContext, so sync should be called from a main-thread coroutine.
        withContext<Unit>(Dispatchers.IO) {
            syncAging()
        }
        pDialog.setMessage("Syncing sync log 2/2...")
        withContext<Unit>(Dispatchers.IO) {
            syncLog()
        }
        pDialog.dismiss()
        val alertDialog = AlertDialog.Builder(activity)

        alertDialog.setTitle("Sync Completed")
        alertDialog.setMessage(activity.apiManager.syncResult)
                .setCancelable(false)
                .setNegativeButton("Close", syncCloseListener())

        val alert = alertDialog.create()
        alert.show()
    }

    private fun syncAging() = fetchAgingData(activity)

    private fun syncLog() = fetchSyncLog(activity)

    private fun syncCloseListener() = SyncCancelListener(activity)
}

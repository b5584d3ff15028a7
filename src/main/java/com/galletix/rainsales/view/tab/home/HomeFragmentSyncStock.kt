/*
 * Runs a stock sync from the home screen as a sequence of blocking steps while a non-cancellable
 * progress dialog shows "Syncing Data...n/5". Step 1 runs first, and `apiManager.isUserActive`
 * decides the rest: an inactive user gets the dialog closed and is logged out through
 * `MainActivity`. Otherwise steps 2 to 6 run in order, the dashboard adapter is refreshed, and a
 * final alert shows `apiManager.syncResult`.
 */
package com.galletix.rainsales.view.tab.home

import android.app.AlertDialog
import android.app.ProgressDialog
import com.galletix.rainsales.view.tab.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeFragment.runSyncStock() {

    // The dialog can't be dismissed by back or an outside tap, so only the code below closes it.
    val pdialog = ProgressDialog(context)
    var currentStep = 1
    val totalStep = 5
    pdialog.setCancelable(false)
    pdialog.setCanceledOnTouchOutside(false)
    pdialog.setMessage("Syncing Data...$currentStep/$totalStep")
    pdialog.show()

    // Each step runs on the IO dispatcher, and `withContext` resumes on the caller's context
    // afterwards, so the dialog and view calls between steps stay on the caller's thread.
    withContext(Dispatchers.IO) {
        syncStockStep1()
    }

    // This check reads state after step 1 has finished, so step 1 must be what sets `isUserActive`
    // for this run.
    if(!apiManager.isUserActive){

        pdialog.dismiss()
        (activity as MainActivity).performUserLogout()

    }else{

        withContext(Dispatchers.IO) {
            syncStockStep2()
        }
        // The counter moves after step 2, so "1/5" covers steps 1 and 2, then 2 through 5 follow
        // steps 2 to 5, and step 6 runs under "5/5".
        currentStep++
        pdialog.setMessage("Syncing Data...$currentStep/$totalStep")

        withContext(Dispatchers.IO) {
            syncStockStep3()
        }

        currentStep++
        pdialog.setMessage("Syncing Data...$currentStep/$totalStep")

        withContext(Dispatchers.IO) {
            syncStockStep4()
        }

        currentStep++
        pdialog.setMessage("Syncing Data...$currentStep/$totalStep")

        withContext(Dispatchers.IO) {
            syncStockStep5()
        }

        currentStep++
        pdialog.setMessage("Syncing Data...$currentStep/$totalStep")

        withContext(Dispatchers.IO) {
            syncStockStep6()
        }
        // The progress dialog is closed before the dashboard refresh and the result alert are
        // shown.
        pdialog.dismiss()
        updateDashAdapter()

        //Alert dialog for success
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle("Sync Completed")
        alertDialog.setMessage(apiManager.syncResult).setCancelable(false).setNegativeButton("Close", syncStockCloseListener())
        val alert = alertDialog.create()
        alert.show()
    }
}

/*
 * Clears the temporary and stored invoice history tables, with their detail tables, behind a
 * non-cancelable progress dialog. The deletes run on the IO dispatcher, so the calling coroutine
 * suspends there. It resumes on the main thread to dismiss the progress dialog and show a
 * completion alert. The alert has a single Ok button wired to ResetHistoryCancelListener.
 */
package com.galletix.rainsales.view.tab.setting

import android.app.AlertDialog
import android.app.ProgressDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.resetHistoryData(fragment: SettingFragment){
    val progressDialog=ProgressDialog(fragment.context).apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setMessage("Resetting data...")
        show()
    }

    // All four deletes finish before control returns, so the completion alert never appears while
    // tables are still being cleared.
    withContext(Dispatchers.IO){
        fragment.dbManager.deleteDataFromTable("temp_sales_inv_history","")
        fragment.dbManager.deleteDataFromTable("temp_sales_inv_history_dtl","")

        fragment.dbManager.deleteDataFromTable("sales_inv_history","")
        fragment.dbManager.deleteDataFromTable("sales_inv_history_dtl","")
    }

    with(progressDialog){
        dismiss()
    }

    // Because back-press and outside taps are disabled, the user must press Ok to close the alert.
    val builder= AlertDialog.Builder(fragment.activity).apply {
        setTitle("Reset Completed")
        setMessage("all the history data has been reset")
            .setCancelable(false)
            .setNegativeButton("Ok",ResetHistoryCancelListener)
    }

    with(builder){
        create().show()
    }
}

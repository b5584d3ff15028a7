/*
 * Reloads the current transaction's detail lines on the IO dispatcher behind a non-cancellable
 * progress dialog, then shows the summary fragment back on the caller's context.
 */
package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Internal method to load data from database and show Summary Dtl fragment
 */
internal suspend fun CartListingActivity.loadTransDtlThenShowSummary() {
    ProgressDialog(this).apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setMessage("Loading....")
        show()
    }.also { progress ->
        try {
            withContext(Dispatchers.IO) { reloadTransDtl() }
            callSummaryDtlFragment()
        } finally {
            // The finally block dismisses the dialog even if the reload or the fragment call
            // throws.
            progress.dismiss()
        }
    }
}

private fun CartListingActivity.reloadTransDtl() {
    transDtlList = dbManager.getAllTransDtl("", trans!!)
}

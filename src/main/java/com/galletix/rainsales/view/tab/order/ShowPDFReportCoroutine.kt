/*
 * Shows a "Loading" progress dialog the user cannot dismiss, stored in pdfProgress, then runs
 * generateHTMLStr on the IO dispatcher. This function leaves the dialog showing.
 */
package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CartListingActivity.showPDFReportCoroutine() {
    pdfProgress = ProgressDialog(this)
    pdfProgress.setCancelable(false)
    pdfProgress.setCanceledOnTouchOutside(false)
    pdfProgress.setMessage("Loading....")
    pdfProgress.show()
    withContext(Dispatchers.IO) {
        generateHTMLStr()
    }
}

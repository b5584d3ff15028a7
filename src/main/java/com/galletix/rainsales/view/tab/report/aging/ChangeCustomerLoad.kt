/*
 * Shows a loading dialog the user cannot dismiss, runs generateData with whrSql on the IO
 * dispatcher, then loads webAgingData into agingWebView and closes the dialog.
 */
package com.galletix.rainsales.view.tab.report.aging

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun changeCustomerLoad(activity: AgingReportActivity, whrSql: String) {
    val dialog = ProgressDialog(activity)
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    dialog.setMessage("Loading....")
    dialog.show()
    // withContext suspends until generateData returns, so webAgingData is read only afterwards.
    withContext(Dispatchers.IO) { activity.generateData(whrSql) }
    activity.agingWebView.loadDataWithBaseURL(null, activity.webAgingData, "text/html", "UTF-8", null)
    dialog.dismiss()
}

/*
 * Shows pdfProgress, runs generatePDFStr for transNo on the IO dispatcher, then loads the
 * resulting pdfHTMLStr into pdfWebView once generation has returned.
 */
package com.galletix.rainsales.view.tab.report.aging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showPdfReportLoad(activity: AgingReportActivity, transNo: String) {
    activity.pdfProgress.show()
    withContext(Dispatchers.IO) { activity.generatePDFStr(transNo) }
    activity.pdfWebView.loadDataWithBaseURL(null, activity.pdfHTMLStr, "text/html", "utf-8", null)
    activity.pdfWebView.loadDataWithBaseURL(null, activity.pdfHTMLStr, "text/html", "utf-8", null)
}

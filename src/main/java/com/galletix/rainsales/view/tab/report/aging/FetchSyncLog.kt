/*
 * Starts the sync log request through the activity's apiManager.
 */
package com.galletix.rainsales.view.tab.report.aging

fun fetchSyncLog(activity: AgingReportActivity) {
    activity.apiManager.getSyncLogFromAPI()
}

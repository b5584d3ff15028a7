/*
 * A dialog button listener that cancels the dialog and sets the apiManager's syncResult to an
 * empty string.
 */
package com.galletix.rainsales.view.tab.report.aging

import android.content.DialogInterface

class SyncCancelListener(private val activity: AgingReportActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
        activity.apiManager.syncResult = ""
    }
}

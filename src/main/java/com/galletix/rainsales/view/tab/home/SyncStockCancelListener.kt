/*
 * Close-button handler that cancels the dialog and then clears the fragment's stored sync result.
 */
package com.galletix.rainsales.view.tab.home

import android.content.DialogInterface

internal class SyncStockCancelListener(
    private val fragment: HomeFragment
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
        fragment.apiManager.setSyncResult("")
    }
}

/*
 * On a dialog button click, cancels the dialog, then passes an empty string to setSyncResult on
 * the outer fragment's apiManager.
 */
package com.galletix.rainsales.view.tab.home

import android.content.DialogInterface

internal class CancelSyncDialogListener(private val outer: SyncAllDataFromCloud) : DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        id: Int
    ) {
        dialog.cancel()
        outer.fragment.apiManager.setSyncResult("")
    }
}

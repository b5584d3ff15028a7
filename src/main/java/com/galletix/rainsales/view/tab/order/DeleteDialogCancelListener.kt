/*
 * Shared stateless button listener whose only action is to cancel the dialog that was clicked.
 */
package com.galletix.rainsales.view.tab.order

import android.content.DialogInterface

object DeleteDialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

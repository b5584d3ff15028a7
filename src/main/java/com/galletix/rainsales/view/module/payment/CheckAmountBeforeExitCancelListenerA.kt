/*
 * Dialog button handler that cancels its dialog and ignores the button index.
 */
package com.galletix.rainsales.view.module.payment

import android.content.DialogInterface

object CheckAmountBeforeExitCancelListenerA : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

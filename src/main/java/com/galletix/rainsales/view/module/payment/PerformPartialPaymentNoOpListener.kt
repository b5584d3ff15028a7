/*
 * Dialog button handler with an empty body that ignores the dialog and the button index.
 */
package com.galletix.rainsales.view.module.payment

import android.content.DialogInterface

object PerformPartialPaymentNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}

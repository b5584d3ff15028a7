package com.galletix.rainsales.view.tab.order

import android.content.DialogInterface

/**
 * Listener that cancels the cancel-payment dialog
 */
internal object CancelPaymentListener : DialogInterface.OnClickListener {
    /**
     * Cancels the dialog whichever button fired it; the index is ignored.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}

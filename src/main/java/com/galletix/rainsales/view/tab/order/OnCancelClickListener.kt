/*
 * Dialog button listener that cancels its dialog, whatever button index is passed.
 */
package com.galletix.rainsales.view.tab.order

import android.content.DialogInterface

internal object OnCancelClickListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di!!.cancel()
    }
}

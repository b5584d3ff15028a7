/*
 * Dialog click listener that cancels the clicked dialog and ignores the button index.
 */
package com.galletix.rainsales.view.tab.order

import android.content.DialogInterface

internal object OnCancelClickListenerAlt: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di!!.cancel()
    }
}

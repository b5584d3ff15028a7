/*
 * Dialog button listener that cancels the dialog its button was clicked in.
 */
package com.galletix.rainsales.view.tab.order

import android.content.DialogInterface

object BackPressedCancelListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di!!.cancel()
    }
}

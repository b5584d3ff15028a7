/*
 * A single shared dialog button listener that cancels the clicked dialog and ignores a null one.
 */
package com.galletix.rainsales.view.tab.report.aging

import android.content.DialogInterface

object OptionsCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }
}

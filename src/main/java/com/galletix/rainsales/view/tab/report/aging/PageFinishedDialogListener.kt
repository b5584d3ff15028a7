/*
 * A shared dialog button listener whose click handler does nothing.
 */
package com.galletix.rainsales.view.tab.report.aging

import android.content.DialogInterface

object PageFinishedDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { }
}

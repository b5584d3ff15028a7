/*
 * Closes whichever dialog this shared singleton is attached to by cancelling it on click.
 */
package com.galletix.rainsales.view.tab.setting

import android.content.DialogInterface

object DownloadCatalogCancelListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

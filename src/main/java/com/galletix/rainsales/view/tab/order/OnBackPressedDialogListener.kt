package com.galletix.rainsales.view.tab.order

import android.content.DialogInterface

/*
   Nothing to do.
   Listener for the back press dialog
*/
internal object OnBackPressedDialogListener : DialogInterface.OnClickListener {
    /**
     * Deliberately empty: a click changes no state, whatever the index.
     */
    override fun onClick(di: DialogInterface, i: Int) {
    }
}

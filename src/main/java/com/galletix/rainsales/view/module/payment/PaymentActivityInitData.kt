/*
 * Loads the knock-off list on the IO dispatcher while a progress dialog that cannot be cancelled
 * covers the screen.
 */
package com.galletix.rainsales.view.module.payment

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PaymentActivity.initData() {
    // Show Loading Page
    val loadingDialog = ProgressDialog(this).apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setMessage("Loading....")
        show()
    }

    withContext(Dispatchers.IO) {
        loadKnockList()
    }

    // Runs once loading has finished, on the calling coroutine's dispatcher rather than IO.
    reloadDataInRecView()

    loadingDialog.dismiss()
}

package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class PayListLoader(private val fragment: OrderFragment) {
    suspend fun load() {
        // alert message
        val dialog = ProgressDialog(fragment.activity)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading....")
        dialog.show()

        // delay
        delay(300)
        // Runs on the IO dispatcher; the adapter reload below waits until it returns and then runs
        // back on the caller's context.
        withContext(Dispatchers.IO) { loadPayList(this@PayListLoader) }

        // reload adapter (view data)
        fragment.reloadOrderListAdapter()

        // dismiss
        dialog.dismiss()
    }
}

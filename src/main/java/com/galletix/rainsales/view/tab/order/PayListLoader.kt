/*
 * Reloads OrderFragment's payment list as a coroutine body. It shows a progress dialog that can't
 * be dismissed, waits 300 ms, and runs the query on the IO dispatcher. It then refreshes the
 * adapter and closes the dialog.
 */
package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class PayListLoader(private val fragment: OrderFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // alert message
        val dialog = ProgressDialog(fragment.activity)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading....")
        dialog.show()

        // delay
        delay(300)
        // Only the query leaves the caller's context; the dialog and adapter calls around it touch
        // views, so the caller must run on the main thread.
        withContext(Dispatchers.IO) { invokeSuspend() }

        // reload adapter (view data)
        fragment.reloadOrderListAdapter()

        // dismiss
        dialog.dismiss()
    }

    // Loads every payment except those of trans type 4
    fun invokeSuspend() {
        fragment.payList = fragment.dbManager.getAllPayment("", "AND trans_type <> 4","ORDER BY ID ASC")
    }
}

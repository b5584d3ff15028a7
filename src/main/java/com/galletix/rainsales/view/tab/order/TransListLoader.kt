/*
 * Loads the local transactions matching a given where clause, ordered by ID ascending, into the
 * fragment under a non-cancelable progress dialog, then rebinds the order list adapter.
 */
package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class TransListLoader(private val fragment: OrderFragment, private val whrSql: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // alert message
        val dialog = ProgressDialog(fragment.activity)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading....")
        dialog.show()

        // delay
        delay(150)
        // The query runs on Dispatchers.IO, and the adapter reload only starts after it returns.
        withContext(Dispatchers.IO) { fragment.transList = fragment.dbManager.getAllTrans("", whrSql, " ORDER BY ID ASC") }

        // reload adapter (view data)
        fragment.reloadOrderListAdapter()

        // dismiss
        dialog.dismiss()
    }
}

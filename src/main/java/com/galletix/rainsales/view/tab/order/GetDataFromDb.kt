/*
 * Coroutine body that shows a non-cancelable progress dialog and loads stock and settings on the
 * IO dispatcher. In edit mode it also loads transaction details there. It then updates the cart
 * badge, hands the data to the adapter and dismisses the dialog.
 */
package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class GetDataFromDbBlock(private val act: AddToCartActivity) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(scope: CoroutineScope) {
    val pd = ProgressDialog(act)
    pd.setCancelable(false)
    pd.setCanceledOnTouchOutside(false)
    pd.setMessage("Loading....")
    pd.show()
    delay(200)

    // The loads run one after another, so transaction details are read only after the stock data
    // is in place.
    withContext(Dispatchers.IO) {
        loadStockData(act)
    }

    if (act.isEditMode) {
        //edit mode on, generate transDtl list
        withContext(Dispatchers.IO) {
            loadTransDtl(act)
        }
    }

    //take the first company info, if any
    for (c in act.compInfoList) {
        act.compInfo = c
        break
    }

    act.runOnUiThread {
        act.updateCartBadge()
    }
    act.passDataToAdapter()
    pd.dismiss()
}
}

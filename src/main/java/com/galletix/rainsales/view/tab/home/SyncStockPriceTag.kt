/*
 * Calls apiManager.getStkPriceTagFromAPI on the caller's coroutine context, with no progress
 * dialog.
 */
package com.galletix.rainsales.view.tab.home

suspend fun HomeFragment.syncStockPriceTag() {
    apiManager.getStkPriceTagFromAPI()
}

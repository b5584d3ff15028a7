/*
 * Calls apiManager.getStkImgFromAPI on the caller's coroutine context, with no progress dialog.
 */
package com.galletix.rainsales.view.tab.home

suspend fun HomeFragment.syncStockImg() {
    apiManager.getStkImgFromAPI()
}

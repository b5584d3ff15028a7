/*
 * Calls apiManager.getStkMISCOnlyFromAPI on the caller's coroutine context, with no progress
 * dialog.
 */
package com.galletix.rainsales.view.tab.home

suspend fun HomeFragment.syncStockMiscOnly() {
    apiManager.getStkMISCOnlyFromAPI()
}

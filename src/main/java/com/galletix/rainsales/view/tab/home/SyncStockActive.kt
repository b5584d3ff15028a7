/*
 * Refreshes the active status via apiManager, on the caller's dispatcher, with no dialog.
 */
package com.galletix.rainsales.view.tab.home

suspend fun HomeFragment.syncStockActive() {
    apiManager.getIsActiveFromAPI()
}

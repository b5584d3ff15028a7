/*
 * Suspends the caller while the sales history API call runs on the IO dispatcher, then returns its
 * result.
 */
package com.galletix.rainsales.view.tab.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.callAndWaitSalesHistApi() =
    coroutineScope {
        withContext(Dispatchers.IO) {
            apiManager.callAndWaitSalesHistAPI()
        }
    }

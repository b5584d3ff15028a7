/*
 * Fetches the active status from the API manager on the IO dispatcher and returns it to the
 * suspended caller.
 */
package com.galletix.rainsales.view.tab.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.checkActiveFromApi() =
    coroutineScope {
        withContext(Dispatchers.IO) {
            apiManager.getIsActiveFromAPI()
        }
    }

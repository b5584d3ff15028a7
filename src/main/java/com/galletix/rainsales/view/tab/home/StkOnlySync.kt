/*
 * Suspend function object that ignores its scope argument and calls getStkOnlyFromAPI on the outer
 * fragment's apiManager.
 */
package com.galletix.rainsales.view.tab.home

import kotlinx.coroutines.CoroutineScope

internal class StkOnlySync(private val outer: SyncAllDataFromCloud) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        outer.fragment.apiManager.getStkOnlyFromAPI()
    }
}

/*
 * Suspend function object that ignores its scope argument and calls getStkImgFromAPI on the outer
 * fragment's apiManager.
 */
package com.galletix.rainsales.view.tab.home

import kotlinx.coroutines.CoroutineScope

internal class StkImgSync(private val outer: SyncAllDataFromCloud) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        outer.fragment.apiManager.getStkImgFromAPI()
    }
}

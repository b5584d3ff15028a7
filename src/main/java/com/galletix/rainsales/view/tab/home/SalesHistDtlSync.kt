/*
 * Suspend function object that ignores its scope argument and calls callAndWaitSalesHistDtlAPI on
 * the outer fragment's apiManager, nothing else.
 */
package com.galletix.rainsales.view.tab.home

import kotlinx.coroutines.CoroutineScope

internal class SalesHistDtlSync(private val outer: SyncAllDataFromCloud) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        outer.fragment.apiManager.callAndWaitSalesHistDtlAPI()
    }
}

package com.galletix.rainsales.view.tab.order

internal class PayListLoader(private val fragment: OrderFragment) {
    // Loads every payment except those of trans type 4
    fun invokeSuspend() {
        // Replaces payList outright, with rows in ascending ID order.
        fragment.payList = fragment.dbManager.getAllPayment("", "AND trans_type <> 4","ORDER BY ID ASC")
    }
}

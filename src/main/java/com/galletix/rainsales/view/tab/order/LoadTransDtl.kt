/*
 * Reads the detail rows of act.trans into transDtlList; trans must be non-null.
 */
package com.galletix.rainsales.view.tab.order

fun loadTransDtl(act: AddToCartActivity) {
    act.transDtlList = act.dbManager.getAllTransDtl("", act.trans!!)
}

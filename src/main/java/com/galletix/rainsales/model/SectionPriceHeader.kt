/*
 * Header entry for the price list: isHeader is fixed true, and setHeader sets only name, leaving
 * price, type and salesInvDtl untouched.
 */
package com.galletix.rainsales.model

import com.galletix.rainsales.view.tab.order.priceinfo.PriceInfoActivity

class SectionPriceHeader : PriceInfoActivity.ListOfItem {
    override var price = 0.0
    override var type = 0
    override var name: String = ""
    override val isHeader: Boolean = true
    override var salesInvDtl: SalesInvHistDtl? = null

    fun setHeader(header: String) {
        this.name = header
    }

}

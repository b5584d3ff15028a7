/*
 * Non-header price list entry used in one of two modes, chosen by type.
 */
package com.galletix.rainsales.model

import com.galletix.rainsales.view.tab.order.priceinfo.PriceInfoActivity

class SectionPriceChild : PriceInfoActivity.ListOfItem {
    override var price = 0.0
    override var type = 0
    override var name: String = ""
    override val isHeader: Boolean = false
    override var salesInvDtl: SalesInvHistDtl? = null

    /**
     * Sets type 0 with a name and price; salesInvDtl is left as it was.
     */
    fun setChild(child: String, price: Double) {
        this.type = 0
        this.name = child
        this.price = price
    }

    /**
     * Sets type 1 and attaches the detail line, keeping any earlier name and price.
     */
    fun setInvDtl(dtl: SalesInvHistDtl) {
        this.type = 1
        this.salesInvDtl = dtl
    }

}

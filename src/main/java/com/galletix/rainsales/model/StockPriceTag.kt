/*
 * Mutable price-tag record tying a stock_code and cust_code to a price, with its validity bounds
 * held as text.
 */
package com.galletix.rainsales.model

class StockPriceTag {
    /**
     * A Long, unlike the Int ids of the other records.
     */
    var id: Long = 0
    var company_id: Int = 0
    var stock_code: String = ""
    var cust_code: String = ""
    var seq: Int = 0
    var price_tag: String = ""
    var uom: String = ""
    var quantity: Double = 0.0
    var ref_price: Double = 0.0
    var discount: String = ""
    var valid_from: String = ""
    var valid_to: String = ""

    var sync_count: Int = 0
    var created_type: String = ""
}

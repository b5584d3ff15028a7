/*
 * Holds one line of a transaction as mutable fields: stock, quantity, pricing, discount, tax and
 * free-text remarks. Every field starts at zero or an empty string, so a new instance has no
 * nulls.
 */
package com.galletix.rainsales.model

import java.io.Serializable

/**
 * It implements Serializable, so a whole line can be passed or stored by Java serialization; any
 * new field type must also be serializable.
 */
class TransDtl : Serializable {
    var id: Long = 0
    /**
     * This holds the id of the parent transaction that this line belongs to.
     */
    var trans_id: Long = 0
    var seq: Int = 0
    var type: Int = 0
    var stock_id: Int = 0
    var stock_code: String = ""
    var description: String = ""
    var description2: String = ""
    var description3: String = ""
    var uom: String = ""
    var quantity: Double = 0.0
    var rate: Double = 0.0
    var sub_total: Double = 0.0
    /**
     * This flag is an Int, not a Boolean.
     */
    var is_tax_inclusive: Int = 0
    var disc_pattern: String = ""
    var disc_amt: Double = 0.0
    var disc_total_amt: Double = 0.0
    var tax_amt: Double = 0.0
    var tax_inc_amt: Double = 0.0
    var tax_code: String = ""
    /**
     * This is text, while the tax amounts are Double values.
     */
    var tax_rate: String = ""
    var project: String = ""
    var location: String = ""
    var delivery_date: String = ""
    var barcode: String = ""
    var stock_group: String = ""
    var stock_category: String = ""
    var img_path: String = ""
    var unit_price: Double = 0.0
    var remark_dtl1: String = ""
    var remark_dtl2: String = ""
    var remark_dtl3: String = ""
    var remark_dtl4: String = ""
    var remark_dtl5: String = ""
    var remark_dtl6: String = ""
    var remark_dtl7: String = ""
    var remark_dtl8: String = ""
    var remark_dtl9: String = ""
    var remark_dtl10: String = ""
    var printable: Int = 0
}

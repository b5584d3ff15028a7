/*
 * Holds one detail line of a sales record as a flat mutable bean. Every field starts at zero or an
 * empty string, so a fresh instance carries no nulls, and the class is open so subclasses can
 * extend it.
 */
package com.galletix.rainsales.model

open class SalesInvHistDtl {
    var id: Long = 0
    var trans_id: Long = 0
    var stock_id = 0
    var seq = 0
    var stock_code: String = ""
    var description: String = ""
    var description2: String = ""
    var description3: String = ""
    var uom: String = ""
    var quantity = 0.0
    var unit_price = 0.0
    var rate = 0.0
    var disc_pattern: String = ""
    var sub_total = 0.0
    var tax_code: String = ""
    /**
     * Unlike the Double amounts around it, tax_rate is a String and needs parsing before
     * arithmetic.
     */
    var tax_rate: String = ""
    var tax_amt = 0.0
    var tax_inc_amt = 0.0
    var disc_total_amt = 0.0
    var ref_cost = 0.0
    var project: String = ""
    var location: String = ""
    var delivery_date: String = ""
    /**
     * Int flag, defaulting to 0, as is printable.
     */
    var is_tax_inclusive = 0
    var barcode: String = ""
    var printable = 0
    var img_path: String = ""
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
    var trans_no: String = ""
    var type = 0
    var company_id = 0
    var sync_count = 0
    var created_at: String = ""
}

/*
 * Mutable line-item row for a report, holding item details, quantity, price and discount amounts
 * as plain fields.
 */
package com.galletix.rainsales.model

class PDFReportDtl {
    var number = 0
    var item_code = ""
    var item_desc = ""
    var item_batch = ""
    var item_remark1 = ""
    var item_desc2 = ""
    var qty = 0.0
    var price = 0.0
    var uom = ""
    var disc_pattern = ""
    var tax_code = ""
    var sub_total = 0.0
    var disc_amt = 0.0
    var disc_total_amt = 0.0

}

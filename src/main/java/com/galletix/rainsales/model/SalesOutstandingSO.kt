/*
 * Carries one row of outstanding order data, combining customer, stock and quantity fields in a
 * flat mutable bean whose fields default to empty strings and zeros.
 */
package com.galletix.rainsales.model

class SalesOutstandingSO {
    var cust_code: String = ""
    var cust_name: String = ""
    var cust_name2: String = ""
    var trans_no: String = ""
    var created_at: String = ""
    var agent: String = ""
    var term: String = ""
    var stock_id = 0
    var stock_code: String = ""
    var description: String = ""
    var description2: String = ""
    var description3: String = ""
    var uom: String = ""
    var unit_price = 0.0
    /**
     * The three quantities are stored separately; nothing here derives one from the others.
     */
    var order_qty = 0.0
    var transfer_qty = 0.0
    var outstanding_qty = 0.0
    var total_amt = 0.0
    var outstanding_amount = 0.0
    var company_id = 0
    var sync_count = 0
}

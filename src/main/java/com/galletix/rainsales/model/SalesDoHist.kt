/*
 * Holds one record as mutable properties that each start at zero, 0.0 or an empty string, so a new
 * instance has no null fields and callers fill it by assigning properties one by one. It has no
 * constructor parameters, methods or checks, so any value can be written to any field.
 */
package com.galletix.rainsales.model

class SalesDoHist {

    var id: Long = 0
    var company_id: Int = 0
    var company_name: String = ""
    var trans_id: Long = 0
    var trans_type: Int = 0
    var trans_no: String = ""
    var trans_status: String = ""
    /**
     * The is_ fields are plain Int defaulting to 0, and nothing here limits them to 0 or 1.
     */
    var is_confirm: Int = 0
    var is_cancelled: Int = 0
    var trans_item_count: Int = 0
    var print_count: Int = 0
    var user_type: Int = 0
    var is_tax_inclusive: Int = 0
    /**
     * No link between tax_amt, bef_tax_amt and total_amt is enforced, so callers must keep them
     * consistent.
     */
    var tax_amt: Double = 0.0
    var bef_tax_amt: Double = 0.0
    var total_amt: Double = 0.0
    var is_five_cent: Int = 0
    var is_one_cent: Int = 0
    var five_cent_adj: Double = 0.0
    var one_cent_adj: Double = 0.0
    var overdue_ctrl: Int = 0
    var credit_limit_ctrl: Int = 0
    var cust_code: String = ""
    var cust_name: String = ""
    var cust_name2: String = ""
    var cust_tax_code: String = ""
    /**
     * This and currency_rate are Strings, unlike the Double amounts, so any arithmetic needs a
     * parse first.
     */
    var cust_tax_rate: String = ""
    var cust_price_tag: String = ""
    var currency_code: String = ""
    var currency_rate: String = ""
    var area: String = ""
    var country: String = ""
    var agent: String = ""
    var term: String = ""
    var created_by: String = ""
    var updated_by: String = ""
    /**
     * Its type is inferred as Int from the literal 0.
     */
    var sync_count = 0

    var app_version: String = ""
    var project: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var address1: String = ""
    var address2: String = ""
    var address3: String = ""
    var address4: String = ""
    var phone: String = ""
    var fax: String = ""
    var email: String = ""
    var attention: String = ""

    var branch_type: String = ""
    var branch_name: String = ""
    var d_address1: String = ""
    var d_address2: String = ""
    var d_address3: String = ""
    var d_address4: String = ""
    var d_phone: String = ""
    var d_fax: String = ""
    var d_email: String = ""
    var d_attention: String = ""

    /**
     * Timestamps are plain Strings with no format enforced.
     */
    var created_at: String = ""
    var updated_at: String = ""
    var sent_at: String = ""

    var remark1: String = ""
    var remark2: String = ""
    var remark3: String = ""
    var remark4: String = ""
    var remark5: String = ""


}

/*
 * A plain mutable holder for one transaction record, covering customer, currency, amounts,
 * delivery contact, remarks, status flags and audit fields. It has no methods or validation, so
 * every property starts at 0, 0.0 or an empty string until a caller assigns it.
 */
package com.galletix.rainsales.model

class SalesInvHist {
    var id: Long = 0
    var trans_id: Long = 0
    var company_id = 0
    var company_name = ""
    var cust_code = ""
    var cust_name = ""
    var cust_name2 = ""
    var cust_tax_code = ""
    /**
     * The tax rate and, below, the currency rate are kept as strings, so callers must parse them
     * before doing arithmetic.
     */
    var cust_tax_rate = ""
    var cust_price_tag = ""
    var currency_code = ""
    var currency_rate = ""
    var trans_item_count = 0
    var bef_tax_amt = 0.0
    var tax_amt = 0.0
    var total_amt = 0.0
    var one_cent_adj = 0.0
    /**
     * The flags here and below are Int rather than Boolean, and all of them default to 0.
     */
    var is_one_cent = 0
    var five_cent_adj = 0.0
    var is_five_cent = 0
    var is_tax_inclusive = 0
    var credit_limit_ctrl = 0
    var overdue_ctrl = 0
    var area = ""
    var country = ""
    var agent = ""
    var term = ""
    var trans_no = ""
    var trans_type = 0
    var branch_type = ""
    var branch_name = ""
    var trans_status = ""

    /**
     * These d_-prefixed contact fields are kept apart from the unprefixed address and contact
     * group near the end of the class.
     */
    var d_address1 = ""
    var d_address2 = ""
    var d_address3 = ""
    var d_address4 = ""
    var d_phone = ""
    var d_fax = ""
    var d_email = ""
    var d_attention = ""

    var remark1 = ""
    var remark2 = ""
    var remark3 = ""
    var remark4 = ""
    var remark5 = ""

    var is_confirm = 0
    var is_cancelled = 0
    var user_type = 0
    var sync_count = 0
    var print_count = 0

    var app_version = ""
    /**
     * Timestamps are plain strings that default to empty, so no date format is enforced here.
     */
    var created_at = ""
    var created_by = ""
    var updated_at = ""
    var updated_by = ""
    var sent_at = ""

    var project = ""
    var latitude = ""
    var longitude = ""
    var address1 = ""
    var address2 = ""
    var address3 = ""
    var address4 = ""
    var phone = ""
    var fax = ""
    var email = ""
    var attention = ""

}

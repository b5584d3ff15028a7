/*
 * Mutable header data for one transaction report, holding company address, two customer
 * name-and-address blocks, a remark and totals, with zero or empty defaults.
 */
package com.galletix.rainsales.model

class PDFReport {
    var company_name = ""
    var comp_address1 = ""
    var comp_address2 = ""
    var comp_address3 = ""
    var comp_address4 = ""
    var trans_type = ""
    var trans_no = ""
    var trans_date = ""
    var currency = ""
    var term = ""
    var agent = ""
    var s_cust_name = ""
    var s_cust_address1 = ""
    var s_cust_address2 = ""
    var s_cust_address3 = ""
    var s_cust_address4 = ""
    var b_cust_name = ""
    var b_cust_address1 = ""
    var b_cust_address2 = ""
    var b_cust_address3 = ""
    var b_cust_address4 = ""
    var remark1 = ""
    var gross = 0.0
    /**
     * discount and total_amount hold text, unlike the numeric gross and rounding.
     */
    var discount = ""
    var rounding = 0.0
    var total_amount = ""
}

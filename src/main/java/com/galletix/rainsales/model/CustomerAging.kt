/*
 * Mutable record of one customer's amounts per month bucket, pdc and total, with each field
 * starting at zero or empty.
 */
package com.galletix.rainsales.model

class CustomerAging {
    var company_id = 0
    var trans_type = 0
    var five_month = 0.0
    var four_month = 0.0
    var three_month = 0.0
    var two_month = 0.0
    var one_month = 0.0
    var pdc = 0.0
    /**
     * Stored as given, since nothing here sums the month buckets.
     */
    var total_amt = 0.0
    var sync_count = 0
    var trans_no = ""
    var cust_code = ""
    var created_at = ""
    var six_month = 0.0
    var cust_name = ""
    var agent = ""
    var term = ""
}

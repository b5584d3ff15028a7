/*
 * Mutable, Serializable record of one payment transaction and its customer, method, cheque,
 * currency, amount, status, location and audit data, so a whole instance can be passed through
 * Java serialization.
 */
package com.galletix.rainsales.model

import java.io.Serializable

class Payment : Serializable {
    var id: Long = 0
    var company_id = 0
    var company_name = ""
    var trans_status_id = 0
    var doc_trans_no = ""
    var doc_trans_id: Long = 0
    var trans_no = ""
    var cust_code = ""
    var cust_name = ""
    var description = ""
    var area = ""
    var agent = ""
    var payment_method = ""
    var cheque_number = ""
    var cheque_date = ""
    var journal = ""
    var currency_code = ""
    var total_amt = 0.0
    var print_count = 0
    var remark1 = ""
    var remark2 = ""
    var project = ""
    var location = ""
    /**
     * Confirm, cancel and delete states are Int flags that start at 0, not Booleans.
     */
    var is_confirm = 0
    var is_cancelled = 0
    var is_deleted = 0
    /**
     * Unlike the Double amounts, the rate is text that starts empty, so it must be parsed before
     * arithmetic.
     */
    var currency_rate: String = ""
    var unapplied_amt = 0.0
    var trans_type = 0
    var coordinate_y = 0.0
    var coordinate_x = 0.0
    var latitude: String = ""
    var longitude: String = ""
    var checkin_address: String = ""
    var created_at: String = ""
    var created_by: String = ""
    var updated_at: String = ""
    var updated_by: String = ""
    var sent_at: String = ""
    var deleted_at: String = ""
    var app_version: String = ""
    var type: String = ""
}

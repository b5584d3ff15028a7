/*
 * Serializable payment line keyed by id and trans_id, carrying a ko_ transaction's number, date,
 * total, outstanding and pay amounts, plus a selected flag.
 */
package com.galletix.rainsales.model

import java.io.Serializable

class PaymentDtl : Serializable {
    var id: Long = 0
    var trans_id: Long = 0
    var ko_trans_id: Long = 0
    var ko_trans_type = 0
    var ko_trans_no = ""
    var ko_created_at = ""
    var ko_total_amt = 0.0
    var ko_outstanding_amt = 0.0
    var ko_pay_amt = 0.0
    var selected = false
    var doc_term = ""
    var doc_trans_date = ""
}

/*
 * Per-company payment method record; is_active is held as text.
 */
package com.galletix.rainsales.model

class PaymentMethod {
    var id: Long = 0
    var company_id = 0
    var payment_method = ""
    var bank_account = ""
    var journal_type = ""
    var is_active = ""
}

/*
 * Plain holder for a transaction type, its counts and its next number.
 */
package com.galletix.rainsales.model

class TransType {
    var id = 0
    var trans_type = ""
    var trans_count = 0
    var pay_count = 0
    /**
     * This is text here, while TransNumber keeps next_number as an Int.
     */
    var next_number: String =""
}

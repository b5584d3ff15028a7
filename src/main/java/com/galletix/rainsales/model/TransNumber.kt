/*
 * Builds a transaction number from a prefix and a zero-padded running counter.
 */
package com.galletix.rainsales.model

import java.text.DecimalFormat

class TransNumber{
    var id = 0
    var pivot_id = 0
    var trans_type_id = 0
    var trans_type = ""
    var digit = 0
    var prefix = ""
    var next_number = 0
    var trans_number = ""

    /**
     * This reads only the argument, not this instance, so it pads to digit places. For example,
     * prefix "INV", digit 5 and next_number 42 give "INV00042", and longer numbers are not cut.
     */
    fun generateNumber(transNo : TransNumber) :String{
        val digit = CharArray(transNo.digit)
        java.util.Arrays.fill(digit, '0')
        val sdigit = String(digit)
        val sn = DecimalFormat(sdigit).format(transNo.next_number)
        return transNo.prefix + sn
    }
}

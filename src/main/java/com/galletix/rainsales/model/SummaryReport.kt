/*
 * Element type of the lists that the summary report calls hand to their callbacks.
 */
package com.galletix.rainsales.model

class SummaryReport {
    var agent: String = ""
    var company_id: Int = 0
    var total: String = ""
    var trans_type: Int = 0
}

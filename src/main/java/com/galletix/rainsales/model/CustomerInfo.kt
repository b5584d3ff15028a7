/*
 * Mutable record of one customer branch's addresses, contacts and audit fields, with each field
 * defaulting to zero or an empty string.
 */
package com.galletix.rainsales.model

class CustomerInfo {
    var company_id = 0
    var id = 0
    var cust_code = ""
    var seq = 0
    var branch_type = ""
    var branch_name = ""
    var address1 = ""
    var address2 = ""
    var address3 = ""
    var address4 = ""
    var attention = ""
    var phone1 = ""
    var phone2 = ""
    var fax1 = ""
    var fax2 = ""
    var email = ""
    var created_at = ""
    var created_by = ""
    var updated_at = ""
    var updated_by = ""
    /**
     * Defaults to an empty string, not null, when never assigned.
     */
    var deleted_at = ""
    var deleted_by = ""
    var sync_count = 0
}

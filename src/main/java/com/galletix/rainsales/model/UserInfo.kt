/*
 * Holds a code, an active flag, a location and audit fields.
 */
package com.galletix.rainsales.model

class UserInfo {

    var id = 0
    var pivot_id = 0
    var code = ""
    var active = 0
    var location = ""
    var modify_by = ""
    /**
     * The timestamps are kept as plain strings, not parsed dates.
     */
    var created_at = ""
    var updated_at = ""
}

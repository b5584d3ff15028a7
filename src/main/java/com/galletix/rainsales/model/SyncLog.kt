/*
 * One sync_log row, parsed by Gson from the sync-log reply.
 */
package com.galletix.rainsales.model

class SyncLog {
    var id: Int = 0
    var company_id: Int = 0
    var module_id: Int = 0
    var sub_module_id: Int = 0
    var created_at: String = ""
    var finished_at: String = ""
    var status: String = ""
}

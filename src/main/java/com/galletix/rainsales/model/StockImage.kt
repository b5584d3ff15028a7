/*
 * Mutable record pairing a stock_code and uom with an img_path; unlike its siblings, it has no
 * sync_count.
 */
package com.galletix.rainsales.model

class StockImage {
    var id: Int = 0
    var company_id: Int = 0
    var stock_code: String = ""
    var uom: String = ""
    var img_path: String = ""
    var seq: Int = 0

    var created_at: String = ""
    var updated_at: String = ""
    var deleted_at: String = ""
}

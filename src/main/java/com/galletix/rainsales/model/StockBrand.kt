/*
 * Mutable brand record whose properties mirror the category and group records; unlike Stock, it is
 * not Serializable.
 */
package com.galletix.rainsales.model

class StockBrand {
    var id: Int = 0
    var company_id: Int = 0
    var stock_brand: String = ""
    var description: String = ""
    var desc2: String = ""
    var created_type: String = ""
    var sales_code: String = ""
    var cash_sales_code: String = ""
    var sales_return_code: String = ""
    var img_file_name: String = ""
    var sync_count: Int = 0
}

/*
 * Mutable group record; stock_group takes the place of stock_brand or stock_category in the
 * otherwise identical sibling records.
 */
package com.galletix.rainsales.model

class StockGroup {
    var id: Int = 0
    var company_id: Int = 0
    var stock_group: String = ""
    var description: String = ""
    var desc2: String = ""
    var created_type: String = ""
    var sales_code: String = ""
    var cash_sales_code: String = ""
    var sales_return_code: String = ""
    var img_file_name: String = ""
    var sync_count: Int = 0
}

/*
 * One stock_uom row. Gson fills it from the stock/uom reply by matching JSON keys to these
 * property names. The list then goes to insertIntoStockUOM once the table has been emptied.
 */
package com.galletix.rainsales.model

class StockUOM {
    var id: Int = 0
    var company_id: Int = 0
    var stock_code: String = ""
    var uom: String = ""
    var rate: Double = 0.0
    var shelf: String = ""
    var bal_qty: Double = 0.0
    var barcode: String = ""
    var ref_price: Double = 0.0
    var min_sale_price: Double = 0.0
    var max_sale_price: Double = 0.0
    var ref_cost: Double = 0.0
    var min_cost: Double = 0.0
    var max_cost: Double = 0.0
    var min_qty: Double = 0.0
    var max_qty: Double = 0.0
    var udf1: String = ""
    var udf2: String = ""
    var udf3: String = ""
    /**
     * is_base and is_sales_uom are Int, so Gson expects numbers here; a JSON true or false would
     * fail the parse.
     */
    var is_base: Int = 0
    var is_sales_uom: Int = 0
    var created_type: String = ""
    var created_at: String = ""
    var created_by: String = ""
    var updated_at: String = ""
    var updated_by: String = ""
    var deleted_at: String = ""
    var deleted_by: String = ""
    var sync_count: Int = 0
}

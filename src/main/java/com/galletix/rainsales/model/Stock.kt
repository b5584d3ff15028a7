/*
 * Holds one stock item as mutable properties, each starting at zero or empty text so none is null.
 * It is Serializable but declares no serialVersionUID, so the JVM computes one from the class
 * shape, and adding or removing properties changes it.
 */
package com.galletix.rainsales.model

import java.io.Serializable

class Stock : Serializable {
    var id: Int = 0
    var company_id: Int = 0
    var stock_code: String = ""
    var description: String = ""
    var description2: String = ""
    var description3: String = ""
    var ref_price: Double = 0.0
    var ref_cost: Double = 0.0
    var min_sales_price: Double = 0.0
    var max_sales_price: Double = 0.0
    var bal_qty: Double = 0.0
    var tax_code: String = ""
    /**
     * Kept as text, unlike the Double price fields, so any arithmetic on it needs a parse first.
     */
    var tax_rate: String = ""
    var tax_type: String = ""
    var stock_group: String = ""
    var stock_category: String = ""
    var stock_brand: String = ""
    var stock_type: String = ""
    var back_order_control: String = ""
    var udf1: String = ""
    var udf2: String = ""
    var udf3: String = ""
    var remark1: String = ""
    var remark2: String = ""
    var remark3: String = ""
    var remark4: String = ""
    var remark5: String = ""
    var created_type: String = ""
    var created_at: String = ""
    var created_by: String = ""
    var updated_at: String = ""
    var updated_by: String = ""
    var deleted_at: String = ""
    var deleted_by: String = ""
    var uom: String = ""
    var barcode: String = ""
    var img_path: String = ""
    var rate: Double = 0.0
    var is_active: Int = 0
    var sync_count: Int = 0
}

/*
 * Room entity holding one company's contact, tax and display-precision settings. It is
 * Serializable, so it can travel in Intent extras or a Bundle.
 */
package com.galletix.rainsales.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "company_info")
class CompanyInfo: Serializable{
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    var id: Int = 0

    @ColumnInfo(name = "company_name")
    var company_name: String = ""

    @ColumnInfo(name = "company_id")
    var company_id: Int = 0

    @ColumnInfo(name = "email")
    var email: String = ""

    @ColumnInfo(name = "reg_no")
    var reg_no: String = ""

    @ColumnInfo(name = "address_1")
    var address_1: String = ""

    @ColumnInfo(name = "address_2")
    var address_2: String = ""

    @ColumnInfo(name = "address_3")
    var address_3: String = ""

    @ColumnInfo(name = "address_4")
    var address_4: String = ""

    @ColumnInfo(name = "tax_code")
    var tax_code: String = ""

    /**
     * A Double here, whereas Customer stores its tax_rate as a String.
     */
    @ColumnInfo(name = "tax_rate")
    var tax_rate: Double = 0.00

    @ColumnInfo(name = "phone")
    var phone: String = ""

    @ColumnInfo(name = "fax")
    var fax: String = ""

    @ColumnInfo(name = "website")
    var website: String = ""

    @ColumnInfo(name = "logo_img_path")
    var logo_img_path: String = ""

    /**
     * The column name keeps this mixed case, so queries must spell it exactly as "tax_Date".
     */
    @ColumnInfo(name = "tax_Date")
    var tax_Date: String = ""

    @ColumnInfo(name = "is_tax")
    var is_tax: Int = 0

    /**
     * Defaults apply only to objects built in code. Room overwrites them with stored values on
     * read, so price_decimal is 2 and stock_decimal 0 only until a row is loaded.
     */
    @ColumnInfo(name = "price_decimal")
    var price_decimal: Int = 2

    @ColumnInfo(name = "stock_decimal")
    var stock_decimal: Int = 0


}

/*
 * Room entity for one customer row, keyed by a caller-supplied id and carrying company_id. Several
 * money-like values (discount_percent, tax_rate) are Strings, so they must be parsed before
 * arithmetic. The Double columns can be used directly. Flags such as is_tax_registered, is_exceed
 * and is_active are Int columns. Audit fields (created, updated and deleted at/by) are strings
 * that default to empty. The class is Serializable for passing between screens.
 */
package com.galletix.rainsales.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "customer")
class Customer: Serializable {

    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    var id: Int = 0

    /**
     * Not part of the primary key, so id alone must be unique across all companies.
     */
    @ColumnInfo(name = "company_id")
    var company_id: Int = 0

    @ColumnInfo(name = "cust_code")
    var cust_code: String = ""

    @ColumnInfo(name = "cust_name")
    var cust_name: String = ""

    @ColumnInfo(name = "cust_name2")
    var cust_name2: String = ""

    @ColumnInfo(name = "cust_type")
    var cust_type: String = ""

    @ColumnInfo(name = "register_no")
    var register_no: String = ""

    @ColumnInfo(name = "area")
    var area: String = ""

    @ColumnInfo(name = "agent")
    var agent: String = ""

    @ColumnInfo(name = "email")
    var email: String = ""

    @ColumnInfo(name = "currency_code")
    var currency_code: String = ""

    @ColumnInfo(name = "credit_terms")
    var credit_terms: String = ""

    /**
     * credit_limit, outstanding, overdue_limit and overdue are Doubles. Any comparison such as
     * outstanding against credit_limit happens outside this class.
     */
    @ColumnInfo(name = "credit_limit")
    var credit_limit: Double = 0.00

    @ColumnInfo(name = "outstanding")
    var outstanding: Double = 0.00

    @ColumnInfo(name = "overdue_limit")
    var overdue_limit: Double = 0.00

    @ColumnInfo(name = "overdue")
    var overdue: Double = 0.00

    @ColumnInfo(name = "price_tag")
    var price_tag: String = ""

    /**
     * A String, so a value like "5" must be converted to a number before it can be applied to a
     * price.
     */
    @ColumnInfo(name = "discount_percent")
    var discount_percent: String = ""

    @ColumnInfo(name = "rounding_method")
    var rounding_method: String = ""

    @ColumnInfo(name = "web_url")
    var web_url: String = ""

    @ColumnInfo(name = "tax_code")
    var tax_code: String = ""

    /**
     * Unlike CompanyInfo.tax_rate, this is a String and needs parsing, and an empty default will
     * not parse as a number.
     */
    @ColumnInfo(name = "tax_rate")
    var tax_rate: String = ""

    @ColumnInfo(name = "tax_register_no")
    var tax_register_no: String = ""

    @ColumnInfo(name = "tax_type")
    var tax_type: String = ""

    @ColumnInfo(name = "is_tax_registered")
    var is_tax_registered: Int = 0

    @ColumnInfo(name = "is_exceed")
    var is_exceed: Int = 0

    @ColumnInfo(name = "is_active")
    var is_active: Int = 0

    @ColumnInfo(name = "created_type")
    var created_type: String = ""

    @ColumnInfo(name = "created_at")
    var created_at: String = ""

    @ColumnInfo(name = "created_by")
    var created_by: String = ""

    @ColumnInfo(name = "updated_at")
    var updated_at: String = ""

    @ColumnInfo(name = "updated_by")
    var updated_by: String = ""

    /**
     * An empty string is the default, so a "not deleted" check against this field must test for
     * empty rather than null.
     */
    @ColumnInfo(name = "deleted_at")
    var deleted_at: String = ""

    @ColumnInfo(name = "deleted_by")
    var deleted_by: String = ""

    /**
     * sync_count is stored with the row and defaults to 0; nothing in this class changes it.
     */
    @ColumnInfo(name = "sync_count")
    var sync_count: Int = 0

}

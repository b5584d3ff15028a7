/*
 * Room entity for a customer transaction that a payment can be knocked off against. Rows are keyed
 * by company_id plus trans_no, so the same trans_no may appear under different companies. Two
 * fields are @Ignore, so they exist only in memory and reset to their defaults whenever a row is
 * loaded.
 */
package com.galletix.rainsales.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.support.annotation.NonNull
import java.io.Serializable

@Entity(tableName = "cust_payment_knock_off", primaryKeys = ["company_id","trans_no"])
class CustPaymentKnockOff: Serializable{

    @ColumnInfo(name = "company_id")
    var company_id: Int = 0

    @NonNull
    @ColumnInfo(name = "trans_no")
    var trans_no: String = ""

    @ColumnInfo(name = "created_at")
    var created_at: String = ""

    @ColumnInfo(name = "trans_type")
    var trans_type: Int = 0

    @ColumnInfo(name = "cust_code")
    var cust_code: String = ""

    @ColumnInfo(name = "cust_name")
    var cust_name: String = ""

    @ColumnInfo(name = "agent")
    var agent: String = ""

    /**
     * outstanding_amt is stored separately from total_amt; nothing in this class keeps the two
     * consistent.
     */
    @ColumnInfo(name = "total_amt")
    var total_amt: Double = 0.00

    @ColumnInfo(name = "outstanding_amt")
    var outstanding_amt: Double = 0.00

    @ColumnInfo(name = "due_date")
    var due_date: String = ""

    @ColumnInfo(name = "term")
    var term: String = ""

    @ColumnInfo(name = "sync_count")
    var sync_count: Int = 0

    /**
     * no_of_trans and selected are held only in memory.
     */
    @Ignore
    var no_of_trans: Int = 0

    @Ignore
    var selected: Boolean = false
}

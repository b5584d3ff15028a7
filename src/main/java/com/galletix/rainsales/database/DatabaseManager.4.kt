package com.galletix.rainsales.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.model.CustomerInfo
import com.galletix.rainsales.model.TransNumber
import com.galletix.rainsales.model.TransType
import java.util.ArrayList

/**
 * SQLiteOpenHelper subclass holding the sales tables. Each method calls openDatabase() before
 * touching myDataBase and closeDataBase() after, so no method leaves a handle for the next call to
 * reuse.
 */
class DatabaseManager(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {

    private var myDataBase: SQLiteDatabase? = null
    /**
     * Company filter for the customer and count queries. It starts at 0, and nothing in this class
     * assigns it.
     */
    private var compID: Int = 0

    //Insert TransNumber Data
    fun insertIntoTransNumber(tempList: ArrayList<TransNumber>): Boolean {
        openDatabase()
        val db = this.myDataBase!!
        // One transaction for the whole batch, so the rows commit together. Without
        // setTransactionSuccessful() before endTransaction(), the batch is rolled back.
        db.beginTransaction()
        for (temp in tempList) {
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("trans_type_id", temp.trans_type_id)
            values.put("prefix", temp.prefix)
            values.put("digit", temp.digit)
            values.put("next_number", temp.next_number)
            values.put("pivot_id", temp.pivot_id)
            // SQLiteDatabase.insert returns -1 instead of throwing on a conflict such as a
            // duplicate id. That row is skipped and the method still returns true.
            db.insert("trans_number", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()

        return true
    }

    //Insert Single TransNumber Data
    private fun insertIntoSingleTransNumber(temp: TransNumber): Boolean {
        openDatabase()
        val db = this.myDataBase!!
        db.beginTransaction()
        val values = ContentValues()
        values.put("id", temp.id)
        values.put("trans_type_id", temp.trans_type_id)
        values.put("prefix", temp.prefix)
        values.put("digit", temp.digit)
        values.put("next_number", temp.next_number)
        values.put("pivot_id", temp.pivot_id)
        db.insert("trans_number", null, values)
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()

        return true
    }

    //Load TransNumber
    fun getTransNumber(whereSql: String): ArrayList<TransNumber> {
        val tempList = ArrayList<TransNumber>()
        openDatabase()
        val db = this.myDataBase!!

        // whereSql is appended as-is after a trailing space. Pass "" for every row, or a full
        // clause such as "WHERE pivot_id = 3".
        var cursor = db.rawQuery("SELECT * FROM trans_number " + whereSql, null)
        if (cursor.moveToFirst()) {
            do {
                val temp = TransNumber()
                // Columns are read by position, so the table order must stay id, trans_type_id,
                // prefix, digit, next_number, pivot_id. Column 0 (id) is never copied, so temp.id
                // keeps its default.
                temp.trans_type_id = cursor.getInt(1)
                temp.prefix = cursor.getString(2)
                temp.digit = cursor.getInt(3)
                temp.next_number = cursor.getInt(4)
                temp.pivot_id = cursor.getInt(5)
                tempList.add(temp)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return tempList
    }

    //Get TransNumber with Trans Type
    fun getTransNumberWithType(whereSql: String): ArrayList<TransNumber> {
        val tempList = ArrayList<TransNumber>()
        openDatabase()
        val db = this.myDataBase!!

        // whereSql may refer to the aliases s and st.
        var cursor = db.rawQuery("SELECT * FROM trans_number s INNER JOIN trans_type st ON s.trans_type_id = st.id " + whereSql, null)
        if (cursor.moveToFirst()) {
            do {
                val temp = TransNumber()
                temp.trans_type_id = cursor.getInt(1)
                temp.prefix = cursor.getString(2)
                temp.digit = cursor.getInt(3)
                temp.next_number = cursor.getInt(4)
                temp.pivot_id = cursor.getInt(5)
                // SELECT * puts trans_number's six columns first (0-5), then trans_type's id (6)
                // and trans_type (7).
                temp.trans_type = cursor.getString(7)
                tempList.add(temp)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return tempList
    }

    /**
     * Stores the number after the one just used. With temp.next_number 15, the row becomes 16.
     */
    fun updateTransNumber(temp: TransNumber): Boolean {
        val contentValues = ContentValues()
        var next_number = temp.next_number
        contentValues.put("next_number", next_number + 1)

        openDatabase()
        val db = this.myDataBase!!
        // Rows are matched on the (trans_type_id, pivot_id) pair, not on id.
        val i = db.update("trans_number", contentValues, "trans_type_id = ? AND pivot_id = ?", arrayOf(temp.trans_type_id.toString(), temp.pivot_id.toString()))
        closeDataBase()

        return i.toString().toInt() != -1
    }

    //Compare New TransNumber Data with Old Data
    fun compareTransNumber(tempList: ArrayList<TransNumber>) {
        openDatabase()
        val db = this.myDataBase!!

        for (temp in tempList) {
            var trans_type_id = temp.trans_type_id
            var pivot_id = temp.pivot_id

            var c_result: Int = getIntFromTable("COUNT(id)", "trans_number", "WHERE trans_type_id = " + trans_type_id + " AND pivot_id = " + pivot_id)
            if (c_result > 0) {
                // Check if incoming TransNumber data is newer than local data
                var check: Int = getIntFromTable("COUNT(id)", "trans_number", "WHERE trans_type_id = " + trans_type_id + " AND pivot_id = " + pivot_id + " AND next_number < " + temp.next_number)
                if(check > 0) {
                    val values = ContentValues()
                    values.put("next_number", temp.next_number)
                    db.update("trans_number", values, "trans_type_id = ? AND pivot_id = ?", arrayOf(trans_type_id.toString(), pivot_id.toString()))
                }
            } else {
                //add into Sqlite
                insertIntoSingleTransNumber(temp)
            }
        }

        closeDataBase()
    }

    //Insert TransType Data
    fun insertIntoTransType(tempList: ArrayList<TransType>): Boolean {
        openDatabase()
        val db = this.myDataBase!!
        db.beginTransaction()
        for (temp in tempList) {
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("trans_type", temp.trans_type)
            db.insert("trans_type", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()

        return true
    }

    //Load TransType
    fun getAllTransType(): ArrayList<TransType> {
        val tempList = ArrayList<TransType>()

        var temp = TransType()
        temp.id = 2
        temp.trans_type = "Sales Order"
        tempList.add(temp)

        return tempList
    }

    /**
     * tbl is concatenated into the SQL and must have company_id and id columns.
     */
    fun getAllTransTypeAndCount(tbl: String, transTypeID: Int, transType: String): TransType {
        val temp = TransType()
        openDatabase()
        val db = this.myDataBase!!

        // COUNT(*) always yields exactly one row, so the loop body runs once, and an empty table
        // gives trans_count 0.
        var cursor = db.rawQuery("SELECT COUNT(*) as trans_count FROM " + tbl + " a WHERE company_id = "+compID+"  ORDER BY a.id ASC", null)
        if (cursor.moveToFirst()) {
            do {
                temp.id = transTypeID
                temp.trans_type = transType
                temp.trans_count = cursor.getInt(0)
            } while (cursor.moveToNext())

        }

        cursor.close()
        closeDataBase()

        return temp
    }

    //Insert Customer Data
    fun insertIntoCust(custList: ArrayList<Customer>): Boolean {
        openDatabase()
        val db = this.myDataBase!!
        db.beginTransaction()
        for (temp in custList) {
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("company_id", temp.company_id)
            values.put("cust_code", temp.cust_code)
            values.put("cust_name", temp.cust_name)
            values.put("cust_name2", temp.cust_name2)
            values.put("cust_type", temp.cust_type)
            values.put("register_no", temp.register_no)
            values.put("area", temp.area)
            values.put("agent", temp.agent)
            values.put("email", temp.email)
            values.put("currency_code", temp.currency_code)
            values.put("credit_terms", temp.credit_terms)
            values.put("credit_limit", temp.credit_limit)
            values.put("outstanding", temp.outstanding)
            values.put("overdue_limit", temp.overdue_limit)
            values.put("overdue", temp.overdue)
            values.put("price_tag", temp.price_tag)
            values.put("discount_percent", temp.discount_percent)
            values.put("rounding_method", temp.rounding_method)
            values.put("web_url", temp.web_url)
            values.put("tax_code", temp.tax_code)
            values.put("tax_rate", temp.tax_rate)
            values.put("tax_register_no", temp.tax_register_no)
            values.put("tax_type", temp.tax_type)
            values.put("is_tax_registered", temp.is_tax_registered)
            values.put("is_exceed", temp.is_exceed)
            values.put("is_active", temp.is_active)
            values.put("created_type", temp.created_type)
            values.put("created_at", temp.created_at)
            values.put("created_by", temp.created_by)
            values.put("updated_at", temp.updated_at)
            values.put("updated_by", temp.updated_by)
            values.put("deleted_at", temp.deleted_at)
            values.put("deleted_by", temp.deleted_by)
            values.put("sync_count", temp.sync_count)
            db.insert("customer", null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()

        return true
    }

    /**
     * Columns are looked up by name, so their order doesn't matter. Only part of the inserted
     * columns are read back.
     */
    fun getAllCust(): ArrayList<Customer> {
        val tempList = ArrayList<Customer>()
        openDatabase()
        val db = this.myDataBase!!

        var cursor = db.rawQuery("SELECT * FROM customer WHERE company_id = "+compID+" ORDER BY cust_name ASC", null)
        if (cursor.moveToFirst()) {
            do {
                val temp = Customer()
                // id, company_id, the four credit amounts and the two flags are parsed from text.
                // A NULL or non-numeric value in any of them makes the parse throw.
                temp.id = cursor.getString(cursor.getColumnIndex("id")).toInt()
                temp.company_id = cursor.getString(cursor.getColumnIndex("company_id")).toInt()
                temp.cust_code = cursor.getString(cursor.getColumnIndex("cust_code"))
                temp.cust_name = cursor.getString(cursor.getColumnIndex("cust_name"))
                temp.cust_name2 = cursor.getString(cursor.getColumnIndex("cust_name2"))
                temp.cust_type = cursor.getString(cursor.getColumnIndex("cust_type"))
                temp.register_no = cursor.getString(cursor.getColumnIndex("register_no"))
                temp.area = cursor.getString(cursor.getColumnIndex("area"))
                temp.agent = cursor.getString(cursor.getColumnIndex("agent"))
                temp.email = cursor.getString(cursor.getColumnIndex("email"))
                temp.currency_code = cursor.getString(cursor.getColumnIndex("currency_code"))
                temp.credit_terms = cursor.getString(cursor.getColumnIndex("credit_terms"))
                temp.credit_limit = cursor.getString(cursor.getColumnIndex("credit_limit")).toDouble()
                temp.outstanding = cursor.getString(cursor.getColumnIndex("outstanding")).toDouble()
                temp.overdue_limit = cursor.getString(cursor.getColumnIndex("overdue_limit")).toDouble()
                temp.overdue = cursor.getString(cursor.getColumnIndex("overdue")).toDouble()
                temp.price_tag = cursor.getString(cursor.getColumnIndex("price_tag"))
                temp.discount_percent = cursor.getString(cursor.getColumnIndex("discount_percent"))
                temp.rounding_method = cursor.getString(cursor.getColumnIndex("rounding_method"))
                temp.web_url = cursor.getString(cursor.getColumnIndex("web_url"))
                temp.tax_code = cursor.getString(cursor.getColumnIndex("tax_code"))
                temp.tax_rate = cursor.getString(cursor.getColumnIndex("tax_rate"))
                temp.tax_register_no = cursor.getString(cursor.getColumnIndex("tax_register_no"))
                temp.tax_type = cursor.getString(cursor.getColumnIndex("tax_type"))
                temp.is_tax_registered = cursor.getString(cursor.getColumnIndex("is_tax_registered")).toInt()
                temp.is_exceed = cursor.getString(cursor.getColumnIndex("is_exceed")).toInt()
                tempList.add(temp)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return tempList
    }

    //Insert Customer Info Data
    fun insertIntoCustInfo(custInfoList: ArrayList<CustomerInfo>): Boolean {
        openDatabase()
        val db = this.myDataBase!!
        db.beginTransaction()
        for (temp in custInfoList) {
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("company_id", temp.company_id)
            values.put("cust_code", temp.cust_code)
            values.put("branch_type", temp.branch_type)
            values.put("branch_name", temp.branch_name)
            values.put("address1", temp.address1)
            values.put("address2", temp.address2)
            values.put("address3", temp.address3)
            values.put("address4", temp.address4)
            values.put("attention", temp.attention)
            values.put("phone1", temp.phone1)
            values.put("phone2", temp.phone2)
            values.put("fax1", temp.fax1)
            values.put("fax2", temp.fax2)
            values.put("email", temp.email)
            values.put("seq", temp.seq)
            values.put("created_at", temp.created_at)
            values.put("created_by", temp.created_by)
            values.put("updated_at", temp.updated_at)
            values.put("updated_by", temp.updated_by)
            values.put("deleted_at", temp.deleted_at)
            values.put("deleted_by", temp.deleted_by)
            values.put("sync_count", temp.sync_count)
            db.insert("customer_info", null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()

        return true
    }

}

package com.galletix.rainsales.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PaymentDtl
import com.galletix.rainsales.model.TransDtl

/**
 * Each method here calls openDatabase() before using myDataBase and closeDataBase() when done,
 * including methods that call other methods of this class.
 */
class DatabaseManager(c: Context) : SQLiteOpenHelper(c, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Company filter that getAllPayment puts in front of every query.
     * updateCustomerPaymentKnockoff uses the payment's own company_id instead.
     */
    private var compID: Int = 0
    private var myDataBase: SQLiteDatabase? = null

    /**
     * Rewrites every detail column of the temp_trans_dtl row with this id. The id column itself is
     * not written.
     */
    fun updateTransDtl(dtl: TransDtl): Boolean {
        val cVal = ContentValues()
        cVal.put("trans_id", dtl.trans_id)
        cVal.put("stock_id", dtl.stock_id)
        cVal.put("stock_code", dtl.stock_code)
        cVal.put("description", dtl.description)
        cVal.put("description2", dtl.description2)
        cVal.put("description3", dtl.description3)
        cVal.put("uom", dtl.uom)
        cVal.put("rate", dtl.rate)
        cVal.put("unit_price", dtl.unit_price)
        cVal.put("quantity", dtl.quantity)
        cVal.put("disc_pattern", dtl.disc_pattern)
        cVal.put("disc_amt", dtl.disc_amt)
        cVal.put("disc_total_amt", dtl.disc_total_amt)
        cVal.put("sub_total", dtl.sub_total)
        cVal.put("tax_amt", dtl.tax_amt)
        cVal.put("tax_inc_amt", dtl.tax_inc_amt)
        cVal.put("tax_code", dtl.tax_code)
        cVal.put("tax_rate", dtl.tax_rate)
        cVal.put("is_tax_inclusive", dtl.is_tax_inclusive)
        cVal.put("project", dtl.project)
        cVal.put("location", dtl.location)
        cVal.put("seq", dtl.seq)
        cVal.put("delivery_date", dtl.delivery_date)
        cVal.put("printable", dtl.printable)
        cVal.put("barcode", dtl.barcode)
        cVal.put("stock_group", dtl.stock_group)
        cVal.put("stock_category", dtl.stock_category)
        cVal.put("type", dtl.type)
        cVal.put("img_path", dtl.img_path)
        cVal.put("remark_dtl1", dtl.remark_dtl1)
        cVal.put("remark_dtl2", dtl.remark_dtl2)
        cVal.put("remark_dtl3", dtl.remark_dtl3)
        cVal.put("remark_dtl4", dtl.remark_dtl4)
        cVal.put("remark_dtl5", dtl.remark_dtl5)
        cVal.put("remark_dtl6", dtl.remark_dtl6)
        cVal.put("remark_dtl7", dtl.remark_dtl7)
        cVal.put("remark_dtl8", dtl.remark_dtl8)
        cVal.put("remark_dtl9", dtl.remark_dtl9)
        cVal.put("remark_dtl10", dtl.remark_dtl10)
        this.openDatabase()
        // SQLite column names are case-insensitive, so "ID" here matches the same key as "id" in
        // the payment tables.
        val l = myDataBase!!.update("temp_trans_dtl", cVal, "ID = ?", arrayOf(dtl.id.toString()))
        this.closeDataBase()
        return if (l.toString().toInt() == -1) false else true
    }

    /**
     * Writes only the price, quantity, discount, subtotal and tax columns. Item, text and remark
     * columns keep their stored values.
     */
    fun updateTransDtlAmount(dtl: TransDtl): Boolean {
        val cVal = ContentValues()
        cVal.put("unit_price", dtl.unit_price)
        cVal.put("quantity", dtl.quantity)
        cVal.put("disc_pattern", dtl.disc_pattern)
        cVal.put("disc_amt", dtl.disc_amt)
        cVal.put("disc_total_amt", dtl.disc_total_amt)
        cVal.put("sub_total", dtl.sub_total)
        cVal.put("tax_amt", dtl.tax_amt)
        cVal.put("tax_inc_amt", dtl.tax_inc_amt)
        this.openDatabase()
        val l = myDataBase!!.update("temp_trans_dtl", cVal, "ID = ?", arrayOf(dtl.id.toString()))
        this.closeDataBase()
        return if (l.toString().toInt() == -1) false else true
    }

    fun deleteFromTransDtl(dtl: TransDtl): Boolean {
        this.openDatabase()
        val l = myDataBase!!.delete("temp_trans_dtl", "ID = ?", arrayOf(dtl.id.toString()))
        this.closeDataBase()
        return if (l.toString().toInt() == -1) false else true
    }

    // add new payment
    fun insertIntoPayment(p: Payment): Long {
        this.openDatabase()
        // insert() returns -1 on failure instead of throwing, so that -1 becomes the return value.
        // Otherwise the new row id is returned, which later calls take as pID.
        myDataBase!!.beginTransaction()
        val cVal = ContentValues()

        cVal.put("company_name", p.company_name)
        cVal.put("company_id", p.company_id)
        cVal.put("cust_code", p.cust_code)
        cVal.put("cust_name", p.cust_name)
        cVal.put("description", p.description)
        cVal.put("area", p.area)
        cVal.put("agent", p.agent)
        cVal.put("trans_no", p.trans_no)
        cVal.put("trans_type", p.trans_type)
        cVal.put("trans_status_id", p.trans_status_id)
        cVal.put("payment_method", p.payment_method)
        cVal.put("cheque_number", p.cheque_number)
        cVal.put("cheque_date", p.cheque_date)
        cVal.put("journal", p.journal)
        cVal.put("currency_code", p.currency_code)
        cVal.put("currency_rate", p.currency_rate)
        cVal.put("remark1", p.remark1)
        cVal.put("remark2", p.remark2)
        cVal.put("project", p.project)
        cVal.put("location", p.location)
        cVal.put("total_amt", p.total_amt)
        cVal.put("unapplied_amt", p.unapplied_amt)
        cVal.put("latitude", p.latitude)
        cVal.put("longitude", p.longitude)
        cVal.put("created_at", p.created_at)
        cVal.put("created_by", p.created_by)
        cVal.put("updated_at", p.updated_at)
        cVal.put("updated_by", p.updated_by)
        cVal.put("sent_at", p.sent_at)
        cVal.put("is_cancelled", p.is_cancelled)
        cVal.put("is_deleted", p.is_deleted)
        cVal.put("deleted_at", p.deleted_at)
        cVal.put("app_version", p.app_version)
        cVal.put("print_count", p.print_count)
        cVal.put("doc_trans_no", p.doc_trans_no)
        cVal.put("doc_trans_id", p.doc_trans_id)
        cVal.put("coordinate_x", p.coordinate_x)
        cVal.put("coordinate_y", p.coordinate_y)
        cVal.put("checkin_address", p.checkin_address)
        cVal.put("type", p.type)
        cVal.put("is_confirm", p.is_confirm)

        // Inserting Row
        val pID = myDataBase!!.insert("temp_payment", null, cVal)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        this.closeDataBase()
        return pID
    }

    // update temp_payment
    fun updateSomePayment(payment: Payment, pID: Long): Boolean {
        val cVal = ContentValues()
        cVal.put("description", payment.description)
        cVal.put("remark1", payment.remark1)
        cVal.put("payment_method", payment.payment_method)
        cVal.put("journal", payment.journal)
        cVal.put("cheque_number", payment.cheque_number)
        cVal.put("cheque_date", payment.cheque_date)
        cVal.put("print_count", payment.print_count)
        cVal.put("sent_at", payment.sent_at)
        cVal.put("unapplied_amt", payment.unapplied_amt)
        cVal.put("total_amt", payment.total_amt)

        openDatabase()
        val i = myDataBase!!.update("temp_payment", cVal, "id = ?", arrayOf(pID.toString()))
        closeDataBase()
        return if (i.toString().toInt() == -1) false else true
    }

    // get all payment records for the current company
    fun getAllPayment(table: String, where: String, orderBy: String): ArrayList<Payment> {
        // Columns are read by position, so the table must keep this order, from id at 0 to
        // is_confirm at 41.
        val list: ArrayList<Payment> = ArrayList()

        openDatabase()
        // where and orderBy are appended verbatim, so where must start with "AND" and orderBy with
        // "ORDER BY". Either may be empty. With compID 5, where "AND is_deleted = 0" and orderBy
        // "ORDER BY id DESC" this gives "company_id = 5 AND is_deleted = 0 ORDER BY id DESC".
        val columns = "company_id = $compID $where $orderBy"
        // An empty table name reads temp_payment.
        val stmt = if(table.isNotEmpty()) "SELECT * FROM $table WHERE $columns" else "SELECT * FROM temp_payment WHERE $columns"
        val cursor: Cursor = myDataBase!!.rawQuery(stmt, null)

        if (cursor.moveToFirst()) {
            do {
                val p = Payment()
                p.id = cursor.getLong(0)
                p.company_name = cursor.getString(1)
                p.company_id = cursor.getInt(2)
                p.cust_code = cursor.getString(3)
                p.cust_name = cursor.getString(4)
                p.description = cursor.getString(5)
                // From here on, NULL text columns become "". The four name and description fields
                // above keep whatever getString returns.
                p.area = cursor.getString(6) ?: ""
                p.agent = cursor.getString(7) ?: ""
                p.trans_no = cursor.getString(8) ?: ""
                p.trans_type = cursor.getInt(9)
                p.trans_status_id = cursor.getInt(10)
                p.payment_method = cursor.getString(11) ?: ""
                p.cheque_number = cursor.getString(12) ?: ""
                p.cheque_date = cursor.getString(13) ?: ""
                p.journal = cursor.getString(14) ?: ""
                p.currency_code = cursor.getString(15) ?: ""
                p.currency_rate = cursor.getString(16) ?: ""
                p.remark1 = cursor.getString(17) ?: ""
                p.remark2 = cursor.getString(18) ?: ""
                p.project = cursor.getString(19) ?: ""
                p.location = cursor.getString(20) ?: ""
                p.total_amt = cursor.getDouble(21)
                p.unapplied_amt = cursor.getDouble(22)
                p.latitude = cursor.getString(23) ?: ""
                p.longitude = cursor.getString(24) ?: ""
                p.created_at = cursor.getString(25) ?: ""
                p.created_by = cursor.getString(26) ?: ""
                p.updated_at = cursor.getString(27) ?: ""
                p.updated_by = cursor.getString(28) ?: ""
                p.sent_at = cursor.getString(29) ?: ""
                p.is_cancelled = cursor.getInt(30)
                p.is_deleted = cursor.getInt(31)
                p.deleted_at = cursor.getString(32) ?: ""
                p.app_version = cursor.getString(33) ?: ""
                p.print_count = cursor.getInt(34)
                p.doc_trans_no = cursor.getString(35) ?: ""
                p.doc_trans_id = cursor.getLong(36)
                p.coordinate_x = cursor.getDouble(37)
                p.coordinate_y = cursor.getDouble(38)
                p.checkin_address = cursor.getString(39) ?: ""
                p.type = cursor.getString(40) ?: ""
                p.is_confirm = cursor.getInt(41)
                list.add(p)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    // re-update payment headers with total_amt from temp payment details where total_amt <= 0.00
    fun checkIncompletePayment() {
        // Only the header id is loaded, because only total_amt is rewritten.
        val listHeader: ArrayList<Payment> = ArrayList()

        // get all temp payment where total_amt is 0.00 or less
        this.openDatabase()
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT * FROM temp_payment WHERE total_amt <= 0.00", null)

        if (cursor.moveToFirst()) {
            do {
                val p = Payment()
                p.id = cursor.getLong(0)
                listHeader.add(p)
            } while (cursor.moveToNext())
        }
        cursor.close()
        // The cursor and database are released before the loop, because getAllPaymentDtl and
        // updateTableRow open and close it again for each header.
        closeDataBase()

        // get total amount from temp payment dtl using payment_id, then update main payment header with that total amount
        for (p: Payment in listHeader) {
            val ls = getAllPaymentDtl("temp_payment_dtl", p.id)

            // A header with no detail rows keeps its zero or negative total. Detail pay amounts of
            // 30.00 and 20.50 set total_amt to 50.50. unapplied_amt is left as stored.
            if(ls.size > 0) {
                var x = 0.00
                for(dtl: PaymentDtl in ls) {
                    x += dtl.ko_pay_amt
                }

                val cVal = ContentValues()
                cVal.put("total_amt", x)
                updateTableRow("temp_payment", cVal, "id = ?", p.id.toString())
            }
        }
    }

    /** ============= START PAYMENT DETAILS ====================== **/
    // --- insert temp_payment_dtl --- //
    fun insertIntoPaymentDtl(pDtl: PaymentDtl): Long {
        // trans_id must be the temp_payment id, since getAllPaymentDtl and the knockoff join match
        // details on it.
        this.openDatabase()
        myDataBase!!.beginTransaction()
        val cVal = ContentValues()
        cVal.put("trans_id", pDtl.trans_id)
        cVal.put("ko_trans_id", pDtl.ko_trans_id)
        cVal.put("ko_trans_no", pDtl.ko_trans_no)
        cVal.put("ko_created_at", pDtl.ko_created_at)
        cVal.put("ko_trans_type", pDtl.ko_trans_type)
        cVal.put("ko_total_amt", pDtl.ko_total_amt)
        cVal.put("ko_pay_amt", pDtl.ko_pay_amt)
        cVal.put("ko_outstanding_amt", pDtl.ko_outstanding_amt)
        cVal.put("doc_trans_date", pDtl.doc_trans_date)
        cVal.put("doc_term", pDtl.doc_term)

        // Inserting Row
        val r = myDataBase!!.insert("temp_payment_dtl", null, cVal)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return r
    }

    // update temp_payment_dtl
    fun updateSomePaymentDtl(paymentDtl: PaymentDtl, pID: Long): Boolean {
        // pID here is the detail row id, not the payment header id. Only the pay and outstanding
        // amounts change.
        val cVal = ContentValues()
        cVal.put("ko_pay_amt", paymentDtl.ko_pay_amt)
        cVal.put("ko_outstanding_amt", paymentDtl.ko_outstanding_amt)
        openDatabase()
        val i = myDataBase!!.update("temp_payment_dtl", cVal, "id = ?", arrayOf(pID.toString()))
        closeDataBase()
        return if (i.toString().toInt() == -1) false else true
    }

    // fetch payment detail
    fun getAllPaymentDtl(table: String, paymentID: Long): ArrayList<PaymentDtl> {
        // Rows come back in ID order, which is insertion order. Columns are read by position 0 to
        // 10, so any table passed in needs that layout.
        val list: ArrayList<PaymentDtl> = ArrayList()
        openDatabase()
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT * FROM $table WHERE trans_id = $paymentID ORDER BY ID", null)
        if (cursor.moveToFirst()) {
            do {
                val p: PaymentDtl = PaymentDtl()
                p.id = cursor.getLong(0)
                p.trans_id = cursor.getLong(1)
                p.ko_trans_id = cursor.getLong(2)
                p.ko_trans_no = cursor.getString(3)
                p.ko_created_at = cursor.getString(4)
                p.ko_trans_type = cursor.getInt(5)
                p.ko_total_amt = cursor.getDouble(6)
                p.ko_pay_amt = cursor.getDouble(7)
                p.ko_outstanding_amt = cursor.getDouble(8)
                p.doc_trans_date = cursor.getString(9)
                p.doc_term = cursor.getString(10)
                list.add(p)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    // reduce customer_payment_knockoff outstanding_amt by the pay amounts of a non-cancelled payment
    fun updateCustomerPaymentKnockoff(pay: Payment, pID: Long) {
        // Uses the payment's company_id, not the compID field, so the knockoff rows of the
        // payment's own company are reduced.
        val compID = pay.company_id
        val list: ArrayList<PaymentDtl> = ArrayList()
        this.openDatabase()
        // The join on the header drops every detail of a cancelled payment, so a cancelled payment
        // reduces nothing. pID is the temp_payment id.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT ko_trans_no, ko_pay_amt FROM temp_payment_dtl d INNER JOIN temp_payment h ON h.id = d.trans_id WHERE d.trans_id = $pID AND h.is_cancelled = 0", null)

        if(cursor.moveToFirst()) {
            do {
                val p: PaymentDtl = PaymentDtl()
                p.ko_trans_no = cursor.getString(0) ?: ""
                p.ko_pay_amt = cursor.getDouble(1)
                list.add(p)
            } while(cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        // update customer payment knockoff
        this.openDatabase()
        // Each detail subtracts its pay amount from the knockoff row with the same trans_no and
        // company. An outstanding 100.00 with a pay of 40.00 becomes 60.00. Calling this again for
        // the same payment subtracts again. Two details with the same ko_trans_no subtract both
        // amounts. A trans_no with no knockoff row changes nothing.
        for(dtl: PaymentDtl in list) {
            myDataBase!!.execSQL("UPDATE customer_payment_knockoff SET outstanding_amt = outstanding_amt - ? WHERE trans_no = ? AND company_id = ?",
                    arrayOf<Any>(dtl.ko_pay_amt, dtl.ko_trans_no, compID))
        }
        closeDataBase()
    }
    /** ============= END PAYMENT DETAILS ====================== **/
}

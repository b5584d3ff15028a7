package com.galletix.rainsales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl

/**
 * Reads and writes transaction headers (temp_trans) and their detail lines (temp_trans_dtl). Each
 * method opens the database when it starts and closes it before it returns.
 */
class DatabaseManager : SQLiteOpenHelper {

    /**
     * Every getAllTrans query is limited to rows whose company_id equals this value.
     */
    private var compID = 0

    /**
     * Set by openDatabase and used with !!, so each method calls openDatabase before its first
     * use.
     */
    private var myDataBase: SQLiteDatabase? = null


    /**
     * Loads the Trans rows for the current company from the chosen table. It returns an empty list
     * when no row matches. The database is opened at the start and closed before returning, so
     * nothing stays open between calls.
     */
    fun getAllTrans(table: String = "", where: String = "", orderBy: String = ""): ArrayList<Trans> {
        var tran: Trans
        val arr = ArrayList<Trans>()

        openDatabase()
        // The query always filters on compID, even when another table is given. The where and
        // orderBy texts are appended as they are after that condition, so a where clause must
        // start with its own connector, such as "AND ...". Empty strings add only spaces.
        var selectQuery = "SELECT * FROM " + "temp_trans" + " WHERE company_id = " + compID + " " + where + " " + orderBy

        // An empty table name falls back to temp_trans. Any other name must hold the same
        // 70-column layout, because the same positional reads are used.
        if (table.length > 0)
            selectQuery = "SELECT * FROM " + table + " WHERE company_id = " + compID + " " + where + " " + orderBy

        print(selectQuery)
        // Every field below is read by column position, not by name. The table's column order must
        // match indexes 0 to 69 exactly, or values land in the wrong fields. Text columns that are
        // NULL become "". Numeric columns use the cursor's own conversion.
        val cursor = myDataBase!!.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                tran = Trans()
                tran.id = cursor.getLong(0)
                tran.company_name =
                    cursor.getString(1) ?: ""
                tran.company_id =
                    cursor.getInt(2)
                tran.cust_code =
                    cursor.getString(3) ?: ""
                tran.cust_name =
                    cursor.getString(4) ?: ""
                tran.cust_name2 =
                    cursor.getString(5) ?: ""
                tran.cust_tax_code =
                    cursor.getString(6) ?: ""
                tran.cust_tax_rate =
                    cursor.getString(7) ?: ""
                tran.cust_price_tag =
                    cursor.getString(8) ?: ""
                tran.currency_code =
                    cursor.getString(9) ?: ""
                tran.currency_rate =
                    cursor.getString(10) ?: ""
                tran.area =
                    cursor.getString(11) ?: ""
                tran.country =
                    cursor.getString(12) ?: ""
                tran.agent =
                    cursor.getString(13) ?: ""
                tran.term =
                    cursor.getString(14) ?: ""
                tran.bef_tax_amt =
                    cursor.getDouble(15)
                tran.tax_amt =
                    cursor.getDouble(16)
                tran.total_amt =
                    cursor.getDouble(17)
                tran.one_cent_adj =
                    cursor.getDouble(18)
                tran.five_cent_adj =
                    cursor.getDouble(19)
                tran.is_one_cent =
                    cursor.getInt(20)
                tran.is_five_cent =
                    cursor.getInt(21)
                tran.trans_no =
                    cursor.getString(22) ?: ""
                tran.trans_type =
                    cursor.getInt(23)
                tran.trans_status_id =
                    cursor.getInt(24)
                tran.trans_item_count =
                    cursor.getInt(25)
                tran.is_cancelled =
                    cursor.getInt(26)
                tran.is_tax_inclusive =
                    cursor.getInt(27)
                tran.is_confirm =
                    cursor.getInt(28)
                tran.created_at =
                    cursor.getString(29) ?: ""
                tran.created_by =
                    cursor.getString(30) ?: ""
                tran.updated_at =
                    cursor.getString(31) ?: ""
                tran.updated_by =
                    cursor.getString(32) ?: ""
                tran.sent_at =
                    cursor.getString(33) ?: ""
                tran.app_version =
                    cursor.getString(34) ?: ""
                tran.print_count =
                    cursor.getInt(35)
                tran.project =
                    cursor.getString(36) ?: ""
                tran.latitude =
                    cursor.getString(37) ?: ""
                tran.longitude =
                    cursor.getString(38) ?: ""
                tran.address1 =
                    cursor.getString(39) ?: ""
                tran.address2 =
                    cursor.getString(40) ?: ""
                tran.address3 =
                    cursor.getString(41) ?: ""
                tran.address4 =
                    cursor.getString(42) ?: ""
                tran.phone =
                    cursor.getString(43) ?: ""
                tran.fax =
                    cursor.getString(44) ?: ""
                tran.email =
                    cursor.getString(45) ?: ""
                tran.attention =
                    cursor.getString(46) ?: ""
                tran.branch_type =
                    cursor.getString(47) ?: ""
                tran.branch_name =
                    cursor.getString(48) ?: ""
                tran.d_address1 =
                    cursor.getString(49) ?: ""
                tran.d_address2 =
                    cursor.getString(50) ?: ""
                tran.d_address3 =
                    cursor.getString(51) ?: ""
                tran.d_address4 =
                    cursor.getString(52) ?: ""
                tran.d_phone =
                    cursor.getString(53) ?: ""
                tran.d_fax =
                    cursor.getString(54) ?: ""
                tran.d_email =
                    cursor.getString(55) ?: ""
                tran.d_attention =
                    cursor.getString(56) ?: ""
                tran.credit_limit_ctrl =
                    cursor.getInt(57)
                tran.overdue_ctrl =
                    cursor.getInt(58)
                tran.remark1 =
                    cursor.getString(59) ?: ""
                tran.remark2 =
                    cursor.getString(60) ?: ""
                tran.remark3 =
                    cursor.getString(61) ?: ""
                tran.remark4 =
                    cursor.getString(62) ?: ""
                tran.remark5 =
                    cursor.getString(63) ?: ""
                tran.user_type =
                    cursor.getInt(64)
                tran.location =
                    cursor.getString(65) ?: ""
                tran.coordinate_x =
                    cursor.getDouble(66)
                tran.coordinate_y =
                    cursor.getDouble(67)
                tran.checkin_address =
                    cursor.getString(68) ?: ""
                tran.type =
                    cursor.getString(69) ?: ""

                arr.add(tran)
            } while (cursor.moveToNext())
        }
        // The cursor is closed before the database, and both happen after the last row is read,
        // because the reads need an open cursor.
        cursor.close()
        closeDataBase()
        return arr
    }


    /**
     * Writes only the five amount columns of the temp_trans row whose ID equals trans.id. All
     * other columns are left as they are.
     */
    fun updateTransAmount(trans: Trans): Boolean {
        val values = ContentValues()
        values.put("bef_tax_amt", trans.bef_tax_amt)
        values.put("tax_amt", trans.tax_amt)
        values.put("total_amt", trans.total_amt)
        values.put("one_cent_adj", trans.one_cent_adj)
        values.put("five_cent_adj", trans.five_cent_adj)

        openDatabase()
        var check =
            myDataBase!!.update("temp_trans", values, "ID = ?", arrayOf(trans.id.toString()))
        closeDataBase()
        if (check.toString().toInt() == -1)
            return false
        else
            return true
    }

    /**
     * Changes only trans_no of the temp_trans row matching trans.id. It always writes to
     * temp_trans, even if the row was read from another table.
     */
    fun updateTransNo(trans: Trans): Boolean {
        val values = ContentValues()
        values.put("trans_no", trans.trans_no)
        openDatabase()
        var check =
            myDataBase!!.update("temp_trans", values, "ID = ?", arrayOf(trans.id.toString()))
        closeDataBase()
        if (check.toString().toInt() == -1)
            return false
        else
            return true
    }

    /**
     * Inserts one detail line into temp_trans_dtl and returns the value of insert: the new row ID,
     * or -1 when the row could not be added. Every column is taken from dtl as is, including seq.
     */
    fun insertIntoTransDtl(dtl: TransDtl): Long {
        openDatabase()
        // The single insert runs inside a transaction that is opened, marked successful and ended
        // within this method.
        myDataBase!!.beginTransaction()

        val contentValues = ContentValues()
        contentValues.put("trans_id", dtl.trans_id)
        contentValues.put("stock_id", dtl.stock_id)
        contentValues.put("stock_code", dtl.stock_code)
        contentValues.put("description", dtl.description)
        contentValues.put("description2", dtl.description2)
        contentValues.put("description3", dtl.description3)
        contentValues.put("uom", dtl.uom)
        contentValues.put("rate", dtl.rate)
        contentValues.put("unit_price", dtl.unit_price)
        contentValues.put("quantity", dtl.quantity)
        contentValues.put("disc_pattern", dtl.disc_pattern)
        contentValues.put("disc_amt", dtl.disc_amt)
        contentValues.put("disc_total_amt", dtl.disc_total_amt)
        contentValues.put("sub_total", dtl.sub_total)
        contentValues.put("tax_amt", dtl.tax_amt)
        contentValues.put("tax_inc_amt", dtl.tax_inc_amt)
        contentValues.put("tax_code", dtl.tax_code)
        contentValues.put("tax_rate", dtl.tax_rate)
        contentValues.put("is_tax_inclusive", dtl.is_tax_inclusive)
        contentValues.put("project", dtl.project)
        contentValues.put("location", dtl.location)
        contentValues.put("seq", dtl.seq)
        contentValues.put("delivery_date", dtl.delivery_date)
        contentValues.put("printable", dtl.printable)
        contentValues.put("barcode", dtl.barcode)
        contentValues.put("stock_group", dtl.stock_group)
        contentValues.put("stock_category", dtl.stock_category)
        contentValues.put("type", dtl.type)
        contentValues.put("img_path", dtl.img_path)
        contentValues.put("remark_dtl1", dtl.remark_dtl1)
        contentValues.put("remark_dtl2", dtl.remark_dtl2)
        contentValues.put("remark_dtl3", dtl.remark_dtl3)
        contentValues.put("remark_dtl4", dtl.remark_dtl4)
        contentValues.put("remark_dtl5", dtl.remark_dtl5)
        contentValues.put("remark_dtl6", dtl.remark_dtl6)
        contentValues.put("remark_dtl7", dtl.remark_dtl7)
        contentValues.put("remark_dtl8", dtl.remark_dtl8)
        contentValues.put("remark_dtl9", dtl.remark_dtl9)
        contentValues.put("remark_dtl10", dtl.remark_dtl10)
        val check = myDataBase!!.insert("temp_trans_dtl", null, contentValues)

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return check
    }

    /**
     * Loads all detail lines of one transaction in ID order. An empty table name reads
     * temp_trans_dtl. If no line matches, it returns an empty list.
     */
    fun getAllTransDtl(table: String = "", trans: Trans): ArrayList<TransDtl> {
        var trandtl: TransDtl
        val arr = ArrayList<TransDtl>()

        // The running seq counter starts at 1 and is raised once per row read.
        var i = 1

        openDatabase()
        val selectQuery =
            "SELECT * FROM " + "temp_trans_dtl" + " WHERE trans_id = " + trans.id.toString() + " ORDER BY ID ASC"
        var selectQuery2 = selectQuery
        // Only a non-empty table name replaces the default query. The filter and ORDER BY ID ASC
        // stay the same.
        if (table.length > 0)
            selectQuery2 =
                "SELECT * FROM " + table + " WHERE trans_id = " + trans.id.toString() + " ORDER BY ID ASC"

        // As with the header rows, fields are read by position 0 to 39, so any table passed in
        // must share the temp_trans_dtl column layout. Only img_path turns NULL into "".
        val cursor = myDataBase!!.rawQuery(selectQuery2, null)
        if (cursor.moveToFirst()) {
            do {
                trandtl = TransDtl()
                trandtl.id = cursor.getLong(0)
                trandtl.trans_id =
                    cursor.getLong(1)
                trandtl.stock_id =
                    cursor.getInt(2)
                trandtl.stock_code =
                    cursor.getString(3)
                trandtl.description =
                    cursor.getString(4)
                trandtl.description2 =
                    cursor.getString(5)
                trandtl.description3 =
                    cursor.getString(6)
                trandtl.uom = cursor.getString(7)
                trandtl.rate =
                    cursor.getDouble(8)
                trandtl.unit_price =
                    cursor.getDouble(9)
                trandtl.quantity =
                    cursor.getDouble(10)
                trandtl.disc_pattern =
                    cursor.getString(11)
                trandtl.disc_amt =
                    cursor.getDouble(12)
                trandtl.disc_total_amt =
                    cursor.getDouble(13)
                trandtl.sub_total =
                    cursor.getDouble(14)
                trandtl.tax_amt =
                    cursor.getDouble(15)
                trandtl.tax_inc_amt =
                    cursor.getDouble(16)
                trandtl.tax_code =
                    cursor.getString(17)
                trandtl.tax_rate =
                    cursor.getString(18)
                trandtl.is_tax_inclusive =
                    cursor.getInt(19)
                trandtl.project =
                    cursor.getString(20)
                trandtl.location =
                    cursor.getString(21)
                // seq follows the row order, not the stored value
                trandtl.seq = i;
                trandtl.delivery_date =
                    cursor.getString(23)
                trandtl.printable =
                    cursor.getInt(24)
                trandtl.barcode =
                    cursor.getString(25)
                trandtl.stock_group =
                    cursor.getString(26)
                trandtl.stock_category =
                    cursor.getString(27)
                trandtl.type =
                    cursor.getInt(28)
                trandtl.img_path =
                    cursor.getString(29) ?: ""
                trandtl.remark_dtl1 =
                    cursor.getString(30)
                trandtl.remark_dtl2 =
                    cursor.getString(31)
                trandtl.remark_dtl3 =
                    cursor.getString(32)
                trandtl.remark_dtl4 =
                    cursor.getString(33)
                trandtl.remark_dtl5 =
                    cursor.getString(34)
                trandtl.remark_dtl6 =
                    cursor.getString(35)
                trandtl.remark_dtl7 =
                    cursor.getString(36)
                trandtl.remark_dtl8 =
                    cursor.getString(37)
                trandtl.remark_dtl9 =
                    cursor.getString(38)
                trandtl.remark_dtl10 =
                    cursor.getString(39)
                arr.add(trandtl)
                i += 1
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return arr
    }

}

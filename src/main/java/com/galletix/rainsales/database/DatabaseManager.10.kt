package com.galletix.rainsales.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.rainsales.model.AppLabel
import com.galletix.rainsales.model.ReportHasModule
import com.galletix.rainsales.model.ReportSection
import com.galletix.rainsales.model.Setting
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.StockPriceTag
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date

/**
 * Single shared helper for the app's SQLite file. Callers obtain it through getInstance.
 */
class DatabaseManager(myContext: Context) : SQLiteOpenHelper(myContext, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * The static field holds only the application context (see getInstance), so it does not
         * keep an Activity alive.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: DatabaseManager? = null
        /**
         * Synchronized so that two threads calling at the same time cannot each build their own
         * helper.
         */
        @Synchronized
        fun getInstance(ctx: Context): DatabaseManager {
            if (instance == null) {
                // Using applicationContext keeps the singleton from holding whichever Activity or
                // Service first asked for it.
                instance = DatabaseManager(ctx.applicationContext)
            }
            return instance!!
        }
    }


    private var myDataBase: SQLiteDatabase? = null


    private var compID:Int = 0






    /**
     * All rows go in one transaction, so the batch commits together. SQLiteDatabase.insert returns
     * -1 on a constraint conflict instead of throwing. A rejected row is skipped, the rest still
     * commit, and true is returned regardless.
     */
    fun insertIntoReportSection(tempList: ArrayList<ReportSection>): Boolean {
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()
        for(t in 0 until tempList.size) {
            val trans = tempList[t]
            val values = ContentValues()
            values.put("id", trans.id)
            values.put("name", trans.name)
            myDataBase.insert("report_section", null, values)
        }
        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getReportSection(): ArrayList<ReportSection> {
        val tempList: ArrayList<ReportSection> = arrayListOf()
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        val sb = StringBuilder()
        sb.append("SELECT * FROM report_section")


        // Columns are read by position from SELECT *, so this mapping follows the table's column
        // order.
        val cursor: Cursor = myDataBase.rawQuery(sb.toString(), null)
        if (cursor.moveToFirst()) {
            do {
                var s = ReportSection()
                s.id = cursor.getInt(0)
                s.name = cursor.getString(1) ?: ""
                // Each section row runs a second query for its modules while this cursor is still
                // open.
                s.moduleList = getReportHasModule(s.name)
                tempList!!.add(s)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()
        return tempList!!
    }

    fun insertIntoReportHasModule(tempList: ArrayList<ReportHasModule>): Boolean {
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()
        for(t in 0 until tempList.size) {
            val trans = tempList[t]
            val values = ContentValues()
            values.put("section", trans.section)
            values.put("sub_module", trans.sub_module)
            values.put("udf", trans.udf)
            values.put("company_id", trans.company_id)
            myDataBase.insert("report_has_module", null, values)
        }
        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        this.closeDataBase()
        return true
    }

    private fun getReportHasModule(section: String): ArrayList<ReportHasModule> {
        val tempList: ArrayList<ReportHasModule> = arrayListOf()
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        val sb = StringBuilder()
        // compID is an Int, so inlining it can only add digits. The section name, which comes from
        // a string column, is bound as a parameter.
        sb.append("SELECT * FROM report_has_module WHERE section = ? AND company_id = $compID")


        val cursor: Cursor = myDataBase.rawQuery(sb.toString(), arrayOf(section))
        if (cursor.moveToFirst()) {
            do {
                var t = ReportHasModule()
                t.section = cursor.getString(0) ?: ""
                t.sub_module = cursor.getString(1) ?: ""
                t.udf = cursor.getString(2) ?: ""
                t.company_id = cursor.getInt(3)
                tempList!!.add(t)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()
        return tempList!!
    }

    fun insertIntoStockPriceTag(tempList: ArrayList<StockPriceTag>): Boolean {
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()
        for(t in 0 until tempList.size) {
            val trans = tempList[t]
            val values = ContentValues()
            values.put("id", trans.id)
            values.put("company_id", trans.company_id)
            values.put("stock_code", trans.stock_code)
            values.put("cust_code", trans.cust_code)
            values.put("seq", trans.seq)
            values.put("price_tag", trans.price_tag)
            values.put("uom", trans.uom)
            values.put("quantity", trans.quantity)
            values.put("ref_price", trans.ref_price)
            values.put("discount", trans.discount)
            values.put("valid_from", trans.valid_from)
            values.put("valid_to", trans.valid_to)
            values.put("sync_count", trans.sync_count)
            values.put("created_type", trans.created_type)
            myDataBase.insert("stock_price_tag", null, values)
        }
        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        this.closeDataBase()
        return true
    }

    /**
     * Returns price tags for one line item that are valid today. type 0 matches on the
     * transaction's customer code; any other value matches on its customer price tag.
     */
    fun getStockPriceTag(trans: Trans, dtl: TransDtl, type:Int): ArrayList<StockPriceTag> {

        // The date is formatted as zero-padded yyyy-MM-dd, so comparing the strings gives
        // chronological order. For example, month "09" sorts before "10".
        val today :String
        // java.time is only used from API 26 (O) up. Older devices fall back to SimpleDateFormat.
        // Both use the device's local time zone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } else {
            var date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            today = formatter.format(date)
        }

        val tempList: ArrayList<StockPriceTag> = arrayListOf()
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        val sb = StringBuilder()
        var para = arrayOf<String>()

        if(type == 0 ) {
            sb.append("SELECT pt.* FROM stock_price_tag pt ")
            // Because this is an inner join, a tag whose stock_code has no stock row for the same
            // company is never returned.
            sb.append("INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id ")
            sb.append("WHERE pt.company_id = ? AND pt.cust_code = ? AND pt.stock_code = ? AND pt.uom = ? ")
            // AND binds tighter than OR, which gives four cases. There can be both bounds, only a
            // start, only an end, or neither. An empty string in valid_from or valid_to means that
            // side is open.
            sb.append("AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' ")
            sb.append("OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') ")
            // The highest quantity comes first, so the first row is the largest quantity tier that
            // matched.
            sb.append("ORDER BY pt.quantity DESC")
            Log.d("devtag",sb.toString())
            // The four copies of today fill the four date placeholders in order. The list length
            // must match the number of ? markers.
            para = arrayOf(trans.company_id.toString() , trans.cust_code, dtl.stock_code, dtl.uom, today, today, today, today)
        }else{
            sb.append("SELECT pt.* FROM stock_price_tag pt ")
            sb.append("INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id ")
            sb.append("WHERE pt.company_id = ? AND pt.price_tag = ? AND pt.stock_code = ? AND pt.uom = ? ")
            sb.append("AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' ")
            sb.append("OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') ")
            sb.append("ORDER BY pt.quantity DESC")
            Log.d("devtag",sb.toString())
            para = arrayOf(trans.company_id.toString() , trans.cust_price_tag, dtl.stock_code, dtl.uom, today, today, today, today)
        }

        // The indices below assume the column order of stock_price_tag, because the query selects
        // pt.*.
        val cursor: Cursor = myDataBase.rawQuery(sb.toString(), para)
        if (cursor.moveToFirst()) {
            do {
                var j = StockPriceTag()
                j.id = cursor.getLong(0)
                j.company_id = cursor.getInt(1)
                // A NULL text column becomes an empty string rather than null.
                j.stock_code = cursor.getString(2) ?: ""
                j.cust_code = cursor.getString(3) ?: ""
                j.seq = cursor.getInt(4)
                j.price_tag = cursor.getString(5) ?: ""
                j.uom = cursor.getString(6) ?: ""
                j.quantity = cursor.getDouble(7)
                j.ref_price = cursor.getDouble(8)
                j.discount = cursor.getString(9) ?: ""
                j.valid_from = cursor.getString(10) ?: ""
                j.valid_to = cursor.getString(11) ?: ""
                j.sync_count = cursor.getInt(12)
                j.created_type = cursor.getString(13) ?: ""
                tempList!!.add(j)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()
        return tempList!!
    }

    /**
     * Same lookup as getStockPriceTag, but it takes the stock code and uom from a Stock instead of
     * a transaction line. Keep the two queries in step.
     */
    fun getStockPriceTagForList(trans: Trans, stk: Stock, type:Int): ArrayList<StockPriceTag> {

        val today :String
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } else {
            var date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            today = formatter.format(date)
        }

        val tempList: ArrayList<StockPriceTag> = arrayListOf()
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        val sb = StringBuilder()
        var para = arrayOf<String>()

        if(type == 0 ) {
            sb.append("SELECT pt.* FROM stock_price_tag pt ")
            sb.append("INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id ")
            sb.append("WHERE pt.company_id = ? AND pt.cust_code = ? AND pt.stock_code = ? AND pt.uom = ? ")
            sb.append("AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' ")
            sb.append("OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') ")
            sb.append("ORDER BY pt.quantity DESC")
            Log.d("devtag",sb.toString())
            // These are positional parameters in the order company, customer code, stock, uom,
            // then four dates.
            para = arrayOf(trans.company_id.toString() , trans.cust_code, stk.stock_code, stk.uom, today, today, today, today)
        }else{
            sb.append("SELECT pt.* FROM stock_price_tag pt ")
            sb.append("INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id ")
            sb.append("WHERE pt.company_id = ? AND pt.price_tag = ? AND pt.stock_code = ? AND pt.uom = ? ")
            sb.append("AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' ")
            sb.append("OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') ")
            sb.append("ORDER BY pt.quantity DESC")
            Log.d("devtag",sb.toString())
            // The customer price tag replaces the customer code in the second placeholder. The
            // rest of the order is unchanged.
            para = arrayOf(trans.company_id.toString() , trans.cust_price_tag, stk.stock_code, stk.uom, today, today, today, today)
        }

        val cursor: Cursor = myDataBase.rawQuery(sb.toString(), para)
        if (cursor.moveToFirst()) {
            do {
                var j = StockPriceTag()
                j.id = cursor.getLong(0)
                j.company_id = cursor.getInt(1)
                j.stock_code = cursor.getString(2) ?: ""
                j.cust_code = cursor.getString(3) ?: ""
                j.seq = cursor.getInt(4)
                j.price_tag = cursor.getString(5) ?: ""
                j.uom = cursor.getString(6) ?: ""
                j.quantity = cursor.getDouble(7)
                j.ref_price = cursor.getDouble(8)
                j.discount = cursor.getString(9) ?: ""
                j.valid_from = cursor.getString(10) ?: ""
                j.valid_to = cursor.getString(11) ?: ""
                j.sync_count = cursor.getInt(12)
                j.created_type = cursor.getString(13) ?: ""
                tempList!!.add(j)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()
        return tempList!!
    }

    /**
     * One transaction per batch. A row rejected by insert is skipped without raising an error, and
     * the method always reports true.
     */
    fun insertIntoAppLabel(tempList: ArrayList<AppLabel>): Boolean {
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()
        for(t in 0 until tempList.size) {
            val trans = tempList[t]
            val values = ContentValues()
            values.put("id", trans.id)
            values.put("label", trans.label)
            values.put("caption", trans.caption)
            myDataBase.insert("app_label", null, values)
        }
        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getAllAppLabel(): ArrayList<AppLabel> {
        val tempList: ArrayList<AppLabel> = arrayListOf()
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        val sb = StringBuilder()
        sb.append("SELECT * FROM app_label ORDER BY id ASC")


        val cursor: Cursor = myDataBase.rawQuery(sb.toString(), null)
        if (cursor.moveToFirst()) {
            do {
                val s = AppLabel()
                s.id = cursor.getInt(0)
                // label and caption are assigned without a fallback, unlike the other readers, so
                // a NULL column arrives as null.
                s.label = cursor.getString(1)
                s.caption = cursor.getString(2)
                tempList.add(s)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()
        return tempList
    }

    /**
     * Same pattern as the other batch inserts. This includes the -1 result on a conflicting id
     * being ignored.
     */
    fun insertIntoSetting(tempList: ArrayList<Setting>): Boolean {
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()
        for(t in 0 until tempList.size) {
            val trans = tempList[t]
            val values = ContentValues()
            values.put("id", trans.id)
            values.put("setting", trans.setting)
            values.put("value", trans.value)
            myDataBase.insert("setting", null, values)
        }
        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getAllSetting(): ArrayList<Setting> {
        val tempList: ArrayList<Setting> = arrayListOf()
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        val sb = StringBuilder()
        // The ORDER BY id gives callers settings in a stable order between calls.
        sb.append("SELECT * FROM setting ORDER BY id ASC")


        val cursor: Cursor = myDataBase.rawQuery(sb.toString(), null)
        if (cursor.moveToFirst()) {
            do {
                val s = Setting()
                s.id = cursor.getInt(0)
                s.setting = cursor.getString(1)
                s.value = cursor.getString(2)
                tempList.add(s)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()
        return tempList
    }

    private fun alterTableInDb(ver: Int) {
    }

    override fun onCreate(db: SQLiteDatabase) {

    }
}

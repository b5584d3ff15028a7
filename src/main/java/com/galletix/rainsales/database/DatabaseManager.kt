package com.galletix.rainsales.database

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.rainsales.model.StockImage
import com.galletix.rainsales.model.Trans
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DatabaseManager (private val myContext: Context) :
    SQLiteOpenHelper(myContext, DB_NAME, null, DB_VERSION) {

    var compID = 0
    private var userSqlite = ""
    private var myDataBase: SQLiteDatabase? = null
    private var dbPath = ""

    companion object {
        private var instance: DatabaseManager? = null
        @Synchronized
        fun getInstance(ctx: Context): DatabaseManager {
            if (instance == null) {
                instance = DatabaseManager(ctx.applicationContext)
            }
            return instance!!
        }

        private const val DATABASE_NAME = "master.sqlite"
        private const val DB_NAME = "master"
        private const val DB_VERSION = 1
        private const val VERSION_TBL = "version"

        private const val TRANS_DTL_TBL = "trans_dtl"
        private const val TEMP_TRANS_TBL = "temp_trans"
        private const val TEMP_TRANS_DTL_TBL = "temp_trans_dtl"
        private const val TRANS_NUMBER_TBL = "trans_number"

        private const val APP_LABEL_TBL = "app_label"
        private const val CHECKIN = "checkin"
        private const val COMPANY_INFO_TBL = "company_info"
        private const val COMPANY_TBL = "company"
        private const val CUSTOMER_AGING_TBL = "customer_aging"
        private const val CUSTOMER_INFO_TBL = "customer_info"
        private const val CUSTOMER_TBL = "customer"
        private const val CUST_PAY_KNOCKOFF_TBL = "customer_payment_knockoff"
        private const val MODULE_TBL = "module"
        private const val PAYMENT_METHOD_TBL = "payment_method"
        private const val REPORT_HAS_MODULE = "report_has_module"
        private const val REPORT_SECTION = "report_section"
        private const val SALES_DO_DTL_TBL = "sales_do_history_dtl"
        private const val SALES_DO_TBL = "sales_do_history"
        private const val SALES_INV_DTL_TBL = "sales_inv_history_dtl"
        private const val SALES_INV_TBL = "sales_inv_history"
        private const val SALES_OUTSTANDING_SO_TBL = "sales_outstanding_so"
        private const val SETTING_TBL = "setting"
        private const val STOCK_BRAND_TBL = "stock_brand"
        private const val STOCK_CATEGORY_TBL = "stock_category"
        private const val STOCK_GROUP_TBL = "stock_group"
        private const val STOCK_IMAGE_TBL = "stock_img"
        private const val STOCK_PRICE_TAG_TBL = "stock_price_tag"
        private const val STOCK_TBL = "stock"
        private const val STOCK_UOM_TBL = "stock_uom"
        private const val SYNC_LOG_TBL = "sync_log"
        private const val TEMP_CHECKIN = "temp_checkin"
        private const val TEMP_PAYMENT_DTL_TBL = "temp_payment_dtl"
        private const val TEMP_PAYMENT_TBL = "temp_payment"
        private const val TEMP_SALES_DO_DTL_TBL = "temp_sales_do_history_dtl"
        private const val TEMP_SALES_DO_TBL = "temp_sales_do_history"
        private const val TEMP_SALES_INV_DTL_TBL = "temp_sales_inv_history_dtl"
        private const val TEMP_SALES_INV_TBL = "temp_sales_inv_history"
        private const val TRANS_TBL = "trans"
        private const val TRANS_TYPE_TBL = "trans_type"
        private const val USER_HAS_COMPANY_TBL = "user_has_company"
        private const val USER_HAS_SETTING_TBL = "user_has_setting"
        private const val USER_INFO_TBL = "user_info"
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (newVersion > oldVersion) Log.v("Database Upgrade", "Database version higher than old.")
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    @Throws(IOException::class)
    fun createDatabase() {
        val prefs = myContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        userSqlite = prefs.getString("username", "default") + "-" + DATABASE_NAME
        val dbExist = checkDataBase(userSqlite)
        if (dbExist) {
            Log.v("DB Exists", "db exists")
            dbPath = myContext.getDatabasePath(userSqlite).toString()
            checkDbVersion()
        } else {
            this.readableDatabase
            try {
                this.close()
                copyDataBase()
                checkAndRenameDatabase(DATABASE_NAME, userSqlite)
            } catch (e: IOException) {
                throw Error("Error copying database")
            }
        }
    }

    private fun checkDbVersion() {
        val dbVer = getIntFromTable("version", VERSION_TBL, "")
        val dbAltered = DB_VERSION > dbVer
        if (dbAltered) alterTableInDb(dbVer)
    }

    /**
     * Check if the database already exists to avoid re-copying the file each time you open the application.
     */
    private fun checkDataBase(dbName: String): Boolean {
        return try {
            val checkDB = myContext.getDatabasePath(dbName).toString()
            val f = File(checkDB)
            f.exists()
        } catch (e: SQLiteException) {
            println("delete database file.")
            false
        }
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     */
    @Throws(IOException::class)
    private fun copyDataBase() {
        val outFileName = myContext.getDatabasePath(DATABASE_NAME).toString()
        val myOutput = FileOutputStream(outFileName)
        myContext.assets.open(DATABASE_NAME).use { myInput ->
            val buffer = ByteArray(1024)
            var length: Int
            while (myInput.read(buffer).also { length = it } > 0) {
                myOutput.write(buffer, 0, length)
            }
            myOutput.flush()
            myOutput.close()
        }
    }

    private fun checkAndRenameDatabase(mainDBName: String, newDBName: String) {
        val mainDB = myContext.getDatabasePath(mainDBName)
        val mainDBJournal = myContext.getDatabasePath("$mainDBName-journal")
        if (!mainDB.exists() && !mainDBJournal.exists()) {
            return
        }
        myDataBase?.close()
        val newDB = myContext.getDatabasePath(newDBName)
        val newDBJournal = myContext.getDatabasePath("$newDBName-journal")
        if (mainDB.exists()) {
            if (newDB.exists()) {
                newDB.delete()
            }
            mainDB.renameTo(newDB)
        }
        if (mainDBJournal.exists()) {
            if (newDBJournal.exists()) {
                newDBJournal.delete()
            }
            mainDBJournal.renameTo(newDBJournal)
        }
        dbPath = myContext.getDatabasePath(userSqlite).toString()
    }

    fun deleteDatabase() {
        closeDataBase()
        val dbFiles = arrayOf("", "-shm", "-wal", "-journal")
        for (file in dbFiles) {
            val fileToDelete = File(myContext.getDatabasePath("$userSqlite$file").toString())
            if (fileToDelete.exists()) {
                fileToDelete.delete()
                println("delete database file.")
            }
        }
    }

    /**
     * Open the database connection.
     */
    @Throws(SQLException::class)
    fun openDatabase() {
        myDataBase = if (dbPath.isEmpty()) {
            val prefs = myContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            userSqlite = prefs.getString("username", "default") + "-" + DATABASE_NAME
            compID = prefs.getInt("companyID", 0)
            dbPath = myContext.getDatabasePath(userSqlite).toString()
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
        } else {
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
        }
    }

    /**
     * Close the database connection.
     */
    @Synchronized
    @Throws(SQLException::class)
    fun closeDataBase() {
        myDataBase?.close()
        super.close()
    }

    /**
     * Delete the data from the table.
     */
    fun deleteTable(tbl: String): Boolean {
        openDatabase()
        val result = myDataBase!!.execSQL("DELETE FROM $tbl")
        closeDataBase()
        return !result.equals(-1)
    }

    /**
     * Delete the data based on the where paramater from the table.
     */
    fun deleteDataFromTable(tbl: String, whr: String): Boolean {
        openDatabase()
        val result = myDataBase!!.execSQL("DELETE FROM $tbl $whr")
        closeDataBase()
        return !result.equals(-1)
    }

    /**
     * Run any sqlite query, please careful with the sqlite syntax.
     */
    fun runAnySQLQuery(sql: String): Boolean {
        openDatabase()
        val result = myDataBase!!.execSQL(sql)
        closeDataBase()
        return !result.equals(-1)
    }

    /**
     * Update the rows of the table that match the where clause.
     */
    fun updateTableRow(tbl: String, values: ContentValues, whrCol: String, whrVal: String): Boolean {
        openDatabase()
        val result = myDataBase!!.update(tbl, values, whrCol, arrayOf(whrVal))
        closeDataBase()
        return result.toInt() != -1
    }

    /**
     * SQLite "SELECT" operation to retrieve the data from the table.
     */
    fun getTableCount(tbl: String, whr: String): String {
        var str = "0"
        openDatabase()
        val c = myDataBase!!.rawQuery("SELECT COUNT(*) FROM $tbl $whr", null)
        if (c.moveToFirst()) {
            do {
                str = c.getInt(0).toString()
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return str
    }

    /**
     * SQLite "SELECT" operation to retrieve the data from the table.
     */
    fun getIntFromTable(select: String, tbl: String, whr: String): Int {
        var num = 0
        openDatabase()
        val c = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", null)
        if (c.moveToFirst()) {
            do {
                num = c.getInt(0)
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return num
    }

    /**
     * SQLite "SELECT" long operation to retrieve the data from the table.
     */
    fun getLongFromTable(select: String, tbl: String, whr: String): Long {
        var num: Long = 0
        openDatabase()
        val c = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", null)
        if (c.moveToFirst()) {
            do {
                num = c.getLong(0)
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return num
    }

    /**
     * SQLite "SELECT" operation to retrieve the data from the table.
     */
    fun getStringFromTable(select: String, tbl: String, whr: String): String {
        var str: String? = ""
        openDatabase()
        val c = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", null)
        if (c.moveToFirst()) {
            do {
                str = c.getString(0)
                if (str == null) str = ""
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return str ?: ""
    }

    /**
     * SQLite "SELECT" operation to retrieve the data from the table.
     */
    fun getDoubleFromTable(select: String, tbl: String, whr: String): Double {
        var exch = 0.0
        openDatabase()
        val c = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", null)
        if (c.moveToFirst()) {
            do {
                exch = c.getDouble(0)
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return exch
    }

    val allStkImg: ArrayList<StockImage>
        get() {
            val list = ArrayList<StockImage>()
            openDatabase()
            val c = myDataBase!!.rawQuery("SELECT img_path FROM $STOCK_IMAGE_TBL", null)
            if (c.moveToFirst()) {
                do {
                    val stkImg = StockImage()
                    stkImg.img_path = c.getString(0)
                    list.add(stkImg)
                } while (c.moveToNext())
            }
            c.close()
            closeDataBase()
            return list
        }

    fun insertIntoTrans(trans: Trans): Long {
        openDatabase()
        myDataBase!!.beginTransaction()
        val values = ContentValues()
        values.put("id", trans.id)
        values.put("company_name", trans.company_name)
        values.put("company_id", trans.company_id)
        values.put("cust_code", trans.cust_code)
        values.put("cust_name", trans.cust_name)
        values.put("cust_name2", trans.cust_name2)
        values.put("cust_tax_code", trans.cust_tax_code)
        values.put("cust_tax_rate", trans.cust_tax_rate)
        values.put("cust_price_tag", trans.cust_price_tag)
        values.put("currency_code", trans.currency_code)
        values.put("currency_rate", trans.currency_rate)
        values.put("area", trans.area)
        values.put("country", trans.country)
        values.put("agent", trans.agent)
        values.put("term", trans.term)
        values.put("bef_tax_amt", trans.bef_tax_amt)
        values.put("tax_amt", trans.tax_amt)
        values.put("total_amt", trans.total_amt)
        values.put("one_cent_adj", trans.one_cent_adj)
        values.put("five_cent_adj", trans.five_cent_adj)
        values.put("is_one_cent", trans.is_one_cent)
        values.put("is_five_cent", trans.is_five_cent)
        values.put("trans_no", trans.trans_no)
        values.put("trans_type", trans.trans_type)
        values.put("trans_status_id", trans.trans_status_id)
        values.put("trans_item_count", trans.trans_item_count)
        values.put("is_cancelled", trans.is_cancelled)
        values.put("is_tax_inclusive", trans.is_tax_inclusive)
        values.put("is_confirm", trans.is_confirm)
        values.put("created_at", trans.created_at)
        values.put("created_by", trans.created_by)
        values.put("updated_at", trans.updated_at)
        values.put("updated_by", trans.updated_by)
        values.put("sent_at", trans.sent_at)
        values.put("app_version", trans.app_version)
        values.put("print_count", trans.print_count)
        values.put("project", trans.project)
        values.put("latitude", trans.latitude)
        values.put("longitude", trans.longitude)
        values.put("address1", trans.address1)
        values.put("address2", trans.address2)
        values.put("address3", trans.address3)
        values.put("address4", trans.address4)
        values.put("phone", trans.phone)
        values.put("fax", trans.fax)
        values.put("email", trans.email)
        values.put("attention", trans.attention)
        values.put("branch_type", trans.branch_type)
        values.put("branch_name", trans.branch_name)
        values.put("d_address1", trans.d_address1)
        values.put("d_address2", trans.d_address2)
        values.put("d_address3", trans.d_address3)
        values.put("d_address4", trans.d_address4)
        values.put("d_phone", trans.d_phone)
        values.put("d_fax", trans.d_fax)
        values.put("d_email", trans.d_email)
        values.put("d_attention", trans.d_attention)
        values.put("credit_limit_ctrl", trans.credit_limit_ctrl)
        values.put("overdue_ctrl", trans.overdue_ctrl)
        values.put("remark1", trans.remark1)
        values.put("remark2", trans.remark2)
        values.put("remark3", trans.remark3)
        values.put("remark4", trans.remark4)
        values.put("remark5", trans.remark5)
        values.put("user_type", trans.user_type)
        values.put("location", trans.location)
        values.put("check_in_lat", trans.coordinate_x)
        values.put("check_in_lon", trans.coordinate_y)
        values.put("check_in_addr", trans.checkin_address)
        values.put("check_in_type", trans.type)
        val transId = myDataBase!!.insert(TEMP_TRANS_TBL, null, values)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return transId
    }

}

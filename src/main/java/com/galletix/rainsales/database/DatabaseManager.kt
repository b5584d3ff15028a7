/*
 * Keeps one SQLite file per user for the sales app and holds every read and write the app makes
 * against it. createDatabase copies the bundled master.sqlite asset into the app's database folder
 * and renames it after the stored username; most other methods then open that file, run one
 * statement or query, and close it again. openDatabase and closeDataBase share a counter, so a
 * method that calls another, such as compareTransNumber calling getIntFromTable, reuses one handle
 * and only the outermost close releases it. Most readers filter on compID and copy cursor rows
 * into model objects, either by column position or by column name. Batch writers put each list in
 * one transaction, while edits to transactions and payments go to the temp_ tables. Many methods
 * paste caller-supplied where and order text straight into the SQL, so those strings must carry
 * their own keywords.
 */
package com.galletix.rainsales.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.rainsales.model.AppLabel
import com.galletix.rainsales.model.Company
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.CustPaymentKnockOff
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.model.CustomerAging
import com.galletix.rainsales.model.CustomerInfo
import com.galletix.rainsales.model.Module
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PaymentDtl
import com.galletix.rainsales.model.PaymentMethod
import com.galletix.rainsales.model.PriceRule
import com.galletix.rainsales.model.ReportHasModule
import com.galletix.rainsales.model.ReportSection
import com.galletix.rainsales.model.SalesDoHist
import com.galletix.rainsales.model.SalesDoHistDtl
import com.galletix.rainsales.model.SalesInvHist
import com.galletix.rainsales.model.SalesInvHistDtl
import com.galletix.rainsales.model.SalesOutstandingSO
import com.galletix.rainsales.model.Setting
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.StockBrand
import com.galletix.rainsales.model.StockCategory
import com.galletix.rainsales.model.StockGroup
import com.galletix.rainsales.model.StockImage
import com.galletix.rainsales.model.StockPriceTag
import com.galletix.rainsales.model.StockUOM
import com.galletix.rainsales.model.SyncLog
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.model.TransNumber
import com.galletix.rainsales.model.TransType
import com.galletix.rainsales.model.UserHasCompany
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.model.UserInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date

/**
 * Extends SQLiteOpenHelper, but queries do not go through the helper. They run on myDataBase,
 * which is opened directly from dbPath. The helper's own database, named by DB_NAME, is touched
 * only by the readableDatabase call in createDatabase and is released through super.close().
 */
class DatabaseManager (private val myContext: Context) :
    SQLiteOpenHelper(myContext, DB_NAME, null, DB_VERSION) {

    @JvmField
    var compID = 0
    fun getCompID() = compID
    fun setCompID(id: Int) { compID = id }
    /**
     * Per-user file name of the form "<username>-master.sqlite". It stays empty until
     * createDatabase or the first openDatabase builds it, and deleteDatabase relies on it to find
     * the files to remove.
     */
    private var userSqlite = ""
    /**
     * Handle used by every query and write. openDatabase opens it with
     * SQLiteDatabase.openDatabase, so it is a different object from the helper's readableDatabase.
     */
    private var myDataBase: SQLiteDatabase? = null
    /**
     * Number of openDatabase calls not yet matched by closeDataBase. The handle is closed only
     * when this count falls back to zero, which lets nested calls share one connection.
     */
    private var openCount = 0
    /**
     * Full path of the per-user file. While it is empty, openDatabase first rebuilds it, together
     * with userSqlite and compID, from preferences.
     */
    private var dbPath = ""

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: DatabaseManager? = null
        /**
         * Synchronized on the companion, so two threads cannot each build their own instance. The
         * application context is stored instead of the caller's, so the static field does not hold
         * on to an Activity.
         */
        @Synchronized
        fun getInstance(ctx: Context): DatabaseManager {
            if (instance == null) {
                instance = DatabaseManager(ctx.applicationContext)
            }
            return instance!!
        }

        /**
         * Name of the bundled asset, and also the name the copy carries in the database folder
         * until checkAndRenameDatabase moves it to the per-user name.
         */
        private const val DATABASE_NAME = "master.sqlite"
        /**
         * Name passed to SQLiteOpenHelper. Its file is created only by the readableDatabase call
         * in createDatabase and is not the file that queries read.
         */
        private const val DB_NAME = "master"
        /**
         * Compared in checkDbVersion with the number stored in the version table. A file whose
         * stored number is lower gets alterTableInDb called with that stored number.
         */
        private const val DB_VERSION = 1
        private const val VERSION_TBL = "version"

        /**
         * Table names. Many methods below spell the same names as string literals, so renaming a
         * table means changing both the constant and every literal.
         */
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

    /**
     * Creates no tables, because the schema arrives with the asset file that createDatabase copies
     * in.
     */
    override fun onCreate(db: SQLiteDatabase) {}

    /**
     * Only writes a log line. The helper's own file holds no app tables, so there is nothing to
     * migrate here. Version checks for the real file go through checkDbVersion instead.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (newVersion > oldVersion) Log.v("Database Upgrade", "Database version higher than old.")
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    @Throws(IOException::class)
    fun createDatabase() {
        // The username comes from the MyPref preferences. Without one, "default" is used, so the
        // file becomes "default-master.sqlite". A username "user1" gives "user1-master.sqlite".
        val prefs = myContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        userSqlite = prefs.getString("username", "default") + "-" + DATABASE_NAME
        // This only tests whether the per-user file exists. A file that is present is reused as it
        // is and never copied over.
        val dbExist = checkDataBase(userSqlite)
        if (dbExist) {
            Log.v("DB Exists", "db exists")
            // dbPath is set here so that a later openDatabase skips rebuilding the path from
            // preferences.
            dbPath = myContext.getDatabasePath(userSqlite).toString()
            // The version check runs only for a file that already existed. A freshly copied file
            // takes whatever version the asset carries.
            checkDbVersion()
        } else {
            // Asking for readableDatabase makes the helper create its own file. That also creates
            // the databases folder that the copy below writes into.
            this.readableDatabase
            try {
                // Releases the helper's handle before the files are written and renamed.
                this.close()
                // The order matters. The copy writes master.sqlite, then the rename moves it, and
                // any journal beside it, to the per-user name, where openDatabase looks for it.
                copyDataBase()
                checkAndRenameDatabase(DATABASE_NAME, userSqlite)
            } catch (e: IOException) {
                // The IOException is rethrown as Error, which extends Throwable but not Exception.
                // A caller that catches only Exception will not stop it.
                throw Error("Error copying database")
            }
        }
    }

    private fun checkDbVersion() {
        // This runs "SELECT version FROM version". With several rows, the last one read wins. An
        // empty table gives 0, and since DB_VERSION is 1, that leads to alterTableInDb(0).
        val dbVer = getIntFromTable("version", VERSION_TBL, "")
        val dbAltered = DB_VERSION > dbVer
        if (dbAltered) alterTableInDb(dbVer)
    }

    /**
     * Check if the database already exists to avoid re-copying the file each time you open the application.
     */
    private fun checkDataBase(dbName: String): Boolean {
        // Only the file's existence is checked. The database is not opened, so a damaged file
        // still counts as present.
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
        // The copy goes to the database folder under the asset's own name, not the per-user name.
        // checkAndRenameDatabase moves it afterwards.
        val outFileName = myContext.getDatabasePath(DATABASE_NAME).toString()
        val myOutput = FileOutputStream(outFileName)
        myContext.assets.open(DATABASE_NAME).use { myInput ->
            val buffer = ByteArray(1024)
            var length: Int
            // read returns the number of bytes filled, or -1 at the end. For a 2500-byte asset the
            // loop writes 1024, 1024 and then 452 bytes, and stops when read returns -1.
            while (myInput.read(buffer).also { length = it } > 0) {
                myOutput.write(buffer, 0, length)
            }
            // The output stream is flushed and closed inside the use block. The use block itself
            // closes only the asset input stream.
            myOutput.flush()
            myOutput.close()
        }
    }

    /**
     * Moves the main file and its rollback journal from mainDBName to newDBName. When neither
     * source file exists it returns at once and leaves dbPath unchanged.
     */
    private fun checkAndRenameDatabase(mainDBName: String, newDBName: String) {
        val mainDB = myContext.getDatabasePath(mainDBName)
        val mainDBJournal = myContext.getDatabasePath("$mainDBName-journal")
        if (!mainDB.exists() && !mainDBJournal.exists()) {
            return
        }
        // Any open handle is closed first, so no connection points at a file while it is being
        // renamed.
        myDataBase?.close()
        val newDB = myContext.getDatabasePath(newDBName)
        val newDBJournal = myContext.getDatabasePath("$newDBName-journal")
        // An existing target is deleted before the rename, so the copied file takes its place
        // instead of sitting beside it.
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
        // dbPath is built from userSqlite, not newDBName. These are the same in the call from
        // createDatabase.
        dbPath = myContext.getDatabasePath(userSqlite).toString()
    }

    /**
     * Closes the connection and removes the per-user file and its side files. dbPath and
     * userSqlite keep their values.
     */
    fun deleteDatabase() {
        // Setting the count to 0 first makes the closeDataBase below go down to -1. That fails the
        // "> 0" test, so the handle is fully closed however many opens were still outstanding.
        openCount = 0
        closeDataBase()
        // The empty suffix is the main file. The others are SQLite's shared-memory, write-ahead
        // log and rollback journal side files, removed only where they exist.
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
    @Synchronized
    fun openDatabase() {
        // The count is raised before the test. The first call sees 0, opens the file and leaves
        // the count at 1. A second call sees 1 with the handle open, returns and leaves it at 2.
        // If the count is above 0 but the handle was closed, the file is opened again.
        if (openCount++ > 0 && myDataBase?.isOpen == true) return
        // dbPath is empty when createDatabase has not run on this instance. The path is then
        // rebuilt from preferences in the same way createDatabase builds it.
        myDataBase = if (dbPath.isEmpty()) {
            val prefs = myContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            userSqlite = prefs.getString("username", "default") + "-" + DATABASE_NAME
            // This is the only place compID is read from preferences. Once dbPath is set, a
            // changed companyID preference takes effect only through setCompID.
            compID = prefs.getInt("companyID", 0)
            dbPath = myContext.getDatabasePath(userSqlite).toString()
            // OPEN_READWRITE is used without CREATE_IF_NECESSARY, so the file must already exist.
            // createDatabase is what puts it there.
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
        // Only the outermost close goes past this line. With a count of 2, the first close leaves
        // 1 and returns, and the second reaches 0 and closes.
        if (--openCount > 0) return
        // Resets the count in case it went below zero, as it does in deleteDatabase.
        openCount = 0
        // Closes the directly opened handle. super.close() then releases the helper's separate
        // database, if one is open.
        myDataBase?.close()
        super.close()
    }

    /**
     * Delete the data from the table.
     */
    fun deleteTable(tbl: String): Boolean {
        // tbl is pasted into the SQL, and every row of that table is removed. Each call opens and
        // closes on its own.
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
        // whr is pasted after the table name, so it must start with WHERE, for example "WHERE id =
        // 5". An empty whr removes every row, as deleteTable does.
        val result = myDataBase!!.execSQL("DELETE FROM $tbl $whr")
        closeDataBase()
        return !result.equals(-1)
    }

    /**
     * Run any sqlite query, please careful with the sqlite syntax.
     */
    fun runAnySQLQuery(sql: String): Boolean {
        openDatabase()
        // execSQL runs one statement that returns no rows. A query whose rows are needed must use
        // one of the get methods instead.
        val result = myDataBase!!.execSQL(sql)
        closeDataBase()
        return !result.equals(-1)
    }

    /**
     * Update the rows of the table that match the where clause.
     */
    fun updateTableRow(tbl: String, values: ContentValues, whrCol: String, whrVal: String): Boolean {
        openDatabase()
        // whrCol is the whole where clause with one "?", and whrVal fills it. For example, "id =
        // ?" and "7" update row 7. update returns the number of rows changed.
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
        // COUNT(*) always yields exactly one row, so the loop runs once. whr must be empty or a
        // full WHERE clause, and the count comes back as text, such as "12".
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
        // select and whr are pasted into the SQL. Every row overwrites num, so with several rows
        // the last one's first column is returned. With no rows the result is 0.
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
        // Same pattern as getIntFromTable, read as a Long for values outside the Int range. No row
        // gives 0, and several rows give the last one.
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
                // A NULL column is turned into "" at once. With no rows the initial "" is
                // returned, and with several rows the last value read wins.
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
        // Same last-row-wins pattern, returning 0.0 when the query finds no row.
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

    /**
     * Runs the query on every read of the property. Only img_path is filled in each StockImage;
     * its other fields keep their defaults.
     */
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

    /**
     * Counts every stock_img row, with no company filter, and turns the counted text into an Int.
     */
    fun getTotalImgCount(accessToken: String): Int = getTableCount(STOCK_IMAGE_TBL, "").toInt()

    /**
     * The caller reads and closes the cursor, so its connection stays open.
     */
    fun getImages(accessToken: String): Cursor? {
        // The openDatabase here raises openCount with no matching closeDataBase. The connection
        // therefore stays open until some later close brings the count back down.
        openDatabase()
        return myDataBase!!.rawQuery("SELECT id, company_id, stock_code, img_path FROM $STOCK_IMAGE_TBL", null)
    }

    fun insertLastSyncDate() {
        // The timestamp uses the device's default time zone and locale. apply() writes the
        // preference in the background without waiting.
        myContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putString("lastSyncDate", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())).apply()
    }

    fun resetHistoryData() {
        // Empties the temp and main invoice history tables, both headers and details. Each
        // deleteTable opens and commits on its own, so a failure partway leaves the earlier tables
        // already emptied.
        for (tbl in arrayOf(TEMP_SALES_INV_TBL, TEMP_SALES_INV_DTL_TBL, SALES_INV_TBL, SALES_INV_DTL_TBL)) deleteTable(tbl)
    }

    fun resetDOHistoryData() {
        // Same as resetHistoryData for the delivery order history tables, again with one separate
        // delete per table.
        for (tbl in arrayOf(TEMP_SALES_DO_TBL, TEMP_SALES_DO_DTL_TBL, SALES_DO_TBL, SALES_DO_DTL_TBL)) deleteTable(tbl)
    }

    /**
     * Empties every table but version.
     */
    fun resetAllTableData() {
        openDatabase()
        // The LIKE patterns skip Android's android_metadata and SQLite's own tables such as
        // sqlite_sequence, so any AUTOINCREMENT counters stored there keep counting. The version
        // name is passed as a bound parameter.
        val c = myDataBase!!.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name <> ? AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", arrayOf(VERSION_TBL))
        val tables = ArrayList<String>()
        // The names are gathered first, so the cursor is closed before any DELETE runs on the same
        // handle.
        while (c.moveToNext()) tables.add(c.getString(0))
        c.close()
        // There is no surrounding transaction, so each DELETE commits on its own. A failure stops
        // the loop and leaves the remaining tables untouched.
        for (tbl in tables) myDataBase!!.execSQL("DELETE FROM $tbl")
        closeDataBase()
    }

    /**
     * The header goes into temp_trans inside a transaction, with id taken from trans.id, so the
     * caller chooses the key. If that id is already taken under a key constraint, insert returns
     * -1.
     */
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
        // The field names differ from the column names here. coordinate_x and coordinate_y go into
        // check_in_lat and check_in_lon, and getAllTrans reads them back from positions 66 and 67.
        values.put("check_in_lat", trans.coordinate_x)
        values.put("check_in_lon", trans.coordinate_y)
        values.put("check_in_addr", trans.checkin_address)
        values.put("check_in_type", trans.type)
        // insert returns the new row ID, or -1 when SQLite rejects the row. The caller gets that
        // value unchanged.
        val transId = myDataBase!!.insert(TEMP_TRANS_TBL, null, values)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return transId
    }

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

        // print writes the finished SQL to standard output, which is handy for checking what the
        // where and orderBy arguments produced.
        print(selectQuery)
        // Every field below is read by column position, not by name. The table's column order must
        // match indexes 0 to 69 exactly, or values land in the wrong fields. Text columns that are
        // NULL become "". Numeric columns use the cursor's own conversion.
        val cursor = myDataBase!!.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                tran = Trans()
                // The ID is read as a Long so large row IDs keep their full value. It is the key
                // that updateTransAmount, updateTransNo and getAllTransDtl match on.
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
                // Amount columns are read as doubles. Flags such as is_one_cent and is_cancelled
                // below are read as Ints.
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
                // Positions 66 to 69 hold the check-in columns that insertIntoTrans fills by name.
                // coordinate_x comes from check_in_lat and coordinate_y from check_in_lon.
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
        // The values are built before the database is opened, so the connection is held only for
        // the update itself.
        val values = ContentValues()
        values.put("bef_tax_amt", trans.bef_tax_amt)
        values.put("tax_amt", trans.tax_amt)
        values.put("total_amt", trans.total_amt)
        values.put("one_cent_adj", trans.one_cent_adj)
        values.put("five_cent_adj", trans.five_cent_adj)

        openDatabase()
        // "ID = ?" is bound to the ID as text. update returns the number of rows changed, which is
        // 0 when no temp_trans row has that ID.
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
        // Only trans_no is put, so the header's amounts, customer and dates stay as stored.
        values.put("trans_no", trans.trans_no)
        openDatabase()
        // Matches on trans.id. A header read from another table through getAllTrans is updated in
        // temp_trans only if a row with the same ID exists there.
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
        // trans_id links the line to its header. It is the temp_trans ID that insertIntoTrans
        // returned, and getAllTransDtl filters on it.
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
        // The seq written here is not what later reads return, because getAllTransDtl replaces it
        // with the line's position in ID order.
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
        // No id is put, so the table assigns the row ID. That value is what updateTransDtl and
        // deleteFromTransDtl later match on.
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
        // Only trans.id is used from the header passed in.
        var trandtl: TransDtl
        val arr = ArrayList<TransDtl>()

        // The running seq counter starts at 1 and is raised once per row read.
        var i = 1

        openDatabase()
        // The ID is pasted in as a number. "ORDER BY ID ASC" returns lines in insertion order,
        // which is the order the seq counter follows.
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
                // The row ID is read as a Long and kept, so the line can be updated or deleted by
                // ID later.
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
                // Text columns other than img_path keep whatever getString returns, so a NULL
                // stays null in the model.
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
                // Three lines read in ID order get seq 1, 2 and 3, whatever seq values were
                // stored.
                i += 1
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return arr
    }

    /**
     * Rewrites every detail column of the temp_trans_dtl row with this id. The id column itself is
     * not written.
     */
    fun updateTransDtl(dtl: TransDtl): Boolean {
        // Because seq is among the written columns, updating a line that came from getAllTransDtl
        // stores its read-back position. The stored seq values then become 1 to n.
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
        // dtl.seq goes in as given. After a getAllTransDtl read this is the row position, not the
        // value first inserted.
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
        // Only the eight pricing columns are put. This is the partial update, next to
        // updateTransDtl's full rewrite.
        cVal.put("unit_price", dtl.unit_price)
        cVal.put("quantity", dtl.quantity)
        cVal.put("disc_pattern", dtl.disc_pattern)
        cVal.put("disc_amt", dtl.disc_amt)
        cVal.put("disc_total_amt", dtl.disc_total_amt)
        cVal.put("sub_total", dtl.sub_total)
        cVal.put("tax_amt", dtl.tax_amt)
        cVal.put("tax_inc_amt", dtl.tax_inc_amt)
        this.openDatabase()
        // Matched on the line's own ID. update returns the number of rows changed, 0 when the ID
        // no longer exists.
        val l = myDataBase!!.update("temp_trans_dtl", cVal, "ID = ?", arrayOf(dtl.id.toString()))
        this.closeDataBase()
        return if (l.toString().toInt() == -1) false else true
    }

    fun deleteFromTransDtl(dtl: TransDtl): Boolean {
        this.openDatabase()
        // delete returns the number of rows removed, which is 0 when no line has this ID and 1 for
        // a match.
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

        // No id is put, so the new row gets an ID assigned by the table. That is the value
        // returned as pID.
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
        // pID is the temp_payment ID returned by insertIntoPayment. Only these ten columns change,
        // so customer, company and document links stay as first inserted.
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
        // update returns the number of rows changed, which is 0 when no payment has that ID.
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
        // SELECT * is used, but only column 0 is read, so the header ID must be the table's first
        // column.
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
                    // Every detail line's ko_pay_amt is added, including zero and negative
                    // amounts.
                    x += dtl.ko_pay_amt
                }

                val cVal = ContentValues()
                cVal.put("total_amt", x)
                // Each header is written through updateTableRow, which opens and closes on its
                // own. The headers are not updated in one transaction.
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
        // The columns are taken from pDtl as they are, and no id is put, so the table assigns the
        // detail row ID that updateSomePaymentDtl later matches.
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
        // table and paymentID are pasted into the SQL. ORDER BY ID returns lines in the order they
        // were inserted.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT * FROM $table WHERE trans_id = $paymentID ORDER BY ID", null)
        if (cursor.moveToFirst()) {
            do {
                val p: PaymentDtl = PaymentDtl()
                p.id = cursor.getLong(0)
                p.trans_id = cursor.getLong(1)
                p.ko_trans_id = cursor.getLong(2)
                // Text columns here keep getString's result without a fallback, so a NULL arrives
                // as null.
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

    //Insert TransNumber Data
    fun insertIntoTransNumber(tempList: ArrayList<TransNumber>): Boolean {
        openDatabase()
        // db is the same handle as myDataBase, taken once so the loop does not repeat the !!
        // check.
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
        // When compareTransNumber calls this, the outer connection is already open. The
        // openDatabase here only raises the count, and the closeDataBase leaves the connection
        // open.
        openDatabase()
        val db = this.myDataBase!!
        // A transaction around a single insert. The row commits when endTransaction runs after
        // setTransactionSuccessful.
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
        // The same handle is reused for the whole read, and is closed only after the cursor.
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
                // Like getTransNumber, column 0 (the number row's id) is not copied, so temp.id
                // keeps its default.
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
        // The stored value becomes temp.next_number + 1, computed from the caller's copy rather
        // than the row in the table. Two calls with the same stale copy both store the same
        // number.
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
        // The connection is opened once for the whole loop. The getIntFromTable, insert and update
        // calls inside nest on it instead of reopening the file.
        openDatabase()
        val db = this.myDataBase!!

        for (temp in tempList) {
            var trans_type_id = temp.trans_type_id
            var pivot_id = temp.pivot_id

            // This counts local rows for the (trans_type_id, pivot_id) pair. Here getIntFromTable
            // moves openCount from 1 to 2 and back to 1, so db stays open.
            var c_result: Int = getIntFromTable("COUNT(id)", "trans_number", "WHERE trans_type_id = " + trans_type_id + " AND pivot_id = " + pivot_id)
            if (c_result > 0) {
                // Check if incoming TransNumber data is newer than local data
                var check: Int = getIntFromTable("COUNT(id)", "trans_number", "WHERE trans_type_id = " + trans_type_id + " AND pivot_id = " + pivot_id + " AND next_number < " + temp.next_number)
                if(check > 0) {
                    val values = ContentValues()
                    values.put("next_number", temp.next_number)
                    // This writes through the outer handle, still open because every nested close
                    // left the count above zero. There is no transaction, so each pair's update
                    // commits on its own.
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
        // Both columns come from the model, including id. The whole list commits together at
        // endTransaction.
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
        // Returns a fixed list built in code, without opening the database: one entry with id 2
        // and the name "Sales Order".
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
                // transTypeID and transType are copied through unchanged. Only trans_count comes
                // from the query.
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
        // All rows share one transaction and id comes from the model. The result is true whatever
        // each insert returns.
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

        // compID is pasted into the SQL, and rows come back sorted by customer name.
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
        // Same batch pattern as insertIntoCust: one transaction, with id from the model.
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

    fun getCustomerInfo(whereSql: String, orderBy: String): ArrayList<CustomerInfo> {
        val list = ArrayList<CustomerInfo>()
        openDatabase()
        // whereSql is pasted straight after the table name, so it must be empty or start with
        // WHERE. orderBy must be empty or a full ORDER BY clause.
        val rawQuery =
            "SELECT * FROM customer_info " + whereSql + " " + orderBy
        val cursor = myDataBase!!.rawQuery(rawQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val info = CustomerInfo()
                // id, company_id and seq are read as text and parsed, so a NULL or non-numeric
                // value in any of them throws NumberFormatException.
                info.id = cursor.getString(cursor.getColumnIndex("id")).toInt()
                info.company_id = cursor.getString(cursor.getColumnIndex("company_id")).toInt()
                info.cust_code = cursor.getString(cursor.getColumnIndex("cust_code"))
                info.branch_type = cursor.getString(cursor.getColumnIndex("branch_type"))
                info.branch_name = cursor.getString(cursor.getColumnIndex("branch_name"))
                info.address1 = cursor.getString(cursor.getColumnIndex("address1"))
                info.address2 = cursor.getString(cursor.getColumnIndex("address2"))
                info.address3 = cursor.getString(cursor.getColumnIndex("address3"))
                info.address4 = cursor.getString(cursor.getColumnIndex("address4"))
                info.attention = cursor.getString(cursor.getColumnIndex("attention"))
                info.phone1 = cursor.getString(cursor.getColumnIndex("phone1"))
                info.phone2 = cursor.getString(cursor.getColumnIndex("phone2"))
                info.fax1 = cursor.getString(cursor.getColumnIndex("fax1"))
                info.fax2 = cursor.getString(cursor.getColumnIndex("fax2"))
                info.email = cursor.getString(cursor.getColumnIndex("email"))
                info.seq = cursor.getString(cursor.getColumnIndex("seq")).toInt()
                list.add(info)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun insertIntoCustAging(agingList: ArrayList<CustomerAging>): Boolean {
        val table = "customer_aging"
        openDatabase()
        myDataBase!!.beginTransaction()
        // No id is put, so the table assigns row keys. Each aging line carries its six month
        // buckets as given.
        for (model in agingList) {
            val values = ContentValues()
            values.put("company_id", model.company_id)
            values.put("trans_no", model.trans_no)
            values.put("trans_type", model.trans_type)
            values.put("created_at", model.created_at)
            values.put("cust_code", model.cust_code)
            values.put("cust_name", model.cust_name)
            values.put("agent", model.agent)
            values.put("term", model.term)
            values.put("total_amt", model.total_amt)
            values.put("pdc", model.pdc)
            values.put("one_month", model.one_month)
            values.put("two_month", model.two_month)
            values.put("three_month", model.three_month)
            values.put("four_month", model.four_month)
            values.put("five_month", model.five_month)
            values.put("six_month", model.six_month)
            values.put("sync_count", model.sync_count)
            myDataBase!!.insert(table, null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getCustAging(whereSql: String, orderBy: String): ArrayList<CustomerAging> {
        val list = ArrayList<CustomerAging>()
        openDatabase()
        // DATE() cuts created_at to its YYYY-MM-DD part. The inner join drops aging lines whose
        // customer is not stored for the same company. whereSql must start with WHERE and may use
        // the aliases a and c.
        val rawQuery =
            ("SELECT a.company_id, a.trans_no, a.trans_type, DATE(a.created_at), a.cust_code, a.cust_name, a.agent, a.term, a.total_amt, a.pdc, a.one_month, a.two_month, a.three_month, a.four_month, a.five_month, a.six_month, a.sync_count FROM customer_aging a " +
                    "INNER JOIN customer c " +
                    "ON a.cust_code = c.cust_code AND a.company_id = c.company_id " + whereSql + " " + orderBy
                    )
        // print writes the finished SQL to standard output.
        print(rawQuery)
        val cursor = myDataBase!!.rawQuery(rawQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val model = CustomerAging()
                model.company_id = cursor.getInt(0)
                model.trans_no = cursor.getString(1) ?: ""
                model.trans_type = cursor.getInt(2)
                model.created_at = cursor.getString(3) ?: ""
                model.cust_code = cursor.getString(4) ?: ""
                model.cust_name = cursor.getString(5) ?: ""
                model.agent = cursor.getString(6) ?: ""
                model.term = cursor.getString(7) ?: ""
                // The positions follow the SELECT list above, where index 8 is total_amt and 9 to
                // 15 are the pdc and month buckets.
                model.total_amt = cursor.getDouble(8)
                model.pdc = cursor.getDouble(9)
                model.one_month = cursor.getDouble(10)
                model.two_month = cursor.getDouble(11)
                model.three_month = cursor.getDouble(12)
                model.four_month = cursor.getDouble(13)
                model.five_month = cursor.getDouble(14)
                model.six_month = cursor.getDouble(15)
                model.sync_count = cursor.getInt(16)
                list.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun getCustListAging(): ArrayList<Customer> {
        val result = ArrayList<Customer>()
        openDatabase()
        // GROUP BY c.cust_code gives one row per customer, however many aging lines they have.
        // Only customers with at least one aging line for compID appear.
        val rawQuery = ("SELECT c.company_id, c.cust_code, c.cust_name, c.cust_name2 " +
                "FROM customer_aging a " +
                "INNER JOIN customer c " +
                "ON a.cust_code = c.cust_code AND a.company_id = c.company_id " +
                "WHERE a.company_id = " + compID + " " +
                "GROUP BY c.cust_code " +
                "ORDER BY c.cust_name ASC")
        val cursor = myDataBase!!.rawQuery(rawQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val customer = Customer()
                customer.company_id = cursor.getInt(0)
                customer.cust_code = cursor.getString(1) ?: ""
                customer.cust_name = cursor.getString(2) ?: ""
                customer.cust_name2 = cursor.getString(3) ?: ""
                result.add(customer)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return result
    }

    fun insertIntoStock(tempList: ArrayList<Stock>): Boolean {
        val table = "stock"
        openDatabase()
        myDataBase!!.beginTransaction()
        // All columns, including id, come from the model, and the batch commits as one
        // transaction.
        for (temp in tempList) {
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("company_id", temp.company_id)
            values.put("stock_code", temp.stock_code)
            values.put("description", temp.description)
            values.put("description2", temp.description2)
            values.put("description3", temp.description3)
            values.put("bal_qty", temp.bal_qty)
            values.put("tax_code", temp.tax_code)
            values.put("tax_rate", temp.tax_rate)
            values.put("tax_type", temp.tax_type)
            values.put("stock_group", temp.stock_group)
            values.put("stock_category", temp.stock_category)
            values.put("stock_brand", temp.stock_brand)
            values.put("stock_type", temp.stock_type)
            values.put("back_order_control", temp.back_order_control)
            values.put("is_active", temp.is_active)
            values.put("udf1", temp.udf1)
            values.put("udf2", temp.udf2)
            values.put("udf3", temp.udf3)
            values.put("remark1", temp.remark1)
            values.put("remark2", temp.remark2)
            values.put("remark3", temp.remark3)
            values.put("remark4", temp.remark4)
            values.put("remark5", temp.remark5)
            values.put("created_type", temp.created_type)
            values.put("created_at", temp.created_at)
            values.put("created_by", temp.created_by)
            values.put("updated_at", temp.updated_at)
            values.put("updated_by", temp.updated_by)
            values.put("deleted_at", temp.deleted_at)
            values.put("deleted_by", temp.deleted_by)
            values.put("sync_count", temp.sync_count)
            myDataBase!!.insert(table, null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllStock(filter: String, sorting: String): ArrayList<Stock> {
        val list = ArrayList<Stock>()
        openDatabase()
        // filter follows the company condition, so it must be empty or start with AND. The LEFT
        // JOIN to stock_img matches on code but not uom, so several images would repeat rows.
        // GROUP BY folds them to one row per code and uom, and img_path then comes from one of the
        // images, with no rule for which.
        val rawQuery =
            ("SELECT stk.company_id, stk.stock_code, stk.description, stk.description2, stk.description3, stk.bal_qty, " +
                    "stk.tax_code, stk.tax_rate," +
                    "stk.stock_group, stk.stock_category, stk.remark1, stk.remark2," +
                    "uom.uom, uom.rate, uom.barcode, uom.ref_price, uom.min_sale_price, uom.max_sale_price, uom.ref_cost," +
                    "img.img_path " +
                    "FROM stock stk " +
                    "INNER JOIN stock_uom uom " +
                    "ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                    "LEFT JOIN stock_img img " +
                    "ON uom.company_id = img.company_id " +
                    "AND uom.stock_code = img.stock_code " +
                    "WHERE stk.company_id = " + compID + " " + filter + " GROUP BY stk.stock_code,uom.uom " + sorting)
        // The finished SQL is logged under the devtrace tag.
        Log.d("devtrace", rawQuery)
        val cursor = myDataBase!!.rawQuery(rawQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val temp = Stock()
                // Column positions follow the SELECT list. Index 13 is the uom rate and 15 to 18
                // are the uom price and cost figures, not stock columns.
                temp.company_id = cursor.getInt(0)
                temp.stock_code = cursor.getString(1) ?: ""
                temp.description = cursor.getString(2) ?: ""
                temp.description2 = cursor.getString(3) ?: ""
                temp.description3 = cursor.getString(4) ?: ""
                temp.bal_qty = cursor.getDouble(5)
                temp.tax_code = cursor.getString(6) ?: ""
                temp.tax_rate = cursor.getString(7) ?: ""
                temp.stock_group = cursor.getString(8) ?: ""
                temp.stock_category = cursor.getString(9) ?: ""
                temp.remark1 = cursor.getString(10) ?: ""
                temp.remark2 = cursor.getString(11) ?: ""
                temp.uom = cursor.getString(12) ?: ""
                temp.rate = cursor.getDouble(13)
                temp.barcode = cursor.getString(14) ?: ""
                temp.ref_price = cursor.getDouble(15)
                temp.min_sales_price = cursor.getDouble(16)
                temp.max_sales_price = cursor.getDouble(17)
                temp.ref_cost = cursor.getDouble(18)
                temp.img_path = cursor.getString(19) ?: ""
                list.add(temp)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * Same join as getAllStock, narrowed to one stock code and uom passed as bound parameters.
     */
    fun getStockInfo(code: String, uom: String): Stock {
        val temp = Stock()
        openDatabase()
        val rawQuery =
            ("SELECT stk.company_id, stk.stock_code, stk.description, stk.description2, stk.description3, stk.bal_qty, " +
                    "stk.tax_code, stk.tax_rate," +
                    "stk.stock_group, stk.stock_category, stk.remark1, stk.remark2," +
                    "uom.uom, uom.rate, uom.barcode, uom.ref_price, uom.min_sale_price, uom.max_sale_price, uom.ref_cost," +
                    "img.img_path " +
                    "FROM stock stk " +
                    "INNER JOIN stock_uom uom " +
                    "ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                    "LEFT JOIN stock_img img " +
                    "ON uom.company_id = img.company_id " +
                    "AND uom.stock_code = img.stock_code " +
                    "WHERE stk.company_id = " + compID + " " +
                    "AND stk.stock_code = ? AND uom.uom = ? " +
                    "GROUP BY stk.stock_code,uom.uom " +
                    "ORDER BY stk.stock_code ASC")
        Log.d("devtrace", rawQuery)
        val cursor = myDataBase!!.rawQuery(rawQuery, arrayOf(code, uom))
        // With no match the Stock is returned with its default field values rather than null. With
        // several rows the last one fills it.
        if (cursor.moveToFirst()) {
            do {
                temp.company_id = cursor.getInt(0)
                temp.stock_code = cursor.getString(1) ?: ""
                temp.description = cursor.getString(2) ?: ""
                temp.description2 = cursor.getString(3) ?: ""
                temp.description3 = cursor.getString(4) ?: ""
                temp.bal_qty = cursor.getDouble(5)
                temp.tax_code = cursor.getString(6) ?: ""
                temp.tax_rate = cursor.getString(7) ?: ""
                temp.stock_group = cursor.getString(8) ?: ""
                temp.stock_category = cursor.getString(9) ?: ""
                temp.remark1 = cursor.getString(10) ?: ""
                temp.remark2 = cursor.getString(11) ?: ""
                temp.uom = cursor.getString(12) ?: ""
                temp.rate = cursor.getDouble(13)
                temp.barcode = cursor.getString(14) ?: ""
                temp.ref_price = cursor.getDouble(15)
                temp.min_sales_price = cursor.getDouble(16)
                temp.max_sales_price = cursor.getDouble(17)
                temp.ref_cost = cursor.getDouble(18)
                temp.img_path = cursor.getString(19) ?: ""
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun getAllStockHistory(
        filter: String,
        custCode: String,
        sorting: String
    ): ArrayList<Stock> {
        val tempList = arrayListOf<Stock>()

        openDatabase()
        // Throws NullPointerException if openDatabase() left myDataBase null.
        val db: SQLiteDatabase = myDataBase!!

        // filter is inserted right after the bound customer condition, so it must be empty or
        // start with AND. sorting is appended after GROUP BY, so it must be empty or a full ORDER
        // BY clause. Only custCode is passed as a bound parameter.
        val selectQuery = ("SELECT stk.company_id, stk.stock_code, stk.description, stk.description2, stk.description3, stk.bal_qty, stk.tax_code, stk.tax_rate," +
                "stk.stock_group, stk.stock_category, stk.remark1, stk.remark2," +
                "uom.uom,uom.rate,uom.barcode,uom.ref_price,uom.min_sale_price, uom.max_sale_price, uom.ref_cost," +
                "img.img_path " +
                "FROM stock stk " +
                "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code "+
                "INNER JOIN sales_inv_history_dtl dtl ON dtl.stock_code = uom.stock_code AND dtl.uom = uom.uom AND dtl.company_id = stk.company_id " +
                "INNER JOIN sales_inv_history his ON his.trans_no = dtl.trans_no AND his.company_id = stk.company_id " +
                "WHERE stk.company_id = $compID AND his.cust_code = ? $filter " +
                "GROUP BY stk.stock_code,uom.uom " + sorting )
        Log.d("stockhist", selectQuery)
        val cursor: Cursor = db.rawQuery(selectQuery, arrayOf(custCode) )

        if (cursor.moveToFirst()) {
            do {
                val model = Stock().apply {
                    // Column indexes follow the SELECT list order; adding or reordering selected
                    // columns means shifting every index here.
                    company_id = cursor.getInt(0)
                    stock_code = cursor.getString(1) ?: ""
                    description = cursor.getString(2) ?: ""
                    description2 = cursor.getString(3) ?: ""
                    description3 = cursor.getString(4) ?: ""
                    bal_qty = cursor.getDouble(5)
                    tax_code = cursor.getString(6) ?: ""
                    tax_rate = cursor.getString(7) ?: ""
                    stock_group = cursor.getString(8) ?: ""
                    stock_category = cursor.getString(9) ?: ""
                    remark1 = cursor.getString(10) ?: ""
                    remark2 = cursor.getString(11) ?: ""
                    uom = cursor.getString(12) ?: ""
                    rate = cursor.getDouble(13)
                    barcode = cursor.getString(14) ?: ""
                    ref_price = cursor.getDouble(15)
                    min_sales_price = cursor.getDouble(16)
                    max_sales_price = cursor.getDouble(17)
                    ref_cost = cursor.getDouble(18)
                    img_path = cursor.getString(19) ?: ""
                }
                tempList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    fun insertIntoStockGroup(tempList: ArrayList<StockGroup>): Boolean {
        // Always true. db.insert reports a failed row as -1 instead of throwing, and that value is
        // not inspected.
        var result = true
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        // All rows are committed together by setTransactionSuccessful and endTransaction below. An
        // empty list still opens and commits an empty transaction.
        db.beginTransaction()

        for (i in tempList.indices) {
            val values = ContentValues().apply {
                // Every row is written with id 0 rather than the model's id.
                put("id", 0)
                put("company_id", tempList[i].company_id)
                put("stock_group", tempList[i].stock_group)
                put("description", tempList[i].description)
            }
            db.insert("stock_group", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return result
    }

    fun getAllStockGroup(): ArrayList<StockGroup> {
        val tempList = arrayListOf<StockGroup>()
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!

        // compID is pasted into the SQL, and groups come back sorted by code.
        val selectQuery =
            "SELECT stock_group,description FROM stock_group WHERE company_id = $compID ORDER BY stock_group ASC"

        val cursor: Cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val modelStockGroup = StockGroup().apply {
                    // Unlike getAllStockHistory, NULL columns are assigned as null here, not
                    // replaced with "".
                    stock_group = cursor.getString(0)
                    description = cursor.getString(1)
                }
                tempList.add(modelStockGroup)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * Same batch as insertIntoStockGroup. Every category row is also written with id 0.
     */
    fun insertIntoStockCategory(tempList: ArrayList<StockCategory>): Boolean {
        var result = true
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        db.beginTransaction()

        for (i in tempList.indices) {
            val values = ContentValues().apply {
                put("id", 0)
                put("company_id", tempList[i].company_id)
                put("stock_category", tempList[i].stock_category)
                put("description", tempList[i].description)
            }
            db.insert("stock_category", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return result
    }

    /**
     * Same read as getAllStockGroup, for categories of the current company sorted by code, with
     * NULL columns kept as null.
     */
    fun getAllStockCategory(): ArrayList<StockCategory> {
        val tempList = arrayListOf<StockCategory>()
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!

        val selectQuery =
            "SELECT stock_category,description FROM stock_category WHERE company_id = $compID ORDER BY stock_category ASC"

        val cursor: Cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val model = StockCategory().apply {
                    stock_category = cursor.getString(0)
                    description = cursor.getString(1)
                }
                tempList.add(model)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * Same batch as insertIntoStockGroup. Every brand row is also written with id 0.
     */
    fun insertIntoStockBrand(tempList: ArrayList<StockBrand>): Boolean {
        var result = true
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val values = ContentValues().apply {
                put("id", 0)
                put("company_id", tempList[i].company_id)
                put("stock_brand", tempList[i].stock_brand)
                put("description", tempList[i].description)
            }
            db.insert("stock_brand", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return result
    }

    /**
     * Reads the current company's brands sorted by code. NULL columns stay null.
     */
    fun getAllStockBrand(): ArrayList<StockBrand> {
        val tempList = arrayListOf<StockBrand>()
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        val selectQuery =
            "SELECT stock_brand,description FROM stock_brand WHERE company_id = $compID ORDER BY stock_brand ASC"

        val cursor: Cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val model = StockBrand().apply {
                    stock_brand = cursor.getString(0)
                    description = cursor.getString(1)
                }
                tempList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    fun insertIntoStockUOM(tempList: ArrayList<StockUOM>): Boolean {
        var result = true
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val values = ContentValues().apply {
                // Unlike groups, categories and brands, the uom row keeps the model's id.
                put("id", tempList[i].id)
                put("company_id", tempList[i].company_id)
                put("stock_code", tempList[i].stock_code)
                put("uom", tempList[i].uom)
                put("rate", tempList[i].rate)
                put("shelf", tempList[i].shelf)
                put("bal_qty", tempList[i].bal_qty)
                put("barcode", tempList[i].barcode)
                put("ref_price", tempList[i].ref_price)
                put("min_sale_price", tempList[i].min_sale_price)
                put("max_sale_price", tempList[i].max_sale_price)
                put("ref_cost", tempList[i].ref_cost)
                put("min_cost", tempList[i].min_cost)
                put("max_cost", tempList[i].max_cost)
                // Same key as the earlier bal_qty put; ContentValues keeps only the last value.
                put("bal_qty", tempList[i].bal_qty)
                put("min_qty", tempList[i].min_qty)
                put("max_qty", tempList[i].max_qty)
                put("udf1", tempList[i].udf1)
                put("udf2", tempList[i].udf2)
                put("udf3", tempList[i].udf3)
                put("is_base", tempList[i].is_base)
                put("is_sales_uom", tempList[i].is_sales_uom)
                put("created_type", tempList[i].created_type)
                put("created_at", tempList[i].created_at)
                put("created_by", tempList[i].created_by)
                put("updated_at", tempList[i].updated_at)
                put("updated_by", tempList[i].updated_by)
                put("deleted_at", tempList[i].deleted_at)
                put("deleted_by", tempList[i].deleted_by)
                put("sync_count", tempList[i].sync_count)
            }
            db.insert("stock_uom", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return result
    }

    /**
     * One transaction for the batch, with each image row's id taken from the model. getAllStock
     * and getStockInfo join on company and code only, so the uom stored here is not used in that
     * join.
     */
    fun insertIntoStockImg(tempList: ArrayList<StockImage>): Boolean {
        var result = true
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val values = ContentValues().apply {
                put("id", tempList[i].id)
                put("company_id", tempList[i].company_id)
                put("stock_code", tempList[i].stock_code)
                put("uom", tempList[i].uom)
                put("img_path", tempList[i].img_path)
            }
            db.insert("stock_img", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return result
    }

    /**
     * Links users to companies. The whole list commits in one transaction, with ids from the
     * model.
     */
    fun insertIntoUserHasCompany(tempList: ArrayList<UserHasCompany>): Boolean {
        var result = true
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val values = ContentValues().apply {
                put("id", tempList[i].id)
                put("company_id", tempList[i].company_id)
                put("user_id", tempList[i].user_id)
            }
            db.insert("user_has_company", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return result
    }

    fun getAllUserHasCompany(): ArrayList<UserHasCompany> {
        val tempList = arrayListOf<UserHasCompany>()
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!

        // SELECT * is read back by column name, so table column order does not matter here.
        val selectQuery =
            "SELECT * FROM user_has_company WHERE company_id = $compID"
        // Only links for the current compID are returned.
        val cursor: Cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val model = UserHasCompany().apply {
                    // getString on a NULL or non-numeric column makes parseInt throw
                    // NumberFormatException, which aborts the whole read.
                    id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("id")))
                    company_id =
                        Integer.parseInt(cursor.getString(cursor.getColumnIndex("company_id")))
                    user_id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("user_id")))
                }
                tempList.add(model)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * Same batch pattern, one transaction with ids from the model. getAllUserInfo later reads back
     * only part of these columns.
     */
    fun insertIntoUserInfo(tempList: ArrayList<UserInfo>): Boolean {
        var result = true
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val values = ContentValues().apply {
                put("id", tempList[i].id)
                put("pivot_id", tempList[i].pivot_id)
                put("code", tempList[i].code)
                put("active", tempList[i].active)
                put("location", tempList[i].location)
                put("modify_by", tempList[i].modify_by)
                put("created_at", tempList[i].created_at)
                put("updated_at", tempList[i].updated_at)
            }
            db.insert("user_info", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return result
    }

    fun getAllUserInfo(filter: String): ArrayList<UserInfo> {
        val tempList = arrayListOf<UserInfo>()
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        // filter follows the table name directly, so it must be empty or start with WHERE. It is
        // not bound as a parameter.
        val selectQuery = "SELECT * FROM user_info $filter"
        val cursor: Cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                // Only id, pivot_id, code, active and location are read back. modify_by,
                // created_at and updated_at keep their model defaults.
                val model = UserInfo().apply {
                    // id, pivot_id and active are parsed from text, so a NULL or non-numeric value
                    // in any of them throws NumberFormatException.
                    id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("id")))
                    pivot_id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("pivot_id")))
                    code = cursor.getString(cursor.getColumnIndex("code"))
                    active = Integer.parseInt(cursor.getString(cursor.getColumnIndex("active")) )
                    location = cursor.getString(cursor.getColumnIndex("location")  )
                }
                tempList.add(model)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()
        return tempList
    }

    fun getPriceRule(settingID: Int): ArrayList<PriceRule> {
        val tempList = arrayListOf<PriceRule>()
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!

        // CAST(value AS INTEGER) sorts numerically. Values "10" and "2" come back as 2 then 10,
        // not in text order. A value that isn't a number casts to 0 and sorts first.
        val selectQuery =
            "SELECT id, caption, value FROM user_has_setting WHERE company_id = $compID AND setting_id = $settingID ORDER BY CAST(value AS INTEGER) ASC"

        val cursor: Cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val model = PriceRule().apply {
                    // caption fills name and value fills seq. The stored row id is kept as id.
                    id = cursor.getInt(0)
                    name = cursor.getString(1)?:""
                    // A NULL value becomes seq 0. A non-numeric text value makes toInt() throw
                    // NumberFormatException.
                    seq = (cursor.getString(2)?:"0").toInt()
                }
                tempList.add(model)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()
        return tempList
    }

    fun insertIntoUserHasSetting(tempList: ArrayList<UserHasSetting>): Boolean {
        var result = true
        openDatabase()
        val db: SQLiteDatabase = myDataBase!!
        // The rows are committed as one unit, the same way as the other insertInto methods. The
        // result is still always true, whatever each insert returns.
        db.beginTransaction()
        for (i in tempList.indices) {
            val values = ContentValues().apply {
                // Every column, including id, comes from the model.
                put("id", tempList[i].id)
                put("company_id", tempList[i].company_id)
                put("user_id", tempList[i].user_id)
                put("setting_id", tempList[i].setting_id)
                put("value", tempList[i].value)
                put("pivot_id", tempList[i].pivot_id)
                put("setting_detail_id", tempList[i].setting_detail_id)
                put("setting", tempList[i].setting)
                put("caption", tempList[i].caption)
            }
            db.insert("user_has_setting", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return result
    }

    /**
     * Returns the current company's settings, leaving out rows with user_id 0, in id order. Only
     * setting_id and value are copied into each entry.
     */
    fun getUserHasSetting(): ArrayList<UserHasSetting> {
        var userHasSettingLists: ArrayList<UserHasSetting> = ArrayList()

        this.openDatabase()

        // With compID = 3 the filter reads "WHERE company_id = 3 AND user_id <> 0".
        val selectQuery = "SELECT setting_id, value, caption " +
                "FROM user_has_setting " +
                "WHERE company_id = $compID AND user_id <> 0 " +
                "ORDER BY id ASC"
        val cursor = myDataBase!!.rawQuery(selectQuery, null)
        // moveToFirst is false on an empty result, so the method then returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                // caption is selected but not copied into the model.
                val userHasSetting = UserHasSetting()
                // setting_id is read as text and parsed. A NULL or non-integer value throws
                // NumberFormatException.
                userHasSetting.setting_id =
                    Integer.parseInt(cursor.getString(cursor.getColumnIndex("setting_id")))
                userHasSetting.value = cursor.getString(cursor.getColumnIndex("value"))
                userHasSettingLists.add(userHasSetting)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return userHasSettingLists

    }

    /**
     * Inserts all rows in one transaction. SQLiteDatabase.insert reports a failed row, such as a
     * duplicate id, by returning -1 rather than throwing. Such a row is skipped while the rest
     * still commit, and the method returns true either way. An empty list commits an empty
     * transaction.
     */
    fun insertIntoCompany(tempList: ArrayList<Company>): Boolean {

        this.openDatabase()
        var db = myDataBase!!
        db.beginTransaction()
        for (company in tempList) {
            val newValue = ContentValues()
            newValue.put("id", company.id)
            newValue.put("company_name", company.company_name)
            newValue.put("active", company.active)
            newValue.put("created_at", company.created_at)
            newValue.put("updated_at", company.updated_at)
            newValue.put("deleted_at", company.deleted_at)

            db.insert("company", null, newValue)
        }
        // Marks the transaction for commit. endTransaction commits only if this ran first; without
        // it every insert in the batch is rolled back.
        db.setTransactionSuccessful()
        db.endTransaction()

        this.closeDataBase()
        return true
    }

    /**
     * Lists only companies with active = 1, ordered by id. Unlike the other reads, it is not
     * limited to compID, so every active company in the table is returned.
     */
    fun getAllCompany(): ArrayList<Company> {

        val companyList = ArrayList<Company>()

        this.openDatabase()
        val selectQuery2 = "SELECT id, company_name FROM company " +
                "WHERE active = 1 ORDER BY id ASC"
        val cursor = myDataBase!!.rawQuery(selectQuery2, null)
        if (cursor.moveToFirst()) {
            do {
                val company = Company()
                // id is parsed from its text form, so a NULL id throws NumberFormatException.
                company.id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("id")))
                company.company_name =
                    cursor.getString(cursor.getColumnIndex("company_name"))
                companyList.add(company)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return companyList
    }

    /**
     * Same batching as insertIntoCompany: one transaction, failed rows skipped, always returns
     * true.
     */
    fun insertIntoCompanyInfo(tempList: ArrayList<CompanyInfo>): Boolean {

        this.openDatabase()
        var db = myDataBase!!
        db.beginTransaction()
        for (companyInfo in tempList) {
            val newValue = ContentValues()
            newValue.put("id", companyInfo.id)
            newValue.put("company_id", companyInfo.company_id)
            newValue.put("email", companyInfo.email)
            newValue.put("reg_no", companyInfo.reg_no)
            newValue.put("address_1", companyInfo.address_1)
            newValue.put("address_2", companyInfo.address_2)
            newValue.put("address_3", companyInfo.address_3)
            newValue.put("address_4", companyInfo.address_4)
            newValue.put("tax_rate", companyInfo.tax_rate)
            newValue.put("phone", companyInfo.phone)
            newValue.put("fax", companyInfo.fax)
            newValue.put("website", companyInfo.website)
            newValue.put("tax_code", companyInfo.tax_code)
            newValue.put("logo_img_path", companyInfo.logo_img_path)
            newValue.put("price_decimal", companyInfo.price_decimal)
            newValue.put("stock_decimal", companyInfo.stock_decimal)

            db.insert("company_info", null, newValue)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        this.closeDataBase()
        return true
    }

    /**
     * The caller's where filters the company table. For example, "WHERE active = 1" becomes "WHERE
     * a.id IN (SELECT id FROM company WHERE active = 1)".
     */
    fun getAllCompanyInfo(where: String): ArrayList<CompanyInfo> =
        getCompanyInfo("WHERE a.id IN (SELECT id FROM company $where)")

    /**
     * The default is built when the call is made, so it uses the compID current at that moment.
     * Any argument replaces the default whole and must start with WHERE.
     */
    fun getCompanyInfo(where: String = "WHERE a.id = $compID"): ArrayList<CompanyInfo> {

        val companyInfoList = ArrayList<CompanyInfo>()

        this.openDatabase()
        // Table a contributes only company_name, so the "id" column read below is company_info's
        // own id, not the company's. Only info rows for the current compID are returned. With no
        // matching row the list is empty; with several rows it has several entries.
        val selectQuery2 = "SELECT a.company_name, b.* FROM company a " +
                "INNER JOIN company_info b ON a.id = b.company_id " +
                where
        val cursor = myDataBase!!.rawQuery(selectQuery2, null)
        if (cursor.moveToFirst()) {
            do {
                val companyInfo = CompanyInfo()
                // Columns are looked up by name, so the order of company_info's columns does not
                // matter here.
                companyInfo.company_name =
                    cursor.getString(cursor.getColumnIndex("company_name"))
                companyInfo.id =
                    Integer.parseInt(cursor.getString(cursor.getColumnIndex("id")))
                companyInfo.company_id =
                    Integer.parseInt(cursor.getString(cursor.getColumnIndex("company_id")))
                // Text fields keep getString's result, so a NULL arrives as null.
                companyInfo.email = cursor.getString(cursor.getColumnIndex("email"))
                companyInfo.reg_no = cursor.getString(cursor.getColumnIndex("reg_no"))
                companyInfo.address_1 =
                    cursor.getString(cursor.getColumnIndex("address_1"))
                companyInfo.address_2 =
                    cursor.getString(cursor.getColumnIndex("address_2"))
                companyInfo.address_3 =
                    cursor.getString(cursor.getColumnIndex("address_3"))
                companyInfo.address_4 =
                    cursor.getString(cursor.getColumnIndex("address_4"))
                companyInfo.tax_code = cursor.getString(cursor.getColumnIndex("tax_code"))
                // tax_rate is read as text and parsed, so a stored 6 becomes "6" and then 6.0. A
                // NULL or non-numeric value throws NumberFormatException.
                companyInfo.tax_rate =
                    java.lang.Double.parseDouble(cursor.getString(cursor.getColumnIndex("tax_rate")))
                companyInfo.phone = cursor.getString(cursor.getColumnIndex("phone"))
                companyInfo.fax = cursor.getString(cursor.getColumnIndex("fax"))
                companyInfo.website = cursor.getString(cursor.getColumnIndex("website"))
                companyInfo.logo_img_path =
                    cursor.getString(cursor.getColumnIndex("logo_img_path"))
                // tax_Date and _tax are not columns of this query; every returned entry gets ""
                // and 0.
                companyInfo.tax_Date = ""
                companyInfo.is_tax = 0
                // price_decimal and stock_decimal must hold integer text. A NULL or fractional
                // value throws NumberFormatException.
                companyInfo.price_decimal =
                    Integer.parseInt(cursor.getString(cursor.getColumnIndex("price_decimal")))
                companyInfo.stock_decimal =
                    Integer.parseInt(cursor.getString(cursor.getColumnIndex("stock_decimal")))
                companyInfoList.add(companyInfo)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return companyInfoList
    }

    /**
     * Same batching as insertIntoCompany: one transaction, failed rows skipped, always returns
     * true.
     */
    fun insertIntoModule(tempList: ArrayList<Module>): Boolean {

        this.openDatabase()

        val db = myDataBase!!
        db.beginTransaction()

        for (module in tempList) {
            val newValue = ContentValues()
            // Same batch pattern as insertIntoCompany, with each column taken from the model.
            newValue.put("id", module.id)
            newValue.put(
                "company_id",
                module.company_id
            )
            newValue.put("module_id", module.module_id)
            newValue.put("sub_module_id", module.sub_module_id)
            newValue.put("sub_module", module.sub_module)

            db.insert("module", null, newValue)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        this.closeDataBase()
        return true
    }

    /**
     * Writes into temp_sales_inv_history, not sales_inv_history, which getHistoryDtlBasedOnItem
     * reads. Rows added here are not visible to that lookup. All rows share one transaction, and
     * failed inserts are skipped without a signal.
     */
    fun insertIntoSalesInvHistory(tempList: ArrayList<SalesInvHist>) {

        this.openDatabase()

        val db = myDataBase!!
        db.beginTransaction()

        for (salesInvHistory in tempList) {
            val newValue = ContentValues()

            newValue.put("trans_id", salesInvHistory.trans_id)
            newValue.put("company_name", salesInvHistory.company_name)
            newValue.put("company_id", salesInvHistory.company_id)
            newValue.put("cust_code", salesInvHistory.cust_code)
            newValue.put("cust_name", salesInvHistory.cust_name)
            newValue.put("cust_name2", salesInvHistory.cust_name2)
            newValue.put("cust_tax_code", salesInvHistory.cust_tax_code)
            newValue.put("cust_tax_rate", salesInvHistory.cust_tax_rate)
            newValue.put("cust_price_tag", salesInvHistory.cust_price_tag)
            newValue.put("currency_code", salesInvHistory.currency_code)
            newValue.put("currency_rate", salesInvHistory.currency_rate)
            newValue.put("area", salesInvHistory.area)
            newValue.put("country", salesInvHistory.country)
            newValue.put("agent", salesInvHistory.agent)
            newValue.put("term", salesInvHistory.term)
            newValue.put("bef_tax_amt", salesInvHistory.bef_tax_amt)
            newValue.put("tax_amt", salesInvHistory.tax_amt)
            newValue.put("total_amt", salesInvHistory.total_amt)
            newValue.put("one_cent_adj", salesInvHistory.one_cent_adj)
            newValue.put("five_cent_adj", salesInvHistory.five_cent_adj)
            newValue.put("is_one_cent", salesInvHistory.is_one_cent)
            newValue.put("is_five_cent", salesInvHistory.is_five_cent)
            newValue.put("trans_no", salesInvHistory.trans_no)
            newValue.put("trans_type", salesInvHistory.trans_type)
            // trans_status is always stored as 0, whatever value the incoming record carries.
            newValue.put("trans_status", 0)
            newValue.put("trans_item_count", salesInvHistory.trans_item_count)
            newValue.put("is_cancelled", salesInvHistory.is_cancelled)
            newValue.put("is_tax_inclusive", salesInvHistory.is_tax_inclusive)
            newValue.put("is_confirm", salesInvHistory.is_confirm)
            newValue.put("created_at", salesInvHistory.created_at)
            newValue.put("created_by", salesInvHistory.created_by)
            newValue.put("updated_at", salesInvHistory.updated_at)
            newValue.put("updated_by", salesInvHistory.updated_by)
            newValue.put("sent_at", salesInvHistory.sent_at)
            newValue.put("app_version", salesInvHistory.app_version)
            newValue.put("print_count", salesInvHistory.print_count)
            newValue.put("project", salesInvHistory.project)
            newValue.put("latitude", salesInvHistory.latitude)
            newValue.put("longitude", salesInvHistory.longitude)
            newValue.put("address1", salesInvHistory.address1)
            newValue.put("address2", salesInvHistory.address2)
            newValue.put("address3", salesInvHistory.address3)
            newValue.put("address4", salesInvHistory.address4)
            newValue.put("phone", salesInvHistory.phone)
            newValue.put("fax", salesInvHistory.fax)
            newValue.put("email", salesInvHistory.email)
            newValue.put("attention", salesInvHistory.attention)
            newValue.put("branch_type", salesInvHistory.branch_type)
            newValue.put("branch_name", salesInvHistory.branch_name)
            newValue.put("d_address1", salesInvHistory.d_address1)
            newValue.put("d_address2", salesInvHistory.d_address2)
            newValue.put("d_address3", salesInvHistory.d_address3)
            newValue.put("d_address4", salesInvHistory.d_address4)
            newValue.put("d_phone", salesInvHistory.d_phone)
            newValue.put("d_fax", salesInvHistory.d_fax)
            newValue.put("d_email", salesInvHistory.d_email)
            newValue.put("d_attention", salesInvHistory.d_attention)
            newValue.put("credit_limit_ctrl", salesInvHistory.credit_limit_ctrl)
            newValue.put("overdue_ctrl", salesInvHistory.overdue_ctrl)
            newValue.put("remark1", salesInvHistory.remark1)
            newValue.put("remark2", salesInvHistory.remark2)
            newValue.put("remark3", salesInvHistory.remark3)
            newValue.put("remark4", salesInvHistory.remark4)
            newValue.put("remark5", salesInvHistory.remark5)
            newValue.put("user_type", salesInvHistory.user_type)
            newValue.put("sync_count", salesInvHistory.sync_count)
            // id is put last, but ContentValues is keyed by name, so the position has no effect on
            // the row.
            newValue.put("id", salesInvHistory.id)

            db.insert("temp_sales_inv_history", null, newValue)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        this.closeDataBase()
    }

    /**
     * Writes into temp_sales_inv_history_dtl in one transaction, mirroring
     * insertIntoSalesInvHistory. A row whose insert fails is skipped without a signal.
     */
    fun insertIntoSalesInvHistoryDtl(tempList: ArrayList<SalesInvHistDtl>) {

        this.openDatabase()
        val db = myDataBase!!
        db.beginTransaction()

        for (SalesInvHistoryDtl in tempList) {
            val newValue = ContentValues()
            // id comes from the model, so a repeated id is rejected by insert wherever the table
            // has a key on it.
            newValue.put("id", SalesInvHistoryDtl.id)
            newValue.put("trans_id", SalesInvHistoryDtl.trans_id)
            newValue.put("stock_id", SalesInvHistoryDtl.stock_id)
            newValue.put("stock_code", SalesInvHistoryDtl.stock_code)
            newValue.put("description", SalesInvHistoryDtl.description)
            newValue.put("description2", SalesInvHistoryDtl.description2)
            newValue.put("description3", SalesInvHistoryDtl.description3)
            newValue.put("uom", SalesInvHistoryDtl.uom)
            newValue.put("rate", SalesInvHistoryDtl.rate)
            newValue.put("unit_price", SalesInvHistoryDtl.unit_price)
            newValue.put("quantity", SalesInvHistoryDtl.quantity)
            newValue.put("disc_pattern", SalesInvHistoryDtl.disc_pattern)
            newValue.put("disc_total_amt", SalesInvHistoryDtl.disc_total_amt)
            newValue.put("sub_total", SalesInvHistoryDtl.sub_total)
            newValue.put("tax_amt", SalesInvHistoryDtl.tax_amt)
            newValue.put("tax_inc_amt", SalesInvHistoryDtl.tax_inc_amt)
            newValue.put("tax_code", SalesInvHistoryDtl.tax_code)
            newValue.put("tax_rate", SalesInvHistoryDtl.tax_rate)
            newValue.put("is_tax_inclusive", SalesInvHistoryDtl.is_tax_inclusive)
            newValue.put("project", SalesInvHistoryDtl.project)
            newValue.put("location", SalesInvHistoryDtl.location)
            newValue.put("seq", SalesInvHistoryDtl.seq)
            newValue.put("delivery_date", SalesInvHistoryDtl.delivery_date)
            newValue.put("printable", SalesInvHistoryDtl.printable)
            newValue.put("barcode", SalesInvHistoryDtl.barcode)
            newValue.put("type", SalesInvHistoryDtl.type)
            newValue.put("img_path", SalesInvHistoryDtl.img_path)
            newValue.put("remark_dtl1", SalesInvHistoryDtl.remark_dtl1)
            newValue.put("remark_dtl2", SalesInvHistoryDtl.remark_dtl2)
            newValue.put("remark_dtl3", SalesInvHistoryDtl.remark_dtl3)
            newValue.put("remark_dtl4", SalesInvHistoryDtl.remark_dtl4)
            newValue.put("remark_dtl5", SalesInvHistoryDtl.remark_dtl5)
            newValue.put("remark_dtl6", SalesInvHistoryDtl.remark_dtl6)
            newValue.put("remark_dtl7", SalesInvHistoryDtl.remark_dtl7)
            newValue.put("remark_dtl8", SalesInvHistoryDtl.remark_dtl8)
            newValue.put("remark_dtl9", SalesInvHistoryDtl.remark_dtl9)
            newValue.put("remark_dtl10", SalesInvHistoryDtl.remark_dtl10)
            newValue.put("sync_count", SalesInvHistoryDtl.sync_count)
            // trans_no and company_id are stored on each detail line, which is what the history
            // queries join on to find the header.
            newValue.put("trans_no", SalesInvHistoryDtl.trans_no)
            newValue.put("company_id", SalesInvHistoryDtl.company_id)

            db.insert("temp_sales_inv_history_dtl", null, newValue)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        this.closeDataBase()
    }

    /**
     * Looks up past sales of one stock item to one customer in the current company, reading
     * sales_inv_history, not the temp tables filled above. Customer, stock and uom go in as bound
     * parameters. Header and detail lines are joined on both trans_no and company_id, so equal
     * trans_no values in different companies do not cross-match.
     */
    fun getHistoryDtlBasedOnItem(
        custCode: String,
        stkCode: String,
        uom: String
    ): ArrayList<SalesInvHistDtl> {

        val SD_salesInvHistoryDtl = ArrayList<SalesInvHistDtl>()
        var SiSql: String
        // Three arguments for the three placeholders of the uom query. The empty-uom branch
        // replaces this with two.
        var args = arrayOf(custCode, stkCode, uom)

        this.openDatabase()

        // An empty uom matches history lines of any unit
        if (uom.length == 0) {
            SiSql = "SELECT a.trans_id, a.trans_no, a.company_id, " +
                    "a.cust_code, a.created_at, b.stock_code, b.uom, " +
                    "b.quantity, b.unit_price, b.disc_pattern " +
                    "FROM sales_inv_history a INNER JOIN sales_inv_history_dtl b " +
                    "ON a.trans_no = b.trans_no AND a.company_id = b.company_id " +
                    "WHERE a.cust_code = ? AND b.stock_code = ? AND a.company_id = $compID "
            // The empty-uom query has only two placeholders, so the bind array must shrink to
            // match. Keeping the three-element array would make rawQuery reject the extra bind
            // argument.
            args = arrayOf(custCode, stkCode)
        } else {
            SiSql = "SELECT a.trans_id, a.trans_no, a.company_id, " +
                    "a.cust_code, a.created_at, b.stock_code, b.uom, " +
                    "b.quantity, b.unit_price, b.disc_pattern " +
                    "FROM sales_inv_history a INNER JOIN sales_inv_history_dtl b " +
                    "ON a.trans_no = b.trans_no AND a.company_id = b.company_id " +
                    "WHERE a.cust_code = ? AND b.stock_code = ? AND b.uom = ? " +
                    "AND a.company_id = $compID "
        }

        // Both query variants end in a trailing space, so appending ORDER BY gives valid SQL. With
        // compID = 3 the text ends "a.company_id = 3 ORDER BY a.created_at DESC". Newest history
        // lines come first.
        SiSql = "${SiSql}ORDER BY a.created_at DESC"
        val SQLresult = myDataBase!!.rawQuery(SiSql, args)

        if (SQLresult.moveToFirst()) {

            do {
                val SI_tempHistoryDtl = SalesInvHistDtl()
                // Columns are read by position, so these indexes must follow the SELECT list
                // order: 0 trans_id, 1 trans_no, 4 created_at, 5 stock_code, 6 uom, 7 quantity, 8
                // unit_price, 9 disc_pattern. Reordering the SELECT without updating them silently
                // maps values to the wrong fields.
                SI_tempHistoryDtl.trans_id = SQLresult.getLong(0)
                // A NULL text column becomes "", so these string fields are never null for
                // callers.
                SI_tempHistoryDtl.trans_no =
                    if (SQLresult.getString(1) == null) "" else SQLresult.getString(1)
                SI_tempHistoryDtl.created_at =
                    if (SQLresult.getString(4) == null) "" else SQLresult.getString(4)
                SI_tempHistoryDtl.stock_code =
                    if (SQLresult.getString(5) == null) "" else SQLresult.getString(5)
                SI_tempHistoryDtl.uom =
                    if (SQLresult.getString(6) == null) "" else SQLresult.getString(6)
                SI_tempHistoryDtl.quantity = SQLresult.getDouble(7)
                SI_tempHistoryDtl.unit_price = SQLresult.getDouble(8)
                SI_tempHistoryDtl.disc_pattern =
                    if (SQLresult.getString(9) == null) "" else SQLresult.getString(9)

                SD_salesInvHistoryDtl.add(SI_tempHistoryDtl)
            } while (SQLresult.moveToNext())
        }
        SQLresult.close()
        this.closeDataBase()

        return SD_salesInvHistoryDtl
    }

    /**
     * Runs the query on every read of the property and lists each customer with invoice history
     * for compID once.
     */
    val custListSalesInv: ArrayList<Customer>
        get() {
            val customerList = ArrayList<Customer>()
            openDatabase()

            // The inner join keeps only customers stored for the same company. GROUP BY
            // c.cust_code folds one customer's many invoices into a single row.
            var countQuery = "SELECT c.company_id, c.cust_code, c.cust_name, c.cust_name2 "
            countQuery += "FROM sales_inv_history a "
            countQuery += "INNER JOIN customer c "
            countQuery += "ON a.cust_code = c.cust_code "
            countQuery += "AND a.company_id = c.company_id "
            countQuery += "WHERE a.company_id = $compID "
            countQuery += "GROUP BY c.cust_code "
            countQuery += "ORDER BY c.cust_name ASC"

            // The finished SQL is logged under the quill tag.
            Log.d("quill", countQuery)
            val cursor = myDataBase!!.rawQuery(countQuery, null)
            if (cursor.moveToFirst()) {
                do {
                    val tempCustomer = Customer()
                    tempCustomer.company_id = cursor.getInt(0)
                    tempCustomer.cust_code = cursor.getString(1) ?: ""
                    tempCustomer.cust_name = cursor.getString(2) ?: ""
                    tempCustomer.cust_name2 = cursor.getString(3) ?: ""

                    customerList.add(tempCustomer)
                } while (cursor.moveToNext())
            }
            cursor.close()
            closeDataBase()

            return customerList
        }

    /**
     * whereQuery must be empty or start with WHERE, and may filter on h, c, d or s. The stock
     * table is joined only so those filters can use stock columns.
     */
    fun getSalesInvHistory(whereQuery: String, orderBy: String): ArrayList<SalesInvHist> {
        val histList = ArrayList<SalesInvHist>()
        openDatabase()

        // DATE() keeps only the YYYY-MM-DD part of created_at. GROUP BY h.trans_no folds the
        // detail join back to one row per invoice.
        var countQuery = "SELECT h.trans_no, DATE(h.created_at), h.cust_code, c.cust_name, c.cust_name2, "
        countQuery += "h.term, h.agent, h.total_amt, h.trans_id, h.company_id "
        countQuery += "FROM sales_inv_history h "
        countQuery += "INNER JOIN customer c ON h.cust_code = c.cust_code "
        countQuery += "AND h.company_id = c.company_id "
        countQuery += "INNER JOIN sales_inv_history_dtl d ON h.trans_no = d.trans_no "
        countQuery += "AND h.company_id = d.company_id "
        countQuery += "LEFT JOIN stock s ON s.stock_code = d.stock_code AND s.company_id = d.company_id "
        countQuery += "$whereQuery "
        countQuery += "GROUP BY h.trans_no $orderBy"

        Log.d("quill", countQuery)
        val cursor = myDataBase!!.rawQuery(countQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val tempHist = SalesInvHist()
                tempHist.trans_no = cursor.getString(0) ?: ""
                tempHist.created_at = cursor.getString(1) ?: ""
                tempHist.cust_code = cursor.getString(2) ?: ""
                tempHist.cust_name = cursor.getString(3) ?: ""
                tempHist.cust_name2 = cursor.getString(4) ?: ""
                tempHist.term = cursor.getString(5) ?: ""
                tempHist.agent = cursor.getString(6) ?: ""
                // total_amt is the header's own amount, the same on every folded row, not a sum of
                // the detail lines.
                tempHist.total_amt = cursor.getDouble(7)
                tempHist.trans_id = cursor.getLong(8)
                tempHist.company_id = cursor.getInt(9)

                histList.add(tempHist)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return histList
    }

    fun getSalesInvHistoryDtl(
        whereQuery: String,
        orderBy: String
    ): ArrayList<SalesInvHistDtl> {
        val dtlList = ArrayList<SalesInvHistDtl>()
        openDatabase()

        // d.seq is selected as column 11 but not copied into the model.
        var countQuery =
            "SELECT d.stock_code, d.description, d.description2, d.remark_dtl1, d.quantity, "
        countQuery += "d.uom, d.unit_price, d.tax_code, d.disc_pattern, d.sub_total, su.ref_cost, d.seq "
        countQuery += "FROM sales_inv_history h "
        countQuery += " INNER JOIN sales_inv_history_dtl d "
        countQuery += "ON h.trans_no = d.trans_no "
        countQuery += "AND h.company_id = d.company_id "

        countQuery += "LEFT JOIN stock_uom su "
        countQuery += "ON d.stock_code = su.stock_code "
        countQuery += "AND d.uom = su.uom "
        countQuery += "AND d.company_id = su.company_id "
        // whereQuery must be empty or start with WHERE. Without it, every history line of every
        // company is returned.
        countQuery += "$whereQuery $orderBy"

        Log.d("quill", countQuery)
        val cursor = myDataBase!!.rawQuery(countQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val tempDtl = SalesInvHistDtl()
                tempDtl.stock_code = cursor.getString(0) ?: ""
                tempDtl.description = cursor.getString(1) ?: ""
                tempDtl.description2 = cursor.getString(2) ?: ""
                tempDtl.remark_dtl1 = cursor.getString(3) ?: ""
                tempDtl.quantity = cursor.getDouble(4)
                tempDtl.uom = cursor.getString(5) ?: ""
                tempDtl.unit_price = cursor.getDouble(6)
                tempDtl.tax_code = cursor.getString(7) ?: ""
                tempDtl.disc_pattern = cursor.getString(8) ?: ""
                tempDtl.sub_total = cursor.getDouble(9)
                // ref_cost comes from a LEFT JOIN on stock_uom, so it can be NULL for a line whose
                // code and uom have no stock_uom row.
                tempDtl.ref_cost = cursor.getDouble(10)

                dtlList.add(tempDtl)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return dtlList
    }

    fun getSalesInvHistoryForSalesEnquiry(
        whereQuery: String,
        orderBy: String
    ): ArrayList<HashMap<String, String>> {
        val histList = ArrayList<HashMap<String, String>>()
        openDatabase()

        // There is no GROUP BY, so each invoice line becomes its own map. The inner join on
        // customer drops lines whose customer is not stored.
        var countQuery = "SELECT h.cust_code, c.cust_name, c.cust_name2, "
        countQuery += "d.stock_code, d.description, d.quantity, d.uom, d.unit_price, "
        countQuery += "d.disc_pattern, h.trans_no, DATE(h.created_at) "
        countQuery += "FROM sales_inv_history h "
        countQuery += "INNER JOIN sales_inv_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id "
        countQuery += "INNER JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id "

        countQuery += "LEFT JOIN stock s ON s.stock_code = d.stock_code AND s.company_id = d.company_id "

        countQuery += "$whereQuery $orderBy"

        print(countQuery)
        val cursor = myDataBase!!.rawQuery(countQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val tempHistData = HashMap<String, String>()
                tempHistData["cust_code"] = cursor.getString(0) ?: ""
                tempHistData["cust_name"] = cursor.getString(1) ?: ""
                tempHistData["cust_name2"] = cursor.getString(2) ?: ""
                tempHistData["stock_code"] = cursor.getString(3) ?: ""
                tempHistData["description"] = cursor.getString(4) ?: ""
                // Numbers are read as text. A stored REAL quantity of 2 comes back as "2.0", not
                // "2".
                tempHistData["quantity"] = cursor.getString(5) ?: ""
                tempHistData["uom"] = cursor.getString(6) ?: ""
                tempHistData["unit_price"] = cursor.getString(7) ?: ""
                tempHistData["disc_pattern"] = cursor.getString(8) ?: ""
                tempHistData["trans_no"] = cursor.getString(9) ?: ""
                tempHistData["created_at"] = cursor.getString(10) ?: ""

                histList.add(tempHistData)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return histList
    }

    // SALES HIST
    fun insertIntoSalesDoHistory(tempList: ArrayList<SalesDoHist>) {
        openDatabase()

        // All headers go into temp_sales_do_history in one transaction. getSalesDOHistory and
        // getCustListSalesDo read sales_do_history instead.
        myDataBase!!.beginTransaction()
        val listSize = tempList.size
        for (i in 0 until listSize) {
            val tempHist = tempList[i]

            val insertMap = ContentValues()
            insertMap.put("trans_id", tempHist.trans_id)
            insertMap.put("company_name", tempHist.company_name)
            insertMap.put("company_id", tempHist.company_id)
            insertMap.put("cust_code", tempHist.cust_code)
            insertMap.put("cust_name", tempHist.cust_name)
            insertMap.put("cust_name2", tempHist.cust_name2)
            insertMap.put("cust_tax_code", tempHist.cust_tax_code)
            insertMap.put("cust_tax_rate", tempHist.cust_tax_rate)
            insertMap.put("cust_price_tag", tempHist.cust_price_tag)
            insertMap.put("currency_code", tempHist.currency_code)
            insertMap.put("currency_rate", tempHist.currency_rate)
            insertMap.put("area", tempHist.area)
            insertMap.put("country", tempHist.country)
            insertMap.put("agent", tempHist.agent)
            insertMap.put("term", tempHist.term)
            insertMap.put("bef_tax_amt", tempHist.bef_tax_amt)
            insertMap.put("tax_amt", tempHist.tax_amt)
            insertMap.put("total_amt", tempHist.total_amt)
            insertMap.put("one_cent_adj", tempHist.one_cent_adj)
            insertMap.put("five_cent_adj", tempHist.five_cent_adj)
            insertMap.put("is_one_cent", tempHist.is_one_cent)
            insertMap.put("is_five_cent", tempHist.is_five_cent)
            insertMap.put("trans_no", tempHist.trans_no)
            insertMap.put("trans_type", tempHist.trans_type)
            // trans_status is written as 0 whatever the incoming record holds, matching the
            // invoice history insert.
            insertMap.put("trans_status", 0)
            insertMap.put("trans_item_count", tempHist.trans_item_count)
            insertMap.put("is_cancelled", tempHist.is_cancelled)
            insertMap.put("is_tax_inclusive", tempHist.is_tax_inclusive)
            insertMap.put("is_confirm", tempHist.is_confirm)
            insertMap.put("created_at", tempHist.created_at)
            insertMap.put("created_by", tempHist.created_by)
            insertMap.put("updated_at", tempHist.updated_at)
            insertMap.put("updated_by", tempHist.updated_by)
            insertMap.put("sent_at", tempHist.sent_at)
            insertMap.put("app_version", tempHist.app_version)
            insertMap.put("print_count", tempHist.print_count)
            insertMap.put("project", tempHist.project)
            insertMap.put("latitude", tempHist.latitude)
            insertMap.put("longitude", tempHist.longitude)
            insertMap.put("address1", tempHist.address1)
            insertMap.put("address2", tempHist.address2)
            insertMap.put("address3", tempHist.address3)
            insertMap.put("address4", tempHist.address4)
            insertMap.put("phone", tempHist.phone)
            insertMap.put("fax", tempHist.fax)
            insertMap.put("email", tempHist.email)
            insertMap.put("attention", tempHist.attention)
            insertMap.put("branch_type", tempHist.branch_type)
            insertMap.put("branch_name", tempHist.branch_name)
            insertMap.put("d_address1", tempHist.d_address1)
            insertMap.put("d_address2", tempHist.d_address2)
            insertMap.put("d_address3", tempHist.d_address3)
            insertMap.put("d_address4", tempHist.d_address4)
            insertMap.put("d_phone", tempHist.d_phone)
            insertMap.put("d_fax", tempHist.d_fax)
            insertMap.put("d_email", tempHist.d_email)
            insertMap.put("d_attention", tempHist.d_attention)
            insertMap.put("credit_limit_ctrl", tempHist.credit_limit_ctrl)
            insertMap.put("overdue_ctrl", tempHist.overdue_ctrl)
            insertMap.put("remark1", tempHist.remark1)
            insertMap.put("remark2", tempHist.remark2)
            insertMap.put("remark3", tempHist.remark3)
            insertMap.put("remark4", tempHist.remark4)
            insertMap.put("remark5", tempHist.remark5)
            insertMap.put("user_type", tempHist.user_type)
            insertMap.put("sync_count", tempHist.sync_count)
            insertMap.put("id", tempHist.id)

            // Insert into local database
            myDataBase!!.insert("temp_sales_do_history", null, insertMap)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
    }

    fun insertIntoSalesDoHistoryDtl(tempList: ArrayList<SalesDoHistDtl>) {
        openDatabase()

        // Detail lines go into temp_sales_do_history_dtl in one transaction, with id, trans_no and
        // company_id taken from the model.
        myDataBase!!.beginTransaction()
        val listSize = tempList.size
        for (i in 0 until listSize) {
            val tempDtl = tempList[i]

            val insertMap = ContentValues()
            insertMap.put("id", tempDtl.id)
            insertMap.put("trans_id", tempDtl.trans_id)
            insertMap.put("stock_id", tempDtl.stock_id)
            insertMap.put("stock_code", tempDtl.stock_code)
            insertMap.put("description", tempDtl.description)
            insertMap.put("description2", tempDtl.description2)
            insertMap.put("description3", tempDtl.description3)
            insertMap.put("uom", tempDtl.uom)
            insertMap.put("rate", tempDtl.rate)
            insertMap.put("unit_price", tempDtl.unit_price)
            insertMap.put("quantity", tempDtl.quantity)
            insertMap.put("disc_pattern", tempDtl.disc_pattern)
            insertMap.put("disc_total_amt", tempDtl.disc_total_amt)
            insertMap.put("sub_total", tempDtl.sub_total)
            insertMap.put("tax_amt", tempDtl.tax_amt)
            insertMap.put("tax_inc_amt", tempDtl.tax_inc_amt)
            insertMap.put("tax_code", tempDtl.tax_code)
            insertMap.put("tax_rate", tempDtl.tax_rate)
            insertMap.put("is_tax_inclusive", tempDtl.is_tax_inclusive)
            insertMap.put("project", tempDtl.project)
            insertMap.put("location", tempDtl.location)
            insertMap.put("seq", tempDtl.seq)
            insertMap.put("delivery_date", tempDtl.delivery_date)
            insertMap.put("printable", tempDtl.printable)
            insertMap.put("barcode", tempDtl.barcode)
            insertMap.put("type", tempDtl.type)
            insertMap.put("img_path", tempDtl.img_path)
            insertMap.put("remark_dtl1", tempDtl.remark_dtl1)
            insertMap.put("remark_dtl2", tempDtl.remark_dtl2)
            insertMap.put("remark_dtl3", tempDtl.remark_dtl3)
            insertMap.put("remark_dtl4", tempDtl.remark_dtl4)
            insertMap.put("remark_dtl5", tempDtl.remark_dtl5)
            insertMap.put("remark_dtl6", tempDtl.remark_dtl6)
            insertMap.put("remark_dtl7", tempDtl.remark_dtl7)
            insertMap.put("remark_dtl8", tempDtl.remark_dtl8)
            insertMap.put("remark_dtl9", tempDtl.remark_dtl9)
            insertMap.put("remark_dtl10", tempDtl.remark_dtl10)
            insertMap.put("sync_count", tempDtl.sync_count)
            insertMap.put("trans_no", tempDtl.trans_no)
            insertMap.put("company_id", tempDtl.company_id)

            // Insert into local database
            myDataBase!!.insert("temp_sales_do_history_dtl", null, insertMap)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
    }

    fun getCustListSalesDo(): ArrayList<Customer> {
        val customerList = ArrayList<Customer>()
        openDatabase()

        // Same query shape as custListSalesInv, over delivery order history: one row per customer,
        // sorted by name.
        var countQuery = "SELECT c.company_id, c.cust_code, c.cust_name, c.cust_name2 "
        countQuery += "FROM sales_do_history a "
        countQuery += "INNER JOIN customer c "
        countQuery += "ON a.cust_code = c.cust_code "
        countQuery += "AND a.company_id = c.company_id "
        countQuery += "WHERE a.company_id = $compID "
        countQuery += "GROUP BY c.cust_code "
        countQuery += "ORDER BY c.cust_name ASC"

        Log.d("quill", countQuery)
        val cursor = myDataBase!!.rawQuery(countQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val tempCustomer = Customer()
                tempCustomer.company_id = cursor.getInt(0)
                tempCustomer.cust_code = cursor.getString(1) ?: ""
                tempCustomer.cust_name = cursor.getString(2) ?: ""
                tempCustomer.cust_name2 = cursor.getString(3) ?: ""

                customerList.add(tempCustomer)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return customerList
    }

    fun getSalesDOHistory(whereQuery: String, orderBy: String): ArrayList<SalesDoHist> {
        val histList = ArrayList<SalesDoHist>()
        openDatabase()

        // Same query shape as getSalesInvHistory, over the delivery order tables. whereQuery must
        // be empty or start with WHERE.
        var countQuery = "SELECT h.trans_no, DATE(h.created_at), h.cust_code, c.cust_name, c.cust_name2, "
        countQuery += "h.term, h.agent, h.total_amt, h.trans_id, h.company_id "
        countQuery += "FROM sales_do_history h "
        countQuery += "INNER JOIN customer c ON h.cust_code = c.cust_code "
        countQuery += "AND h.company_id = c.company_id "
        countQuery += "INNER JOIN sales_do_history_dtl d ON h.trans_no = d.trans_no "
        countQuery += "AND h.company_id = d.company_id "
        countQuery += "LEFT JOIN stock s ON s.stock_code = d.stock_code AND s.company_id = d.company_id "
        countQuery += "$whereQuery "
        countQuery += "GROUP BY h.trans_no $orderBy"

        Log.d("quill", countQuery)
        val cursor = myDataBase!!.rawQuery(countQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val tempHist = SalesDoHist()
                tempHist.trans_no = cursor.getString(0) ?: ""
                tempHist.created_at = cursor.getString(1) ?: ""
                tempHist.cust_code = cursor.getString(2) ?: ""
                tempHist.cust_name = cursor.getString(3) ?: ""
                tempHist.cust_name2 = cursor.getString(4) ?: ""
                tempHist.term = cursor.getString(5) ?: ""
                tempHist.agent = cursor.getString(6) ?: ""
                // total_amt is the header amount shared by the folded rows, not a sum of the
                // lines.
                tempHist.total_amt = cursor.getDouble(7)
                tempHist.trans_id = cursor.getLong(8)
                tempHist.company_id = cursor.getInt(9)

                histList.add(tempHist)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return histList
    }

    fun getSalesDOHistoryDtl(whereQuery: String, orderBy: String): ArrayList<SalesDoHistDtl> {
        val tempList = ArrayList<SalesDoHistDtl>()
        openDatabase()
        // whereQuery goes straight after the joins, so it must carry its own WHERE keyword or be
        // empty. orderBy must be a whole ORDER BY clause or empty.
        val sql = "SELECT d.stock_code, d.description, d.description2, d.remark_dtl1, d.quantity, d.uom, d.unit_price, " +
                "d.tax_code, d.disc_pattern, d.sub_total, su.ref_cost, d.seq " +
                "FROM sales_do_history h " +
                " INNER JOIN sales_do_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                "LEFT JOIN stock_uom su ON d.stock_code = su.stock_code AND d.uom = su.uom AND d.company_id = su.company_id " +
                whereQuery + " " + orderBy
        Log.d("devlog", sql)
        val cursor = myDataBase!!.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            do {
                val data = SalesDoHistDtl()
                data.stock_code = cursor.getString(0) ?: ""
                data.description = cursor.getString(1) ?: ""
                data.description2 = cursor.getString(2) ?: ""
                data.remark_dtl1 = cursor.getString(3) ?: ""
                data.quantity = cursor.getDouble(4)
                data.uom = cursor.getString(5) ?: ""
                data.unit_price = cursor.getDouble(6)
                data.tax_code = cursor.getString(7) ?: ""
                data.disc_pattern = cursor.getString(8) ?: ""
                data.sub_total = cursor.getDouble(9)
                // ref_cost comes from a LEFT JOIN, so it can be NULL when the stock code and uom
                // have no stock_uom row.
                data.ref_cost = cursor.getDouble(10)
                tempList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * The query must return at least two columns. The first is stored under "h" and the second
     * under "d". A NULL is stored as an empty string, so a value is never null.
     */
    fun getReportFilterData(query: String): ArrayList<HashMap<Any, Any>> {
        val tempList = ArrayList<HashMap<Any, Any>>()
        openDatabase()
        print(query)
        val cursor = myDataBase!!.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            do {
                val data = HashMap<Any, Any>()
                data["h"] = cursor.getString(0) ?: ""
                data["d"] = cursor.getString(1) ?: ""
                tempList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * All rows go in one transaction, so the batch is committed once rather than once per row.
     */
    fun insertIntoSyncLog(tempList: ArrayList<SyncLog>): Boolean {
        openDatabase()

        myDataBase!!.beginTransaction()
        // Rows are built one by one with id from the model, and all commit at endTransaction.
        tempList.forEach {
            val contentValues = ContentValues()
            contentValues.put("id", it.id)
            contentValues.put("company_id", it.company_id)
            contentValues.put("module_id", it.module_id)
            contentValues.put("sub_module_id", it.sub_module_id)
            contentValues.put("created_at", it.created_at)
            contentValues.put("finished_at", it.finished_at)
            contentValues.put("status", it.status)
            myDataBase!!.insert("sync_log", null, contentValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getSyncLog(moduleID: Int, subModuleID: Int): ArrayList<SyncLog> {
        val tempList = ArrayList<SyncLog>()
        openDatabase()
        // The column reads below depend on sync_log's column order, because the query uses SELECT
        // *.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM sync_log WHERE module_id = " + moduleID + " AND sub_module_id = " + subModuleID + " AND company_id = " + compID, null)
        if (cursor.moveToFirst()) {
            do {
                val data = SyncLog()
                // Positions 0 to 6 are id, company_id, module_id, sub_module_id, created_at,
                // finished_at and status.
                data.id = cursor.getInt(0)
                data.company_id = cursor.getInt(1)
                data.module_id = cursor.getInt(2)
                data.sub_module_id = cursor.getInt(3)
                data.created_at = cursor.getString(4)
                data.finished_at = cursor.getString(5)
                data.status = cursor.getString(6)
                tempList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * All rows go in one transaction, so the batch is committed once rather than once per row.
     */
    fun insertIntoOutstandingSO(tempList: ArrayList<SalesOutstandingSO>): Boolean {
        openDatabase()

        myDataBase!!.beginTransaction()
        // No id is put, so the table assigns row keys. Each outstanding line carries its order,
        // transfer and outstanding quantities as given.
        tempList.forEach {
            val contentValues = ContentValues()
            contentValues.put("company_id", it.company_id)
            contentValues.put("cust_code", it.cust_code)
            contentValues.put("cust_name", it.cust_name)
            contentValues.put("cust_name2", it.cust_name2)
            contentValues.put("trans_no", it.trans_no)
            contentValues.put("created_at", it.created_at)
            contentValues.put("agent", it.agent)
            contentValues.put("term", it.term)
            contentValues.put("total_amt", it.total_amt)
            contentValues.put("stock_id", it.stock_id)
            contentValues.put("stock_code", it.stock_code)
            contentValues.put("description", it.description)
            contentValues.put("description2", it.description2)
            contentValues.put("description3", it.description3)
            contentValues.put("uom", it.uom)
            contentValues.put("unit_price", it.unit_price)
            contentValues.put("order_qty", it.order_qty)
            contentValues.put("transfer_qty", it.transfer_qty)
            contentValues.put("outstanding_qty", it.outstanding_qty)
            contentValues.put("outstanding_amount", it.outstanding_amount)
            contentValues.put("sync_count", it.sync_count)
            myDataBase!!.insert("sales_outstanding_so", null, contentValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getOutstandingSO(whereQuery: String, orderBy: String): ArrayList<SalesOutstandingSO> {
        val tempList = ArrayList<SalesOutstandingSO>()
        openDatabase()
        // whereQuery sits between the joins and GROUP BY, so it must be empty or start with WHERE.
        // orderBy must be empty or a full ORDER BY clause. GROUP BY folds rows repeated by the
        // joins into one per order, stock code and uom. The INNER JOIN on customer drops orders
        // whose customer is not stored locally.
        val sql = "SELECT so.trans_no, DATE(so.created_at), so.cust_code, so.cust_name, so.cust_name2, " +
                "so.stock_code, so.description, so.description2, so.uom, so.order_qty, so.transfer_qty, so.outstanding_qty, so.outstanding_amount, so.term, so.agent " +
                "FROM sales_outstanding_so so INNER JOIN customer c ON c.cust_code = so.cust_code " +
                "LEFT JOIN stock s ON s.stock_code = so.stock_code " +
                whereQuery + " GROUP BY so.trans_no, so.stock_code, so.uom " + orderBy
        Log.d("devlog", sql)
        val cursor = myDataBase!!.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            do {
                val data = SalesOutstandingSO()
                data.trans_no = cursor.getString(0) ?: ""
                // DATE() keeps only the YYYY-MM-DD part of created_at.
                data.created_at = cursor.getString(1) ?: ""
                data.cust_code = cursor.getString(2) ?: ""
                data.cust_name = cursor.getString(3) ?: ""
                data.cust_name2 = cursor.getString(4) ?: ""
                data.stock_code = cursor.getString(5) ?: ""
                data.description = cursor.getString(6) ?: ""
                data.description2 = cursor.getString(7) ?: ""
                data.uom = cursor.getString(8) ?: ""
                // The quantities and amount are read straight from each folded row, not summed by
                // the GROUP BY.
                data.order_qty = cursor.getDouble(9)
                data.transfer_qty = cursor.getDouble(10)
                data.outstanding_qty = cursor.getDouble(11)
                data.outstanding_amount = cursor.getDouble(12)
                data.term = cursor.getString(13) ?: ""
                data.agent = cursor.getString(14) ?: ""
                tempList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    fun getCustListOutstdSO(): ArrayList<Customer> {
        val tempList = ArrayList<Customer>()
        openDatabase()
        // DISTINCT gives each code and name pair once, however many outstanding lines that
        // customer has. Only customers present in the customer table are listed.
        val sql = "SELECT DISTINCT so.cust_code, so.cust_name FROM sales_outstanding_so so " +
                "INNER JOIN customer c ON so.cust_code = c.cust_code WHERE so.company_id = " + compID
        Log.d("devlog", sql)
        val cursor = myDataBase!!.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            do {
                val data = Customer()
                data.cust_code = cursor.getString(0) ?: ""
                data.cust_name = cursor.getString(1) ?: ""
                tempList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * All rows go in one transaction, so the batch is committed once rather than once per row.
     */
    fun insertIntoCustPaymentKnockOff(tempList: ArrayList<CustPaymentKnockOff>): Boolean {
        openDatabase()

        myDataBase!!.beginTransaction()
        // No id is put. outstanding_amt is stored as given, and updateCustomerPaymentKnockoff
        // later lowers it.
        tempList.forEach {
            val contentValues = ContentValues()
            contentValues.put("company_id", it.company_id)
            contentValues.put("trans_no", it.trans_no)
            contentValues.put("created_at", it.created_at)
            contentValues.put("trans_type", it.trans_type)
            contentValues.put("cust_code", it.cust_code)
            contentValues.put("cust_name", it.cust_name)
            contentValues.put("agent", it.agent)
            contentValues.put("total_amt", it.total_amt)
            contentValues.put("outstanding_amt", it.outstanding_amt)
            contentValues.put("due_date", it.due_date)
            contentValues.put("term", it.term)
            myDataBase!!.insert("customer_payment_knockoff", null, contentValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getCustPaymentKnockOff(): ArrayList<CustPaymentKnockOff> {
        val list = ArrayList<CustPaymentKnockOff>()
        openDatabase()
        // The inner query makes one row per customer and payment. total_pay sums that payment's
        // knock-offs, and the outer query subtracts the summed payments per customer. For example,
        // invoices of 100 and 50 and one payment knocking off 30 give 150 - 30 = 120. HAVING drops
        // customers whose balance is zero or below.
        val sql = "SELECT *, total_outstanding - SUM(total_pay) as final_outstanding FROM " +
                        "(SELECT a.company_id, a.trans_no, a.created_at, a.trans_type, a.cust_code, a.cust_name, a.agent, a.total_amt, " +
                        "sum(outstanding_amt) as total_outstanding, a.due_date, a.term, SUM(COALESCE(c.ko_pay_amt, 0.00)) as total_pay " +
                        "FROM customer_payment_knockoff a " +
                        "INNER JOIN customer cust ON cust.company_id = a.company_id AND cust.cust_code = a.cust_code " +
                        "LEFT JOIN temp_payment b ON a.company_id = b.company_id AND a.cust_code = b.cust_code AND b.is_cancelled = 0 " +
                        "LEFT JOIN temp_payment_dtl c ON b.id = c.trans_id AND a.trans_no = c.ko_trans_no " +
                        "WHERE a.company_id = " + compID + " " +
                        "GROUP BY a.cust_code, b.id ORDER BY a.cust_code ASC) GROUP BY cust_code HAVING final_outstanding > 0"
        Log.d("devlog", sql)
        val cursor = myDataBase!!.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            do {
                val data = CustPaymentKnockOff()
                // The outer query groups by customer, so the document columns read here come from
                // one of that customer's inner rows. No rule picks which one.
                data.company_id = cursor.getInt(0)
                data.trans_no = cursor.getString(1) ?: ""
                data.created_at = cursor.getString(2) ?: ""
                data.trans_type = cursor.getInt(3)
                data.cust_code = cursor.getString(4) ?: ""
                data.cust_name = cursor.getString(5) ?: ""
                data.agent = cursor.getString(6) ?: ""
                data.total_amt = cursor.getDouble(7)
                // Column 8, the inner outstanding sum, is skipped on purpose, so outstanding_amt
                // holds the net balance after payments rather than the gross one.
                data.due_date = cursor.getString(9) ?: ""
                data.term = cursor.getString(10) ?: ""
                // column 12 is final_outstanding
                data.outstanding_amt = cursor.getDouble(12)
                list.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun getKnockOffTrans(custCode: String, payID: Long): ArrayList<CustPaymentKnockOff> {
        val list = ArrayList<CustPaymentKnockOff>()
        openDatabase()
        // The payment with id payID is left out, so while it is being edited its own knock-offs do
        // not reduce the amounts it can apply. For example, 100 outstanding less 40 from other
        // payments leaves 60. Cancelled payments never count. Each invoice becomes one row, oldest
        // first, and settled invoices are dropped.
        val sql = "SELECT a.company_id, a.trans_no, a.created_at, a.trans_type, a.cust_code, a.cust_name, a.agent, " +
                "a.total_amt, a.outstanding_amt - SUM(COALESCE(c.ko_pay_amt, 0.00)) as total_outstanding, a.due_date, a.term " +
                "FROM customer_payment_knockoff a " +
                "LEFT JOIN temp_payment b ON a.company_id = b.company_id AND a.cust_code = b.cust_code AND b.is_cancelled = 0 AND b.id <> $payID " +
                "LEFT JOIN temp_payment_dtl c ON b.id = c.trans_id AND a.trans_no = c.ko_trans_no " +
                "WHERE a.company_id = " + compID + " AND a.cust_code = ? " +
                "GROUP BY a.trans_no HAVING total_outstanding > 0 ORDER BY a.created_at ASC"
        // custCode is passed as a bound argument, so it is not pasted into the SQL text.
        val cursor = myDataBase!!.rawQuery(sql, arrayOf(custCode))
        if (cursor.moveToFirst()) {
            do {
                val data = CustPaymentKnockOff()
                // total_amt is the document's own total. outstanding_amt below is the balance
                // after other payments' knock-offs.
                data.company_id = cursor.getInt(0)
                data.trans_no = cursor.getString(1) ?: ""
                data.created_at = cursor.getString(2) ?: ""
                data.trans_type = cursor.getInt(3)
                data.cust_code = cursor.getString(4) ?: ""
                data.cust_name = cursor.getString(5) ?: ""
                data.agent = cursor.getString(6) ?: ""
                data.total_amt = cursor.getDouble(7)
                data.outstanding_amt = cursor.getDouble(8)
                data.due_date = cursor.getString(9) ?: ""
                data.term = cursor.getString(10) ?: ""
                list.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * All rows go in one transaction, so the batch is committed once rather than once per row.
     */
    fun insertIntoPaymentMethod(tempList: ArrayList<PaymentMethod>): Boolean {
        openDatabase()

        myDataBase!!.beginTransaction()
        // Every column, including id, comes from the model, and the list commits as one
        // transaction.
        tempList.forEach {
            val contentValues = ContentValues()
            contentValues.put("id", it.id)
            contentValues.put("company_id", it.company_id)
            contentValues.put("payment_method", it.payment_method)
            contentValues.put("bank_account", it.bank_account)
            contentValues.put("journal_type", it.journal_type)
            contentValues.put("is_active", it.is_active)
            myDataBase!!.insert("payment_method", null, contentValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getPaymentMethod(): ArrayList<PaymentMethod> {
        val list = ArrayList<PaymentMethod>()
        openDatabase()
        // The column reads below depend on payment_method's column order, because the query uses
        // SELECT *.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM payment_method WHERE company_id = " + compID, null)
        if (cursor.moveToFirst()) {
            do {
                val data = PaymentMethod()
                // The positions assume id, company_id, payment_method, bank_account, journal_type,
                // is_active in that order.
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.payment_method = cursor.getString(2) ?: ""
                data.bank_account = cursor.getString(3) ?: ""
                data.journal_type = cursor.getString(4) ?: ""
                // is_active is read as text rather than as a number.
                data.is_active = cursor.getString(5) ?: ""
                list.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * All rows go in one transaction, so the batch commits together. SQLiteDatabase.insert returns
     * -1 on a constraint conflict instead of throwing. A rejected row is skipped, the rest still
     * commit, and true is returned regardless.
     */
    fun insertIntoReportSection(tempList: ArrayList<ReportSection>): Boolean {
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()
        // Each section keeps its id from the model.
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
        // There is no ORDER BY, so sections come back in whatever order SQLite returns them.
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
                // The list can never be null, so the !! check always passes.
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
        // No id is put. Each link holds the section name that getReportHasModule matches on,
        // together with its company.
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

    /**
     * Called by getReportSection for each section while that method's connection is open. Its own
     * open and close only move openCount up and back down.
     */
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
                // Positions 0 to 3 must be section, sub_module, udf and company_id, because the
                // query uses SELECT *.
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
        // All columns come from the model. valid_from and valid_to must be "" or zero-padded
        // yyyy-MM-dd text for the date checks in getStockPriceTag to work.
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

        // Any type other than 0, including negative values, takes the price-tag branch.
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
                // One StockPriceTag per matching row, in descending quantity order.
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

        // Only the source of stock code and uom differs from getStockPriceTag. The SQL text and
        // the number of placeholders are the same.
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

        // The column positions here must match those in getStockPriceTag, because both select
        // pt.*.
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
        // Every row keeps its id from the model.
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
        // ORDER BY id gives callers labels in the same order on every call.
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
        // The id comes from the model, so a setting keeps the same id across syncs.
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
                // Positions assume id, setting and value, in that order. setting and value keep
                // getString's result, so a NULL arrives as null.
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

    /**
     * checkDbVersion calls this with the stored version whenever that number is below DB_VERSION.
     */
    private fun alterTableInDb(ver: Int) {
    }
}

package com.galletix.rainsales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.rainsales.model.Company
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Module
import com.galletix.rainsales.model.SalesInvHist
import com.galletix.rainsales.model.SalesInvHistDtl
import com.galletix.rainsales.model.UserHasSetting
import java.util.ArrayList

/**
 * Each public method opens the database with openDatabase, runs its query or batch, and closes it
 * with closeDataBase before returning. No cursor or handle is held between calls.
 */
class DatabaseManager : SQLiteOpenHelper {

    private var myDataBase: SQLiteDatabase? = null
    /**
     * Company scope for the reads that filter by company, interpolated straight into their SQL. It
     * is an Int, so the inserted text is always a plain number. Until it is set to another value
     * it is 0, and those reads only match rows whose company_id is 0.
     */
    private var compID: Int = 0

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

    fun getCompanyInfo(): ArrayList<CompanyInfo> {

        val companyInfoList = ArrayList<CompanyInfo>()

        this.openDatabase()
        // Table a contributes only company_name, so the "id" column read below is company_info's
        // own id, not the company's. Only info rows for the current compID are returned. With no
        // matching row the list is empty; with several rows it has several entries.
        val selectQuery2 = "SELECT a.company_name, b.* FROM company a " +
                "INNER JOIN company_info b ON a.id = b.company_id " +
                "WHERE a.id = $compID"
        val cursor = myDataBase!!.rawQuery(selectQuery2, null)
        if (cursor.moveToFirst()) {
            do {
                val companyInfo = CompanyInfo()
                companyInfo.company_name =
                    cursor.getString(cursor.getColumnIndex("company_name"))
                companyInfo.id =
                    Integer.parseInt(cursor.getString(cursor.getColumnIndex("id")))
                companyInfo.company_id =
                    Integer.parseInt(cursor.getString(cursor.getColumnIndex("company_id")))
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
                companyInfo._tax = 0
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
            newValue.put("is_one_cent", salesInvHistory.is_one_cent())
            newValue.put("is_five_cent", salesInvHistory.is_five_cent())
            newValue.put("trans_no", salesInvHistory.trans_no)
            newValue.put("trans_type", salesInvHistory.trans_type)
            // trans_status is always stored as 0, whatever value the incoming record carries.
            newValue.put("trans_status", 0)
            newValue.put("trans_item_count", salesInvHistory.trans_item_count)
            newValue.put("is_cancelled", salesInvHistory.is_cancelled())
            newValue.put("is_tax_inclusive", salesInvHistory.is_tax_inclusive())
            newValue.put("is_confirm", salesInvHistory.is_confirm())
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
            newValue.put("is_tax_inclusive", SalesInvHistoryDtl.is_tax_inclusive())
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

}

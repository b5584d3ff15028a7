package com.galletix.rainsales.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.rainsales.model.PriceRule
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.StockBrand
import com.galletix.rainsales.model.StockCategory
import com.galletix.rainsales.model.StockGroup
import com.galletix.rainsales.model.StockImage
import com.galletix.rainsales.model.StockUOM
import com.galletix.rainsales.model.UserHasCompany
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.model.UserInfo

/**
 * SQLite access helper for stock, user and setting tables. Every method opens the database, reads
 * or writes, then closes it, so returned lists are fully built before the connection goes away.
 */
class DatabaseManager : SQLiteOpenHelper {

    private var myDataBase: SQLiteDatabase? = null
    /**
     * Reads of company-scoped tables filter on this value. It starts at 0, so those queries only
     * match company_id 0 until it changes.
     */
    private var compID = 0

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

        val selectQuery =
            "SELECT id, caption, value FROM user_has_setting WHERE company_id = $compID AND setting_id = $settingID ORDER BY CAST(value AS INTEGER) ASC"

        val cursor: Cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val model = PriceRule().apply {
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

}

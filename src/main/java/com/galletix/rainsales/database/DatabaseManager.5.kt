package com.galletix.rainsales.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.model.CustomerAging
import com.galletix.rainsales.model.CustomerInfo
import com.galletix.rainsales.model.Stock
import java.util.ArrayList

class DatabaseManager(context: Context) : SQLiteOpenHelper(
    context, DATABASE_NAME, null,
    DATABASE_VERSION
) {
    private var myDataBase: SQLiteDatabase? = null
    private var compID = 0

    fun getCustomerInfo(whereSql: String, orderBy: String): ArrayList<CustomerInfo> {
        val list = ArrayList<CustomerInfo>()
        openDatabase()
        val rawQuery =
            "SELECT * FROM customer_info " + whereSql + " " + orderBy
        val cursor = myDataBase!!.rawQuery(rawQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val info = CustomerInfo()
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
        val rawQuery =
            ("SELECT a.company_id, a.trans_no, a.trans_type, DATE(a.created_at), a.cust_code, a.cust_name, a.agent, a.term, a.total_amt, a.pdc, a.one_month, a.two_month, a.three_month, a.four_month, a.five_month, a.six_month, a.sync_count FROM customer_aging a " +
                    "INNER JOIN customer c " +
                    "ON a.cust_code = c.cust_code AND a.company_id = c.company_id " + whereSql + " " + orderBy
                    )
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
        Log.d("devtrace", rawQuery)
        val cursor = myDataBase!!.rawQuery(rawQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val temp = Stock()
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
}

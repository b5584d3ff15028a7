package com.galletix.rainsales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.model.SalesDoHist
import com.galletix.rainsales.model.SalesDoHistDtl
import com.galletix.rainsales.model.SalesInvHist
import com.galletix.rainsales.model.SalesInvHistDtl

class DatabaseManager: SQLiteOpenHelper {
    private var myDataBase: SQLiteDatabase? = null
    private var compID: Int = 0

    val custListSalesInv: ArrayList<Customer>
        get() {
            val customerList = ArrayList<Customer>()
            openDatabase()

            var countQuery = "SELECT c.company_id, c.cust_code, c.cust_name, c.cust_name2 "
            countQuery += "FROM sales_inv_history a "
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

    fun getSalesInvHistory(whereQuery: String, orderBy: String): ArrayList<SalesInvHist> {
        val histList = ArrayList<SalesInvHist>()
        openDatabase()

        var countQuery = "SELECT h.trans_no, DATE(h.created_at), h.cust_code, c.cust_name, c.cust_name2, "
        countQuery += "h.term, h.agent, h.total_amt, h.trans_id, h.company_id "
        countQuery += "FROM sales_inv_history h "
        countQuery += "INNER JOIN customer c ON h.cust_code = c.cust_code "
        countQuery += "AND h.company_id = c.company_id "
        countQuery += "INNER JOIN sales_inv_history_dtl d ON h.trans_no = d.trans_no "
        countQuery += "AND h.company_id = d.company_id "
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

        var countQuery = "SELECT h.cust_code, c.cust_name, c.cust_name2, "
        countQuery += "d.stock_code, d.description, d.quantity, d.uom, d.unit_price, "
        countQuery += "d.disc_pattern, h.trans_no, DATE(h.created_at) "
        countQuery += "FROM sales_inv_history h "
        countQuery += "INNER JOIN sales_inv_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id "
        countQuery += "INNER JOIN customer c ON h.cust_code = c.cust_code "


        countQuery += "LEFT JOIN stock s ON s.stock_code = d.stock_code "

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

        var countQuery = "SELECT h.trans_no, DATE(h.created_at), h.cust_code, c.cust_name, c.cust_name2, "
        countQuery += "h.term, h.agent, h.total_amt, h.trans_id, h.company_id "
        countQuery += "FROM sales_do_history h "
        countQuery += "INNER JOIN customer c ON h.cust_code = c.cust_code "
        countQuery += "AND h.company_id = c.company_id "
        countQuery += "INNER JOIN sales_do_history_dtl d ON h.trans_no = d.trans_no "
        countQuery += "AND h.company_id = d.company_id "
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
}

package com.galletix.rainsales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.rainsales.model.CustPaymentKnockOff
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.model.PaymentMethod
import com.galletix.rainsales.model.SalesDoHistDtl
import com.galletix.rainsales.model.SalesOutstandingSO
import com.galletix.rainsales.model.SyncLog

/**
 * Each query method calls openDatabase first and closeDataBase before returning, and copies rows
 * into plain lists, so no cursor outlives the call. Queries that filter on compID see only that
 * company's rows.
 */
class DatabaseManager : SQLiteOpenHelper {

    private var compID = 0

    private var myDataBase: SQLiteDatabase? = null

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
}

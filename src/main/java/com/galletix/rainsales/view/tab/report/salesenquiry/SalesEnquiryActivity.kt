/*
 * Shows sales invoice history lines with a positive quantity as an HTML table in a WebView,
 * optionally limited to the customer code passed in the launching intent. onCreate runs
 * initObject, initView and initData in that order, because initData and the WHERE clause both
 * depend on dbManager and the WHERE clause also depends on cust_code. showReportData runs loadData
 * on the IO dispatcher, which queries the database and builds the whole page into webSEData, then
 * loads that string into the WebView back on the main thread. The filter menu opens
 * ReportFilterActivity, whose returned WHERE and ORDER BY clauses go through the same
 * showReportData path.
 */
package com.galletix.rainsales.view.tab.report.salesenquiry

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.view.tab.report.filter.ReportFilterActivity
import com.galletix.rainsales.view.tab.END_REPORT_FILTER_REQUEST
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesEnquiryActivity : AppCompatActivity() {
    /**
     * Filled by loadData on the IO thread and read on the main thread only after withContext
     * returns, so the two never touch it at once within one load.
     */
    var webSEData = ""
    private var salesEnquiryList= ArrayList<HashMap<String, String>>()
    private var userHasSettingList = ArrayList<UserHasSetting>()
    private lateinit var dbManager: DatabaseManager
    private lateinit var myPref: SharedPreferences
    lateinit var salesEnquiryWebView: WebView
    /**
     * Stays empty when the intent has no extras, which leaves the report limited only by company
     * and quantity.
     */
    private var cust_code = ""
    /**
     * Main-dispatcher scope, so code inside launch may touch views directly; SupervisorJob keeps
     * one failed child from cancelling the scope for later loads, and onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_enquiry)
        title = ""

        initObject()
        initView()
        initData()

        val whereQuery = if (cust_code.isEmpty()){
            "WHERE d.quantity > 0 AND h.company_id = ${dbManager.getCompID()}"
        }else{
            // quotes are doubled so the code stays inside the SQL string literal
            "WHERE d.quantity > 0 AND h.company_id = ${dbManager.getCompID()} AND h.cust_code = '${cust_code.replace("'", "''")}'"
        }
        // The first screen shows the 200 highest transaction numbers; a filter result later
        // replaces both clauses entirely.
        showReportData(whereQuery,"ORDER BY h.trans_no DESC LIMIT 200")
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initData(){
        userHasSettingList = dbManager.getUserHasSetting()

        val extras = intent.extras
        if(extras != null){
            // Read only when extras exist; the value is inserted into SQL by onCreate after its
            // quotes are doubled.
            cust_code = extras["cust_code"] as String
        }
    }

    private fun initView(){
        salesEnquiryWebView = findViewById(R.id.salesEnquiryWebView)
        salesEnquiryWebView.settings.javaScriptEnabled = true
        // Pinch zoom is on while the on-screen zoom buttons are hidden.
        salesEnquiryWebView.settings.builtInZoomControls = true
        salesEnquiryWebView.settings.displayZoomControls = false
        salesEnquiryWebView.settings.setSupportZoom(true)
        salesEnquiryWebView.settings.setAppCacheEnabled(false)
    }

    /**
     * Builds the page by string concatenation, one table row per map in the order the query
     * returned them, and leaves the result in webSEData instead of returning it.
     */
    internal fun loadData(whereQ: String,orderB: String){

        webSEData = ""
        salesEnquiryList = dbManager.getSalesInvHistoryForSalesEnquiry(whereQ,orderB)

        webSEData = "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=2, user-scalable=yes\">"
        webSEData += "<style> " +
                "tr { background-color: rgba(128, 128, 128, 0.06);} " +
                "th { background-color: #009051; color: white; font-size: 17px; font-family: Arial;}" +
                "td {font-family: Arial; font-size: 16px;} " +
                "td.customer {text-align: center;} " +
                "td.item {text-align: center;} " +
                "td.quantity {text-align: center;} " +
                "td.uom {text-align: center;} " +
                "td.price {text-align: center;} " +
                "td.discount {text-align: center;} " +
                "td.docnumber {text-align: center;} " +
                "td.date {text-align: center;} " +
                "td.footer-amount {text-align: right; font-weight: bold;} " +
                "tr:nth-child(even) {background-color: #f2f2f2;} " +
                "h4.header-title {text-align: left;font-family: Arial;} " +
                "</style>"
        webSEData += "<h3> Sales Enquiry </h3>"
        webSEData += "<table table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">"
        webSEData += "<thead><tr height=\"50\">" +
                "<th style=\"width: 15%;\">Customer</th>" +
                "<th style=\"width: 25%;\">Item</th>" +
                "<th style=\"width: 8%;\"> Quantity </th>" +
                "<th style=\"width: 8%;\"> UOM </th>" +
                "<th style=\"width: 10%;\"> Price </th>" +
                "<th style=\"width: 9%;\"> Discount </th>" +
                "<th style=\"width: 15%;\"> Doc Number </th>" +
                "<th style=\"width: 10%;\"> Date </th>" +
                "</thead>"
        webSEData += "<tbody>"
        // A key missing from a row map reaches htmlText as null and shows the text "null"; for
        // example a row without "uom" shows null in that column.
        for (map in salesEnquiryList) {
            webSEData += "<tr>" +
                    "<td class=\"customer\"> <b>${htmlText(map["cust_code"])}</b> <br>${htmlText(map["cust_name"])}${htmlText(map["cust_name2"])}</td>" +
                    "<td class=\"item\"> <b>${htmlText(map["stock_code"])}</b> <br>${htmlText(map["description"])}</td>" +
                    "<td class=\"quantity\">${htmlText(map["quantity"])}</td>" +
                    "<td class=\"uom\">${htmlText(map["uom"])}</td>" +
                    "<td class=\"price\">${htmlText(map["unit_price"])}</td>" +
                    "<td class=\"discount\">${htmlText(map["disc_pattern"])}</td>" +
                    "<td class=\"docnumber\">${htmlText(map["trans_no"])}</td>" +
                    "<td class=\"date\">${htmlText(map["created_at"])}</td>"+
                    "</tr>"
        }
        webSEData += "</tbody>"
        webSEData += "</table><br>" +
                "</body></html>"
    }

    /**
     * htmlEncode escapes characters such as <, > and & so database text cannot break the table
     * markup; a null value becomes the four letters null through toString.
     */
    private fun htmlText(value: String?): String = TextUtils.htmlEncode(value.toString())

    private fun showReportData(whereQ: String,orderB: String) {

        scope.launch {
            // Created inside the launch on the main thread; it cannot be dismissed by the user, so
            // only the finally block or onDestroy closes it.
            val dialog = ProgressDialog(this@SalesEnquiryActivity)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Loading....")
            progressDialog = dialog
            dialog.show()

            try {
                // Moves the query and the string building off the UI thread; loadData has finished
                // writing webSEData when this block returns.
                withContext(Dispatchers.IO) {
                    loadData(whereQ,orderB)
                }

                // A null base URL loads the page as about:blank, so the page refers to no outside
                // files.
                salesEnquiryWebView.loadDataWithBaseURL(null, webSEData, "text/html", "utf-8", null)
                salesEnquiryWebView.loadDataWithBaseURL(null, webSEData, "text/html", "utf-8", null)
            } finally {
                // Runs even when the query throws or the coroutine is cancelled, so the dialog
                // never stays up after a load ends.
                if (dialog.isShowing) dialog.dismiss()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.report_do_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the filter item is handled here; every item still passes on to the superclass.
        if (item.itemId == R.id.action_filter) {
            val intent = Intent(this,ReportFilterActivity::class.java)
            // SINGLE_TOP reuses the filter screen if it is already on top instead of stacking
            // another copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Tells the filter screen which report it is building clauses for.
            intent.putExtra("viewFrom","Sales Enquiry")
            startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == RESULT_OK) {
            // The filter screen must return both whereQuery and orderBy on RESULT_OK, because the
            // !! calls throw when either is missing.
            val whrQuery = data!!.getStringExtra("whereQuery")
            val ordBy = data.getStringExtra("orderBy")
            // Starts a new load in the same scope; an earlier load still running is not cancelled
            // and both write webSEData.
            showReportData(whrQuery!!, ordBy!!)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Set after finish so the exit animation applies to this activity closing.
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity if a load is still
        // running.
        progressDialog?.dismiss()
        progressDialog = null
        // Cancelling stops a pending load before it can touch the WebView after the activity is
        // gone.
        scope.cancel()
        super.onDestroy()
    }
}

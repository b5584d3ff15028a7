/*
 * Shows outstanding sales orders as an HTML table in a WebView. On create it loads the newest 200
 * orders for the current company. The filter menu opens ReportFilterActivity, and the where and
 * order-by clauses it returns trigger a reload. showReportData shows a non-cancelable progress
 * dialog, runs loadData on the IO dispatcher to query DatabaseManager and build HTML into webData,
 * then renders that HTML back on the main thread. reportJob and reportDialog are kept so onDestroy
 * can stop pending work and close the dialog.
 */
package com.galletix.rainsales.view.tab.report.outstandingso

import android.app.Activity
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
import com.galletix.rainsales.model.SalesOutstandingSO
import com.galletix.rainsales.view.tab.report.filter.ReportFilterActivity
import com.galletix.rainsales.view.tab.END_REPORT_FILTER_REQUEST

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OutstandingSOActivity : AppCompatActivity() {

    private lateinit var myPref: SharedPreferences

    private lateinit var dbManager:DatabaseManager

    /**
     * Rows from the most recent query; loadData replaces the whole list each time rather than
     * appending.
     */
    private var arr: ArrayList<SalesOutstandingSO> = arrayListOf()
    private var reportJob: Job? = null
    private var reportDialog: ProgressDialog? = null
    /**
     * Written by loadData on an IO thread and read on the main thread only after withContext
     * returns, so the render never sees a half-built page.
     */
    var webData = ""
    lateinit var outstdSOWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outstanding_so)
        title = ""

        initObject()
        initView()
        initData()
        // Initial query limits rows to the current company, newest first, capped at 200. It must
        // run after initObject because dbManager is lateinit.
        showReportData("WHERE so.company_id = "+dbManager.getCompID(), "ORDER BY so.created_at DESC LIMIT 200")
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initView() {
        outstdSOWebView = findViewById(R.id.outstdSOWebView)

        // Pinch zoom stays available through the built-in controls, while the on-screen zoom
        // buttons are hidden.
        outstdSOWebView.settings.javaScriptEnabled = true
        outstdSOWebView.settings.builtInZoomControls = true
        outstdSOWebView.settings.displayZoomControls = false
        outstdSOWebView.settings.setSupportZoom(true)
        outstdSOWebView.settings.setAppCacheEnabled(false)
    }

    private fun initData() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on an OK result from the filter screen; a cancelled filter leaves the current
        // report as it is.
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == Activity.RESULT_OK) {
            // Expects the filter screen to return both extras as clause strings in the same form
            // as the initial onCreate call.
            val whereQuery: String = data!!.getStringExtra("whereQuery")
            val orderBy: String = data!!.getStringExtra("orderBy")

            showReportData(whereQuery, orderBy)
        }
    }

    /**
     * Runs on the IO dispatcher, so it only builds the string and touches no views.
     */
    fun loadData(whrSql : String, orderBy : String) {
        webData=""
        arr = dbManager.getOutstandingSO(whrSql, orderBy)

        webData="<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=2, user-scalable=yes\">" +
                "<style> tr: {background-color:rgba(128, 128, 128, 0.06);} th{background-color:#009051; color:white; font-size:18px; font-family: Arial; } " +
                "td{font-family: Arial;font-size:16px} tr:nth-child(even) {background-color: #f2f2f2;}</style></head><body>"

        webData= "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=2, user-scalable=yes\">" +
                "<style> tr: {background-color:rgba(128, 128, 128, 0.06);} th{background-color:#009051; color:white; font-size:18px; font-family: Arial; } " +
                "td{font-family: Arial;font-size:16px} tr:nth-child(even) {background-color: #f2f2f2;}</style></head><body>"+
                "<h1 style= font-family: Arial>Outstanding SO Report</h1>"
        webData+="<table table-layout=fixed border=1 bordercolor=#f5f5f5 cellpadding=4 cellspacing=0 width=\"100%\">"
        // Header row fixing the column order; each data row below must emit its cells in this same
        // order.
        webData+="<tr height=\"50\"><th style=\"width: 20%;\"> Doc No. </th><th style=\"width: 20%;\"> Date </th>" +
                "<th style=\"width: 30%;\"> Customer </th><th style=\"width: 30%;\"> Item </th><th style=\"width: 5%;\"> UOM </th>" +
                "<th style=\"width: 5%;\"> Order Qty </th><th style=\"width: 5%;\"> Transfer Qty </th>"+
                "<th style=\"width: 5%;\"> Outstanding Qty </th><th style=\"width: 15%;\"> Outstanding Amount </th></tr>"

        // Every field passes through htmlText. The customer and item cells put the code on one
        // line and the names on the next.
        for (so in arr) {
            webData+= "<tr height =\"40\"><td align='center'> <b>" + htmlText(so.trans_no) + "</b></td><td align='center'> " + htmlText(so.created_at) + "</td><td align='center'> " + htmlText(so.cust_code) + " <br> " + htmlText(so.cust_name) + " " + htmlText(so.cust_name2) + "</td><td align='center'> " + htmlText(so.stock_code) + "<br> " + htmlText(so.description) + " " +  htmlText(so.description2) + "</td><td align='center'> " + htmlText(so.uom) + "</td><td align='center'> " + htmlText(so.order_qty) +
                    "</td><td align='center'> " + htmlText(so.transfer_qty) +  "</td><td align='center'> " + htmlText(so.outstanding_qty) + "</td><td align='center'> " + htmlText(so.outstanding_amount) + "</td></tr>"
        }
        webData+= "</body></html>"
    }

    /**
     * Converts any value with toString and HTML-escapes it. For example, "A&B" becomes "A&amp;B",
     * and a null field renders as the text "null".
     */
    private fun htmlText(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    // Builds the report off the main thread while a progress dialog is shown, then renders it.
    private fun showReportData(whrSql : String, orderBy : String) {
        // Launched on Main so that showing the dialog, rendering the WebView and dismissing the
        // dialog all happen on the UI thread.
        reportJob = GlobalScope.launch(Dispatchers.Main) {
            val pgDialog = ProgressDialog(this@OutstandingSOActivity)
            reportDialog = pgDialog
            pgDialog.setCancelable(false)
            pgDialog.setCanceledOnTouchOutside(false)
            pgDialog.setMessage("Loading....")
            pgDialog.show()

            // The coroutine suspends here until the query and HTML build finish.
            withContext(Dispatchers.IO) {
                loadData(whrSql, orderBy)
            }
            outstdSOWebView.loadDataWithBaseURL(null, webData, "text/html", "utf-8", null)

            pgDialog.dismiss()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_do_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_filter -> {
                val intent = Intent(this@OutstandingSOActivity, ReportFilterActivity::class.java)
                // SINGLE_TOP reuses an existing ReportFilterActivity already at the top of the
                // stack instead of stacking a second copy.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("viewFrom", "Outstanding SO")
                startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
        // Returns the superclass result rather than true, even after handling the filter item.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onDestroy() {
        // Cancelling first means a coroutine still inside withContext resumes with cancellation.
        // The render and dismiss after it are then skipped, so the dialog is dismissed here
        // instead.
        reportJob?.cancel()
        reportDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * The toolbar up arrow reuses the back handling, so both exit with the same slide animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}

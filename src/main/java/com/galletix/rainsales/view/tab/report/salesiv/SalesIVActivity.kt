/*
 * Shows a sales invoice history report as an HTML table in a WebView and, when a document number
 * in that table is tapped, renders that invoice from HTML templates into a PDF. onCreate loads the
 * current company's newest invoices, and the filter screen can return a new WHERE and ORDER BY
 * that reload the table. Table links call back through the JavaScript bridge named "Android" into
 * showPDFReport. That method has generatePDFStr fill pdfHTMLStr off the main thread, loads the
 * result into the hidden pdfWebView, and the view's onPageFinished starts openPDFFile. The flags
 * isLoading and isOpenPDF hold back new PDF requests until the PdfView callback clears them.
 */
package com.galletix.rainsales.view.tab.report.salesiv

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.print.PdfView
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.SalesInvHist
import com.galletix.rainsales.model.SalesInvHistDtl
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.view.tab.report.filter.ReportFilterActivity
import com.galletix.rainsales.view.tab.END_REPORT_FILTER_REQUEST

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesIVActivity : AppCompatActivity() {
    /**
     * Coroutine of the latest table load; onDestroy cancels it so a load started from onCreate or
     * from a filter result stops with the screen.
     */
    private var loadJob: Job? = null
    /**
     * Progress dialog of the latest table load, kept here so onDestroy can dismiss it if the
     * activity ends mid-load.
     */
    private var loadDialog: ProgressDialog? = null

    lateinit var salesIVWebView: WebView

    /**
     * Replaced by a new dialog for each PDF request in showPDFReport; the PdfView callbacks
     * dismiss whichever one is current.
     */
    lateinit var pdfProgress: ProgressDialog
    /**
     * Created in code and not attached to the layout; it only renders pdfHTMLStr so PdfView can
     * turn that page into a file.
     */
    lateinit var pdfWebView: WebView

    /**
     * True from a PDF request until the PdfView callback reports success or failure; both showPDF
     * and showPDFReport drop taps while it is set.
     */
    private var isLoading = false
    /**
     * Set when openPDFFile starts so a further onPageFinished for the same page does not start
     * another print job; reset together with isLoading.
     */
    private var isOpenPDF = false

    /**
     * HTML of the report table, rebuilt by loadData on the IO dispatcher and read on the main
     * thread only after withContext returns.
     */
    var webIVData = ""
    var pdfHTMLStr = ""

    private lateinit var dbManager: DatabaseManager
    private lateinit var myPref: SharedPreferences

    private var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()

    private var salesInvList: ArrayList<SalesInvHist> = ArrayList()
    private var salesInvSingleList: ArrayList<SalesInvHist> = ArrayList()
    /**
     * Detail lines of the invoice being turned into a PDF, in seq order; generatePDFStr turns each
     * one into an item row.
     */
    private var salesInvDtlList: ArrayList<SalesInvHistDtl> = ArrayList()

    private var compInfoList: ArrayList<CompanyInfo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_iv)
        title = ""

        // Order matters: initData needs dbManager from initObject, and showReportData below needs
        // both dbManager and salesIVWebView.
        initObject()
        initView()
        initData()

        // Default report: the current company's invoices, newest first by created_at and then
        // trans_no, capped at 200 rows.
        val whereQuery = "WHERE h.company_id = ${dbManager.getCompID()}"
        val orderBy = "ORDER BY h.created_at DESC,h.trans_no DESC LIMIT 200"

        showReportData(whereQuery, orderBy)
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)

    }

    private fun initData() {
        // Used by generatePDFStr to find the company header that matches an invoice's company_id.
        compInfoList = dbManager.getCompanyInfo()
        // Read once here; checkUserSetting scans this copy, so settings changed elsewhere show up
        // only when the activity is created again.
        userHasSettingList = dbManager.getUserHasSetting()
    }

    private fun initView() {
        pdfProgress = ProgressDialog(this)

        salesIVWebView = findViewById(R.id.salesIVWebView)
        salesIVWebView.settings.javaScriptEnabled = true
        salesIVWebView.settings.setBuiltInZoomControls(true)
        salesIVWebView.settings.setDisplayZoomControls(false)
        salesIVWebView.settings.setSupportZoom(true)
        salesIVWebView.settings.setAppCacheEnabled(false)
        // Exposes WebAppInterface as window.Android, which the showAndroidPDF script in the table
        // calls with a document number.
        salesIVWebView.addJavascriptInterface(WebAppInterface(this), "Android")

        //PDF
        pdfWebView = WebView(this)
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }

            // Fires once the invoice HTML has rendered; isOpenPDF stops a repeat call for the same
            // page from starting a second print job.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }

            // Returning true keeps the hidden view on the loaded invoice page instead of following
            // any link in it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
    }

    /**
     * Returns true only when some setting row has the given ID and exactly the given value string;
     * for example setting 14 with value "T" lets item cost replace the tax column. An empty list
     * gives false.
     */
    private fun checkUserSetting(settingID: Int, status: String): Boolean {
        for (m in userHasSettingList) {
            if ((m.setting_id == settingID) && (m.value == status)) {
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result from the filter screen reloads the table; a cancel keeps the
        // current rows. The extras are used as the query's WHERE and ORDER BY clauses.
        if ((requestCode == END_REPORT_FILTER_REQUEST) && (resultCode == Activity.RESULT_OK)) {
            val whereQuery = data!!.getStringExtra("whereQuery")
            val orderBy = data.getStringExtra("orderBy")

            showReportData(whereQuery, orderBy)
        }
    }

    /**
     * Runs on the IO dispatcher from showReportData; it only queries the database and builds a
     * string, leaving the WebView to the main thread. The table has four columns at 20, 20, 40 and
     * 20 percent and a footer that sums total_amt.
     */
    fun loadData(whrSql: String, orderBy: String) {
        webIVData = ""
        salesInvList = dbManager.getSalesInvHistory(whrSql, orderBy)

        webIVData =
            "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=2, user-scalable=yes\">"
        webIVData =
            "$webIVData<style> tr { background-color: rgba(128, 128, 128, 0.06);} th { background-color: #009051; color: white; font-size: 17px; font-family: Arial;}td {font-family: Arial; font-size: 16px;} td.date {text-align: center;} td.customer {text-align: center;} td.amount {text-align: right;} td.footer-amount {text-align: right; font-weight: bold;} tr:nth-child(even) {background-color: #f2f2f2;} h4.header-title {text-align: left;font-family: Arial;} </style>"
        // Every link in the table calls this function, which forwards the document number to
        // WebAppInterface.showPDF.
        webIVData =
            "$webIVData<script type=\"text/javascript\">function showAndroidPDF(transNo) { Android.showPDF(transNo); }</script>"
        webIVData = "${webIVData}<h3> Sales Invoice Report </h3>"
        webIVData =
            "${webIVData}<table table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">"
        webIVData = "${webIVData}<thead><tr height=\"50\">"
        webIVData = "$webIVData<th style=\"width: 20%;\">Doc No.</th>"
        webIVData = "${webIVData}<th style=\"width: 20%;\">Date</th>"
        webIVData = "${webIVData}<th style=\"width: 40%;\"> Customer </th>"
        webIVData = "${webIVData}<th style=\"width: 20%;\"> Amount </th>"
        webIVData = "${webIVData}</thead>"

        webIVData = "${webIVData}<tbody>"

        // Summed from the raw doubles rather than the rounded row strings; for example two rows of
        // 1.004 each show 1.00, while the footer shows 2.01.
        var totalAmount = 0.0
        for (index in salesInvList.indices) {
            webIVData = "${webIVData}<tr>"
            // The number is escaped for a JavaScript string first and then HTML-encoded for the
            // onclick attribute, because the browser decodes the attribute before running the
            // script; for example O'Brien becomes O\'Brien and then O\&#39;Brien.
            webIVData = "${webIVData}<td><a href=\"#\" onclick=\"showAndroidPDF('" +
                    TextUtils.htmlEncode(escapeJs(salesInvList[index].trans_no)) + "')\">" + TextUtils.htmlEncode(salesInvList[index].trans_no) +
                    "</a></td>"
            webIVData =
                "${webIVData}<td class=\"date\">" + TextUtils.htmlEncode(salesInvList[index].created_at) + "</td>"
            webIVData = "${webIVData}<td class=\"customer\">" +
                    TextUtils.htmlEncode(salesInvList[index].cust_code) + "<br>" + TextUtils.htmlEncode(salesInvList[index].cust_name) + "</td>"

            val amount = String.format("%.2f", salesInvList[index].total_amt)
            webIVData = "${webIVData}<td class=\"amount\">${amount}</td>"

            totalAmount += salesInvList[index].total_amt

            webIVData = "${webIVData}</tr>"

        }
        webIVData = "${webIVData}</tbody>"

        webIVData = "${webIVData}<tfoot><tr>"
        webIVData = "${webIVData}<td><b>Total</b></td>"
        webIVData = "${webIVData}<td class=\"footer-amount\"> </td>"
        webIVData = "${webIVData}<td class=\"footer-amount\"> </td>"

        webIVData = "${webIVData}<td class=\"footer-amount\">${
            String.format(
                "%.2f",
                totalAmount
            )
        }</td>"

        webIVData = "${webIVData}</tr></tfoot>"

        webIVData = "${webIVData}</table><br></body></html>"
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
     * doubled again; for example a\b' becomes a\\b\'.
     */
    private fun escapeJs(s: String): String =
        s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Cancels the pending load and closes its dialog so neither outlives the activity.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Shows a non-cancellable dialog on the main thread, builds the HTML on IO, then loads it into
     * salesIVWebView and closes the dialog. A null base URL gives the page no origin for relative
     * links.
     */
    private fun showReportData(whrSql: String, orderBy: String) {
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val progress = ProgressDialog(this@SalesIVActivity)
            loadDialog = progress
            progress.setCancelable(false)
            progress.setCanceledOnTouchOutside(false)
            progress.setMessage("Loading....")
            progress.show()

            // Suspends here; the main thread stays free until loadData finishes.
            withContext(Dispatchers.IO) {
                loadData(whrSql, orderBy)
            }

            salesIVWebView.loadDataWithBaseURL(null, webIVData, "text/html", "utf-8", null)
            salesIVWebView.loadDataWithBaseURL(null, webIVData, "text/html", "utf-8", null)

            progress.dismiss()

        }
    }

    /**
     * Ignores the request while another PDF is in progress. isLoading is cleared only by the
     * PdfView callbacks in openPDFFile, so the dialog stays up from here until the file is written
     * or fails.
     */
    private fun showPDFReport(transNo: String) {
        if (!isLoading) {
            isLoading = true

            GlobalScope.launch(Dispatchers.Main) {
                pdfProgress = ProgressDialog(this@SalesIVActivity)
                pdfProgress.setCancelable(false)
                pdfProgress.setCanceledOnTouchOutside(false)
                pdfProgress.setMessage("Loading....")
                pdfProgress.show()

                withContext(Dispatchers.IO) {
                    generatePDFStr(transNo)
                }

                // Loading the page triggers onPageFinished on pdfWebView, which calls openPDFFile;
                // the dialog stays open until that job ends.
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)


            }
        }
    }

    /**
     * Fills the invoice.html template by replacing #NAME# markers with header, company, billing,
     * shipping, item and total values. Each replace swaps every occurrence of its marker, and any
     * marker no value reaches stays as literal text.
     */
    fun generatePDFStr(transNo: String) {
        pdfHTMLStr = ""

        val whrSql = "WHERE h.company_id = %d AND h.trans_no = '%s'"
        // Quotes are doubled so the value stays inside the SQL string literal
        val whrSqlFormat = String.format(whrSql, dbManager.getCompID(), transNo.replace("'", "''"))

        // The LIMIT 1 query returns at most one header, so the loops over salesInvSingleList below
        // run once or not at all.
        salesInvSingleList = dbManager.getSalesInvHistory(whrSqlFormat, "ORDER BY h.trans_no DESC LIMIT 1")

        pdfHTMLStr =
            assets.open("html/invoice.html").bufferedReader().use { it.readText() }

        pdfHTMLStr = pdfHTMLStr.replace("#DOCTYPE#", "Sales Invoice")

        for (m in salesInvSingleList) {
            for (info in compInfoList){
                // Only the first company row with the invoice's company_id fills the company name
                // and address.
                if (info.company_id == m.company_id) {
                    pdfHTMLStr = pdfHTMLStr.replace("#COMPANY_NAME#", info.company_name)

                    // Address columns may hold the text "null", which is shown as an empty line
                    // instead.
                    var address1 = if (info.address_1 == "null") "" else info.address_1
                    val address2 = if (info.address_2 == "null") "" else info.address_2
                    val address3 = if (info.address_3 == "null") "" else info.address_3
                    val address4 = if (info.address_4 == "null") "" else info.address_4

                    pdfHTMLStr = pdfHTMLStr.replace("#COMPANY_INFO#", "${address1}\n${address2}\n${address3}\n${address4}")
                    break
                }
            }

            pdfHTMLStr = pdfHTMLStr.replace("#INVOICE_NUMBER#", m.trans_no)
            pdfHTMLStr = pdfHTMLStr.replace("#INVOICE_DATE#", m.created_at)
            pdfHTMLStr = pdfHTMLStr.replace("#TERMS#", m.term)
            pdfHTMLStr = pdfHTMLStr.replace("#AGENT#", m.agent)
            pdfHTMLStr = pdfHTMLStr.replace("#CURRENCY#", m.currency_code)

            var txtWhrCustomer = "WHERE company_id = %s AND cust_code = '%s' AND branch_type = 'B'"
            txtWhrCustomer =
                String.format(txtWhrCustomer, m.company_id.toString(), m.cust_code.replace("'", "''"))

            val customerBILL = dbManager.getCustomerInfo(txtWhrCustomer, "ORDER BY Seq ASC")

            pdfHTMLStr = pdfHTMLStr.replace("#BILL_CUSTOMER_NAME#", m.cust_name)
            // The first replace consumes #BILL_INFO#, so with several billing rows ordered by Seq
            // only the first row's address appears; later rows find no marker left.
            if (!customerBILL.isEmpty()) {
                for (info in customerBILL) {
                    pdfHTMLStr = pdfHTMLStr.replace(
                        "#BILL_INFO#",
                        "${info.address1}\n${info.address2}\n${info.address3}\n${info.address4}"
                    )
                }
            } else {
                pdfHTMLStr = pdfHTMLStr.replace("#BILL_INFO#", "")
            }

            var txtWhrCustomerD = "WHERE company_id = %s AND cust_code = '%s' AND branch_type = 'D'"
            txtWhrCustomerD =
                String.format(txtWhrCustomerD, m.company_id.toString(), m.cust_code.replace("'", "''"))

            pdfHTMLStr = pdfHTMLStr.replace("#SHIP_CUSTOMER_NAME#", m.cust_name)
            val customerSHIP = dbManager.getCustomerInfo(txtWhrCustomerD, "ORDER BY Seq ASC")
            // Same rule as billing: the first delivery row ordered by Seq fills #SHIP_INFO#, and
            // no rows leave it empty.
            if (!customerSHIP.isEmpty()) {
                for (info in customerSHIP) {
                    pdfHTMLStr = pdfHTMLStr.replace(
                        "#SHIP_INFO#",
                        "${info.address1}\n${info.address2}\n${info.address3}\n${info.address4}"
                    )
                }
            } else {
                pdfHTMLStr = pdfHTMLStr.replace("#SHIP_INFO#", "")

            }

            var whrCond = "WHERE h.company_id = %d AND h.trans_no = '%s' "
            whrCond = String.format(whrCond,m.company_id, m.trans_no.replace("'", "''"))
            salesInvDtlList = dbManager.getSalesInvHistoryDtl(whrCond, "ORDER BY d.seq ASC")
        }

        // Item cost replaces the tax code column only when setting 14 equals "T" and the local
        // showItemCostSetting preference is also on.
        val viewCostStatus = checkUserSetting(14,"T")
        val showItemCost = myPref.getBoolean("showItemCostSetting", false)
        val showItemRemark1 = myPref.getBoolean("showItemRmk1Setting", true)
        var stock_discount = 0.0
        var item = ""

        var no = 1
        // Each line re-reads last_item.html and fills its markers, and the row strings are joined
        // and placed at #ITEMS#. Quantity prints with no decimals, so 2.6 PCS shows as 3 PCS.
        for (i in salesInvDtlList) {
            val fileName = "html/last_item.html"

            var htmlStr =
                assets.open(fileName).bufferedReader().use { it.readText() }
            htmlStr = htmlStr.replace("#NUMBER#", (no++).toString())
            htmlStr = htmlStr.replace("#CODE#", i.stock_code)
            htmlStr = htmlStr.replace("#ITEM_DESC#", i.description)
            htmlStr = htmlStr.replace("#BATCH#", "")

            if (!showItemRemark1) htmlStr =
                htmlStr.replace("#ITEM_REMARK#", "")
            else htmlStr =
                htmlStr.replace("#ITEM_REMARK#", i.remark_dtl1)

            val qtyStr = String.format("%.0f %s", i.quantity, i.uom)
            htmlStr = htmlStr.replace("#QTY#", qtyStr)

            val priceStr = String.format("%.2f", i.unit_price)
            htmlStr = htmlStr.replace("#PRICE#", priceStr)

            if (!viewCostStatus || !showItemCost) htmlStr = htmlStr.replace(
                "#TAX#",
                i.tax_code
            ) else {
                val costStr = String.format("%.2f", i.ref_cost)
                htmlStr = htmlStr.replace("#TAX#", costStr)
            }

            htmlStr = htmlStr.replace("#DISC#", i.disc_pattern)
            htmlStr = htmlStr.replace("#AMOUNT#", String.format("%.2f", i.sub_total))

            // Line discounts are summed here and later shown at #DISCOUNT#.
            stock_discount += i.disc_total_amt

            item = item + htmlStr
        }
        pdfHTMLStr = pdfHTMLStr.replace("#ITEMS#", item)

        for (m in salesInvSingleList) {
            if (m.remark1.length > 0) {
                pdfHTMLStr = pdfHTMLStr.replace("#REMARK1#", m.remark1)
            } else {
                pdfHTMLStr = pdfHTMLStr.replace("#REMARK1#", "")
            }

            pdfHTMLStr = pdfHTMLStr.replace("#GROSS_TITLE#", "Total Amt Pre-Disc")
            pdfHTMLStr = pdfHTMLStr.replace("#TOTAL_AMT_TITLE#", "Total Payable")

            // Wrapping these sections in HTML comment markers hides the total-discount and comment
            // blocks in the rendered invoice.
            pdfHTMLStr = pdfHTMLStr.replace("#TDISCOUNTAMT_START#", "<!--")
            pdfHTMLStr = pdfHTMLStr.replace("#TDISCOUNTAMT_END#", "-->")

            pdfHTMLStr = pdfHTMLStr.replace("#COMMENT_START#", "<!--")
            pdfHTMLStr = pdfHTMLStr.replace("#COMMENT_END#", "-->")

            pdfHTMLStr = pdfHTMLStr.replace("#GROSS#", String.format("%.2f", m.bef_tax_amt))
            pdfHTMLStr =
                pdfHTMLStr.replace("#DISCOUNT#", String.format("%.2f", stock_discount))
            pdfHTMLStr = pdfHTMLStr.replace("#ROUND#", String.format("%.2f", m.five_cent_adj))
            pdfHTMLStr = pdfHTMLStr.replace("#TOTAL_AMOUNT#", String.format("%.2f", m.total_amt))

        }
    }

    /**
     * Called from onPageFinished once the invoice page has rendered. The file is named after
     * trans_no with slashes removed, so INV/001 gives INV001.pdf, or Temp.pdf when there is no
     * number.
     */
    private fun openPDFFile() {
        isOpenPDF = true

        val fPath = Environment.getExternalStorageDirectory().path + "/SalesInvPDF"
        var fName = "Temp.pdf"

        for (m in salesInvSingleList) {
            if (m.trans_no.isNotEmpty()) {
                fName = "${m.trans_no.replace("/", "")}.pdf"
            }
        }

        val pdfFile = File(fPath)
        // An existing SalesInvPDF folder is deleted with all its contents and recreated, so only
        // the newest PDF stays in it.
        if (!pdfFile.exists()) {
            pdfFile.mkdirs()
        } else {
            pdfFile.deleteRecursively()
            pdfFile.mkdir()
        }

        // Both callbacks close the dialog and clear both flags so the next link tap is accepted;
        // success then opens the file at the returned path.
        PdfView.createWebPdfJob(this, pdfWebView, pdfFile, fName, object : PdfView.Callback {
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false

                PdfView.openPdfFile(this@SalesIVActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false

                Toast.makeText(this@SalesIVActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_do_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens the filter screen, whose result comes back through onActivityResult under
        // END_REPORT_FILTER_REQUEST.
        if (item.itemId == R.id.action_filter) {

            val intent = Intent(this, ReportFilterActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("viewFrom", "Sales Invoice Report")
            startActivityForResult(intent, END_REPORT_FILTER_REQUEST)

            overridePendingTransition(
                R.anim.anim_slide_in_left, R.anim.anim_slide_in_right
            )
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar Up arrow behaves like Back, including the slide exit animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Methods here are called from page JavaScript on a WebView background thread, not the main
     * thread.
     */
    inner class WebAppInterface(private val mContext: Context) {

        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        /**
         * Shows the tapped document number as a toast and starts the PDF; taps are ignored while
         * isLoading is set.
         */
        @JavascriptInterface
        fun showPDF(transNo: String) {
            if (!isLoading) {
                Toast.makeText(mContext, transNo, Toast.LENGTH_SHORT).show()
                showPDFReport(transNo)
            }
        }
    }
}

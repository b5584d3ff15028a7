/*
 * Shows a delivery order report in a WebView and turns a chosen order into a PDF file. onCreate
 * loads the newest 200 orders of the current company: showReportData runs loadData on the IO
 * dispatcher, which builds an HTML table into webDOData, and then loads that table on the main
 * thread. Tapping an order number calls the bridge's showPDF, which leads to showPDFReport:
 * generatePDFStr fills the invoice.html template into pdfHTMLStr, an offscreen pdfWebView renders
 * it, and its onPageFinished calls openPDFFile to write and open the PDF. isLoading blocks a new
 * PDF request until a PdfView callback clears it, and isOpenPDF stops onPageFinished from starting
 * openPDFFile a second time. The filter menu returns new WHERE and ORDER BY clauses that reload
 * the table.
 */
package com.galletix.rainsales.view.tab.report.salesdo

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
import com.galletix.rainsales.model.SalesDoHist
import com.galletix.rainsales.model.SalesDoHistDtl
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.view.tab.report.filter.ReportFilterActivity
import com.galletix.rainsales.view.tab.END_REPORT_FILTER_REQUEST

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesDOActivity : AppCompatActivity() {
    /**
     * Each showReportData call replaces this job, so onDestroy cancels only the most recent table
     * load.
     */
    private var loadJob: Job? = null
    /**
     * Holds the table-load dialog so onDestroy can dismiss it if the activity closes mid-load.
     */
    private var loadDialog: ProgressDialog? = null


    private lateinit var dbManager: DatabaseManager
    /**
     * Set to true when a PDF request starts and cleared only by the PdfView success or failure
     * callback; showPDF and showPDFReport both check it, so only one PDF is built at a time.
     */
    private var isLoading: Boolean = false
    /**
     * Set to true at the start of openPDFFile and cleared by the PdfView callbacks, so a repeated
     * onPageFinished while a job runs does not start another job.
     */
    private var isOpenPDF: Boolean = false
    private lateinit var myPref: SharedPreferences

    /**
     * Replaced by a new dialog on each PDF request; nothing here dismisses it until a PdfView
     * callback in openPDFFile runs.
     */
    internal lateinit var pdfProgress: ProgressDialog

    internal lateinit var salesDOWebView: WebView
    /**
     * Created in code and never attached to the layout; it only renders pdfHTMLStr for the PDF
     * job.
     */
    internal lateinit var pdfWebView: WebView

    /**
     * Written by loadData on the IO dispatcher and read on the main thread after withContext
     * returns.
     */
    internal var webDOData: String = ""
    internal var pdfHTMLStr: String = ""

    private var userHasSettingList = ArrayList<UserHasSetting>()
    private var salesDoList = ArrayList<SalesDoHist>()
    /**
     * Holds the single order (LIMIT 1) chosen for the PDF; openPDFFile also reads it to name the
     * file.
     */
    private var salesDoSingleList = ArrayList<SalesDoHist>()
    private var salesDoDtlList = ArrayList<SalesDoHistDtl>()
    private var compInfoList = ArrayList<CompanyInfo>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_do)
        title = ""

        // initObject must run first, because initData and the WHERE clause below read dbManager.
        initObject()
        initView()
        initData()

        // Lists the newest orders first, with trans_no breaking ties, capped at 200 rows.
        val whereSql = "WHERE h.company_id = ${dbManager.getCompID()}"
        val orderBySql = "ORDER BY h.created_at DESC,h.trans_no DESC LIMIT 200"
        showReportData(whereSql, orderBySql)
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initData() {
        compInfoList = dbManager.getCompanyInfo()
        userHasSettingList = dbManager.getUserHasSetting()
    }

    private fun initView() {
        pdfProgress = ProgressDialog(this)
        salesDOWebView = findViewById(R.id.salesDOWebView)

        // JavaScript must stay enabled for the onclick links in loadData, and the bridge name
        // "Android" must match the Android.showPDF call in that page's script.
        salesDOWebView.settings.javaScriptEnabled = true
        salesDOWebView.settings.builtInZoomControls = true
        salesDOWebView.settings.displayZoomControls = false
        salesDOWebView.settings.setSupportZoom(true)
        salesDOWebView.settings.setAppCacheEnabled(false)
        salesDOWebView.addJavascriptInterface(WebAppInterface(this), "Android")

        pdfWebView = WebView(this)
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Finishing the load of pdfHTMLStr is what triggers PDF creation.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }

            // Returning true keeps the offscreen view on the loaded HTML instead of following any
            // link.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

        }
    }

    /**
     * Returns true as soon as a row with this setting_id has exactly valueStr as its value; an
     * empty list or no matching row gives false. For example, generatePDFStr asks for setting 14
     * with "T".
     */
    private fun checkUserSetting(setting_id: Int, valueStr: String): Boolean {
        var blnSuccess: Boolean = false
        for (item in userHasSettingList) {
            if (item.setting_id == setting_id) {
                if (valueStr == item.value) {
                    blnSuccess = true
                    break
                }
            }
        }
        return blnSuccess
    }

    inner class WebAppInterface(private val mContext: Context) {

        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun showPDF(transNo: String) {
            // Taps are ignored while a PDF is being built; otherwise the order number is shown in
            // a toast and the PDF build starts.
            if (!isLoading) {
                Toast.makeText(mContext, transNo, Toast.LENGTH_SHORT).show()
                showPDFReport(transNo)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The filter screen returns ready-made SQL clauses, and they are passed unchanged to
        // getSalesDOHistory.
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == RESULT_OK) {
            val whrSql = data!!.getStringExtra("whereQuery")
            val orderBySql = data.getStringExtra("orderBy")

            showReportData(whrSql, orderBySql)
        }
    }

    /**
     * Rebuilds the whole report page from the database. Each row's document number calls
     * showAndroidPDF, text cells are HTML-encoded, and amounts use two decimals. The footer holds
     * the sum of total_amt: rows of 10.50 and 4.25 give 14.75.
     */
    internal fun loadData(whrSql: String, orderBySql: String) {
        webDOData = ""

        salesDoList = dbManager.getSalesDOHistory(whrSql, orderBySql)

        webDOData = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=2, user-scalable=yes\">"
        webDOData += "<style> tr { background-color: rgba(128, 128, 128, 0.06);} th { background-color: #009051; color: white; font-size: 17px; font-family: Arial;}td {font-family: Arial; font-size: 16px;} td.date {text-align: center;} td.customer {text-align: center;} td.amount {text-align: right;} td.footer-amount {text-align: right; font-weight: bold;} tr:nth-child(even) {background-color: #f2f2f2;} h4.header-title {text-align: left;font-family: Arial;} </style>"
        webDOData += "<script type=\"text/javascript\">function showAndroidPDF(transNo) { Android.showPDF(transNo); }</script>"
        webDOData += "<h3> Delivery Order Report </h3><table table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">"
        webDOData += "<thead><tr height=\"50\">"
        webDOData += "<th style=\"width: 20%;\">Doc No.</th>"
        webDOData += "<th style=\"width: 20%;\">Date</th>"
        webDOData += "<th style=\"width: 40%;\"> Customer </th>"
        webDOData += "<th style=\"width: 20%;\"> Amount </th>"
        webDOData += "</thead>"
        var grandTotal = 0.0

        webDOData += "<tbody>"
        for (item in salesDoList) {
            webDOData += "<tr>"
            // The order of escaping matters. The browser HTML-decodes the onclick attribute before
            // running it as JavaScript, so jsStringContent must go first and htmlEncode second.
            // For example, O'Neil becomes O\'Neil, then O\&#39;Neil in the markup, and the script
            // sees the string 'O\'Neil'.
            webDOData += "<td><a href=\"#\" onclick=\"showAndroidPDF('${TextUtils.htmlEncode(jsStringContent(item.trans_no))}')\">${TextUtils.htmlEncode(item.trans_no)}</a></td>"
            webDOData += "<td class=\"date\">${TextUtils.htmlEncode(item.created_at)}</td>"
            webDOData += "<td class=\"customer\">${TextUtils.htmlEncode(item.cust_code)}<br>${TextUtils.htmlEncode(item.cust_name)}</td>"
            webDOData += "<td class=\"amount\">${"%.2f".format(item.total_amt)}</td>"
            grandTotal += item.total_amt
            webDOData += "</tr>"
        }
        webDOData += "</tbody>"
        // Only the last footer cell holds a value; the two blank cells keep the four-column
        // layout.
        webDOData += "<tfoot><tr><td><b>Total</b></td><td class=\"footer-amount\"> </td><td class=\"footer-amount\"> </td><td class=\"footer-amount\">${"%.2f".format(grandTotal)}</td></tr></tfoot>"
        webDOData += "</table><br></body></html>"
    }

    /**
     * Escapes text for a single-quoted JavaScript string. Backslashes are doubled first so the
     * backslashes added by later steps are not doubled again: a\b' becomes a\\b\'. U+2028 and
     * U+2029 are escaped because older JavaScript treats them as line breaks inside string
     * literals.
     */
    private fun jsStringContent(value: String): String {
        return value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }

    override fun onDestroy() {
        // Dismissing the dialog before super.onDestroy keeps it from outliving its window.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    private fun showReportData(whrSql: String, orderBySql: String) {
        // The dialog is shown on the main thread, the query runs on IO, and the WebView is updated
        // back on Main after withContext resumes. The dialog cannot be cancelled, so the screen
        // stays blocked until the load ends.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialog(this@SalesDOActivity)
            loadDialog = progressDialog
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage("Loading....")
            progressDialog.show()

            withContext(Dispatchers.IO) {
                loadData(whrSql, orderBySql)
            }
            salesDOWebView.loadDataWithBaseURL(null, webDOData, "text/html", "utf-8", null)
            salesDOWebView.loadDataWithBaseURL(null, webDOData, "text/html", "utf-8", null)
            progressDialog.dismiss()
        }
    }

    private fun showPDFReport(transNo: String) {
        if (!isLoading) {
            // The flag is set before the coroutine starts, so a second tap arriving in between is
            // already rejected.
            isLoading = true

            GlobalScope.launch(Dispatchers.Main) {
                pdfProgress = ProgressDialog(this@SalesDOActivity)
                pdfProgress.setCancelable(false)
                pdfProgress.setCanceledOnTouchOutside(false)
                pdfProgress.setMessage("Loading....")
                pdfProgress.show()

                withContext(Dispatchers.IO) {
                    generatePDFStr(transNo)
                }

                // This load leads to onPageFinished and then openPDFFile; the progress dialog
                // stays open until the PDF job reports back.
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
            }
        }
    }

    /**
     * Fills the invoice.html template for one order. String.replace swaps every copy of a #TOKEN#,
     * and once a token is replaced it is gone from the string. If no order matches, the header
     * tokens stay in the output as literal text.
     */
    internal fun generatePDFStr(transNo: String) {
        pdfHTMLStr = ""

        // single quotes are doubled so values cannot break out of the SQL string literal
        val whereSql = "WHERE h.company_id = ${dbManager.getCompID()} AND h.trans_no = '${transNo.replace("'", "''")}'"
        val orderBySql = "ORDER BY h.trans_no DESC LIMIT 1"

        salesDoSingleList = dbManager.getSalesDOHistory(whereSql, orderBySql)

        val salesInvoiceStream = assets.open("html/invoice.html")
        val size = salesInvoiceStream.available()

        val buffer = ByteArray(size)
        salesInvoiceStream.read(buffer)
        salesInvoiceStream.close()

        // String(ByteArray) decodes with the platform default charset, which is UTF-8 on Android.
        pdfHTMLStr = String(buffer)
        pdfHTMLStr = pdfHTMLStr.replace("#DOCTYPE#", "Delivery Order")

        for (item in salesDoSingleList) {
            // Uses the first company whose id matches the order. An address stored as the text
            // "null" prints as an empty line.
            for (itemComp in compInfoList) {
                if (itemComp.company_id == item.company_id) {
                    pdfHTMLStr = pdfHTMLStr.replace("#COMPANY_NAME#", itemComp.company_name)
                    var addr1 = itemComp.address_1
                    var addr2 = itemComp.address_2
                    var addr3 = itemComp.address_3
                    var addr4 = itemComp.address_4
                    if (addr1 == "null") {
                        addr1 = ""
                    }
                    if (addr2 == "null") {
                        addr2 = ""
                    }
                    if (addr3 == "null") {
                        addr3 = ""
                    }
                    if (addr4 == "null") {
                        addr4 = ""
                    }
                    pdfHTMLStr = pdfHTMLStr.replace("#COMPANY_INFO#", "$addr1\n$addr2\n$addr3\n$addr4")
                    break
                }
            }

            pdfHTMLStr = pdfHTMLStr.replace("#INVOICE_NUMBER#", item.trans_no)
            pdfHTMLStr = pdfHTMLStr.replace("#INVOICE_DATE#", item.created_at)
            pdfHTMLStr = pdfHTMLStr.replace("#TERMS#", item.term)
            pdfHTMLStr = pdfHTMLStr.replace("#AGENT#", item.agent)
            pdfHTMLStr = pdfHTMLStr.replace("#CURRENCY#", item.currency_code)

            var whrSQLCust = ""
            var orderSQLCust = ""

            // bill customer information
            whrSQLCust = "WHERE company_id = ${item.company_id} AND cust_code = '${item.cust_code.replace("'", "''")}' AND branch_type = 'B'"
            orderSQLCust = "ORDER BY Seq ASC"

            val customerList = dbManager.getCustomerInfo(whrSQLCust, orderSQLCust)

            pdfHTMLStr = pdfHTMLStr.replace("#BILL_CUSTOMER_NAME#", item.cust_name)
            if (customerList.isNotEmpty()) {
                // Only the first row changes the page, because its replace removes #BILL_INFO#;
                // with ORDER BY Seq ASC, the lowest Seq wins.
                for (itemCust in customerList) {
                    pdfHTMLStr = pdfHTMLStr.replace("#BILL_INFO#", "${itemCust.address1}\n${itemCust.address2}\n${itemCust.address3}\n${itemCust.address4}")
                }
            } else {
                pdfHTMLStr = pdfHTMLStr.replace("#BILL_INFO#", "")
            }

            // ship customer information
            whrSQLCust = "WHERE company_id = ${item.company_id} AND cust_code = '${item.cust_code.replace("'", "''")}' AND branch_type = 'D'"
            orderSQLCust = "ORDER BY Seq ASC"

            pdfHTMLStr = pdfHTMLStr.replace("#SHIP_CUSTOMER_NAME#", item.cust_name)
            val shipCustomerList = dbManager.getCustomerInfo(whrSQLCust, orderSQLCust)
            if (shipCustomerList.isNotEmpty()) {
                for (itemCust in shipCustomerList) {
                    pdfHTMLStr = pdfHTMLStr.replace("#SHIP_INFO#", "${itemCust.address1}\n${itemCust.address2}\n${itemCust.address3}\n${itemCust.address4}")
                }
            } else {
                pdfHTMLStr = pdfHTMLStr.replace("#SHIP_INFO#", "")
            }


            // get sales do history detail
            val whereSQL = "WHERE h.company_id = ${item.company_id} AND h.trans_no = '${item.trans_no.replace("'", "''")}' "
            val orderSQL = "ORDER BY d.seq ASC"

            salesDoDtlList = dbManager.getSalesDOHistoryDtl(whereSQL, orderSQL)
        }

        // The cost column replaces the tax code only when user setting 14 is "T" and the local
        // showItemCostSetting preference is on; item remarks show unless that preference was
        // turned off.
        val isShowItemCost = checkUserSetting(14, "T")
        val isShowCostSetting = myPref.getBoolean("showItemCostSetting", false)
        val isShowRemarkSetting = myPref.getBoolean("showItemRmk1Setting", true)

        var number = 1
        var items = ""
        var amount = ""
        var totalDiscount = 0.0

        for (itemDtl in salesDoDtlList) {
            // The row template is read again for each detail line, and each copy is filled and
            // appended to items.
            val itemStream = assets.open("html/last_item.html")
            val sizeItem = itemStream.available()

            val bufferItem = ByteArray(sizeItem)
            itemStream.read(bufferItem)
            itemStream.close()

            val str = String(bufferItem)

            // number++ inserts the current value and then increments it, so rows are numbered 1,
            // 2, 3 in seq order.
            amount = str.replace("#NUMBER#", "${number++}")
            amount = amount.replace("#CODE#", itemDtl.stock_code)
            amount = amount.replace("#ITEM_DESC#", itemDtl.description)
            amount = amount.replace("#BATCH#", "")

            amount = when (isShowRemarkSetting) {
                true -> amount.replace("#ITEM_REMARK#", itemDtl.remark_dtl1)
                false -> amount.replace("#ITEM_REMARK#", "")
            }

            // Quantity has no decimals and is followed by its unit: 3.0 with PCS gives "3 PCS".
            amount = amount.replace("#QTY#", "%.0f %s".format(itemDtl.quantity, itemDtl.uom))
            amount = amount.replace("#PRICE#", "%.2f".format(itemDtl.unit_price))

            amount = when (isShowItemCost && isShowCostSetting) {
                true -> amount.replace("#TAX#", "%.2f".format(itemDtl.ref_cost))
                else -> amount.replace("#TAX#", itemDtl.tax_code)
            }

            amount = amount.replace("#DISC#", itemDtl.disc_pattern)
            amount = amount.replace("#AMOUNT#", "%.2f".format(itemDtl.sub_total))

            //summary
            totalDiscount += itemDtl.disc_total_amt

            items += amount
        }

        pdfHTMLStr = pdfHTMLStr.replace("#ITEMS#", items)

        // summary
        for (item in salesDoSingleList) {
            // remark
            pdfHTMLStr = when (item.remark1.isNotEmpty()) {
                true -> pdfHTMLStr.replace("#REMARK1#", item.remark1)
                false -> pdfHTMLStr.replace("#REMARK1#", "")
            }


            pdfHTMLStr = pdfHTMLStr.replace("#GROSS_TITLE#", "Total Amt Pre-Disc")
            pdfHTMLStr = pdfHTMLStr.replace("#TOTAL_AMT_TITLE#", "Total Payable")
            // These markers wrap the discount and comment sections in HTML comments, which hides
            // them in the rendered page.
            pdfHTMLStr = pdfHTMLStr.replace("#TDISCOUNTAMT_START#", "<!--")
            pdfHTMLStr = pdfHTMLStr.replace("#TDISCOUNTAMT_END#", "-->")
            pdfHTMLStr = pdfHTMLStr.replace("#COMMENT_START#", "<!--")
            pdfHTMLStr = pdfHTMLStr.replace("#COMMENT_END#", "-->")
            pdfHTMLStr = pdfHTMLStr.replace("#GROSS#", "%.2f".format(item.bef_tax_amt))
            pdfHTMLStr = pdfHTMLStr.replace("#DISCOUNT#", "%.2f".format(totalDiscount))
            pdfHTMLStr = pdfHTMLStr.replace("#ROUND#", "%.2f".format(item.five_cent_adj))
            pdfHTMLStr = pdfHTMLStr.replace("#TOTAL_AMOUNT#", "%.2f".format(item.total_amt))
        }
    }

    private fun openPDFFile() {
        // Set before the job starts, so a later onPageFinished returns without doing anything.
        isOpenPDF = true

        val extStorageDirectory = Environment.getExternalStorageDirectory()
        val pdfDir = "${extStorageDirectory.path}/SalesDoPDF"
        var pdfName = "Temp.pdf"

        // The file takes the order number with slashes removed, because a slash would read as a
        // folder: DO/001 becomes DO001.pdf. With no order or an empty number, the file is
        // Temp.pdf.
        for (item in salesDoSingleList) {
            if (item.trans_no.isNotEmpty()) {
                pdfName = "${item.trans_no.replace("/","")}.pdf"
            }
        }

        var dir = File(pdfDir)
        // An existing SalesDoPDF folder is deleted with all its contents and created again, so it
        // holds only the newest PDF.
        if (!dir.exists()) {
            dir.mkdirs()
        } else {
            dir.deleteRecursively()
            dir.mkdir()
        }

        PdfView.createWebPdfJob(this, pdfWebView, dir, pdfName, object : PdfView.Callback {
            // Both callbacks dismiss the dialog and clear both flags, which allows the next PDF
            // request; only success opens the file at the path it receives.
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@SalesDOActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                Toast.makeText(this@SalesDOActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.report_do_menu, menu)
        return true
    }

    /**
     * Opens the filter screen with viewFrom "DO"; its result comes back through onActivityResult
     * under END_REPORT_FILTER_REQUEST.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_filter -> {
                val intent = Intent(this, ReportFilterActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("viewFrom", "DO")
                startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            else -> {

            }
        }
        // The superclass result is returned even when the filter item was handled.
        return super.onOptionsItemSelected(item)

    }

    override fun onBackPressed() {
        // finish runs after super.onBackPressed, and the exit slide animation is then set.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves exactly like Back, including the exit animation.
        onBackPressed()
        return true
    }
}

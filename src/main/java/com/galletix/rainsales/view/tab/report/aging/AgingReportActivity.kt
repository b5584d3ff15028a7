/*
 * Shows one customer's account aging as an HTML table in a WebView, and builds a printable invoice
 * PDF for any document number tapped in that table. A customer comes either from a Trans passed in
 * the launch extras or from AgingCustActivity's result; both paths build a SQL WHERE clause, run
 * generateData on the main dispatcher and load webAgingData into agingWebView. A tap in the page
 * calls the "Android" JavaScript bridge, which reaches showPDFReport; generatePDFStr fills the
 * invoice templates into pdfHTMLStr, the off-screen pdfWebView renders it, and its onPageFinished
 * hands off to openPDFFile. isLoading and isOpenPDF are shared flags that keep a second PDF
 * request or print job from starting until the PdfView callback clears them.
 */
package com.galletix.rainsales.view.tab.report.aging

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PdfView
import android.text.TextUtils
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.model.CustomerAging
import com.galletix.rainsales.model.SalesInvHist
import com.galletix.rainsales.model.SalesInvHistDtl
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.END_AGING_CUST_REQUEST

import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AgingReportActivity : AppCompatActivity() {
    private lateinit var myPref: SharedPreferences
    private lateinit var dbManager: DatabaseManager
    internal lateinit var apiManager: APIManager

    /**
     * Set only when the launch extras are present; read once in initData to pick the customer.
     */
    private var trans: Trans?=null
    private lateinit var linearWebView: LinearLayout
    lateinit var agingWebView: WebView
    private lateinit var custInfoBtn: Button

    /**
     * One non-cancelable dialog shared by PDF generation and syncAgingData; whoever shows it must
     * dismiss it, because the user cannot.
     */
    lateinit var pdfProgress: ProgressDialog
    /**
     * Created in code and not attached to any layout here; it exists only so PdfView can print the
     * invoice HTML it has loaded.
     */
    lateinit var pdfWebView: WebView
    /**
     * True from the moment a PDF request is accepted until the PDF callback or the "no record"
     * branch clears it; both showPDF and showPDFReport refuse new requests while it is set.
     */
    private var isLoading: Boolean = false
    /**
     * Set as soon as a print job starts, so that another onPageFinished for the same page cannot
     * start a second job; cleared in both PdfView callbacks.
     */
    private var isOpenPDF: Boolean = false
    private var bitmap: Bitmap?=null

    /**
     * Whole aging page as one string, rebuilt from scratch by generateData on every customer
     * change.
     */
    var webAgingData = ""
    /**
     * Invoice page after the template placeholders are filled; emptied at the start of each
     * request.
     */
    var pdfHTMLStr = ""

    /**
     * When false, the item remark placeholder in each invoice line is blanked instead of filled
     * with remark_dtl1.
     */
    private var isShowItemRmk1 = true

    private var agingList = ArrayList<CustomerAging>()
    private var salesInvSingleList = ArrayList<SalesInvHist>()
    private var salesInvDtlList = ArrayList<SalesInvHistDtl>()
    private var compInfoList = ArrayList<CompanyInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aging_report)

        title = "Aging Report"

        // Order matters: initData reads myPref and dbManager from initObject and writes to
        // custInfoBtn and agingWebView from initView.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        apiManager = APIManager(this)
        dbManager = DatabaseManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // The token comes from the shared preferences with an empty default, so with no saved
        // token the manager is given an empty string.
        apiManager.setAccessToken(myPref.getString("accessToken", "")!!)
    }

    private fun initData() {
        // Read here rather than per PDF, so a change to the setting takes effect the next time the
        // activity is created.
        isShowItemRmk1 = myPref.getBoolean("showItemRmk1Setting", true)
        compInfoList = dbManager.getCompanyInfo()
        val intent = intent
        val extras = intent.extras

        if (extras != null) {
            // Any extras bundle must carry a Trans under "trans"; a missing value makes the
            // non-null cast throw.
            trans = extras.get("trans") as Trans

            trans?.let { t -> changeCustomerByTrans(t.cust_name,t.cust_name2, t.cust_code, t.company_id) }
        } else {
            // With no extras there is no customer yet, so the picker opens at once and
            // onActivityResult supplies one.
            val intent = Intent(this, AgingCustActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent, END_AGING_CUST_REQUEST)
        }
    }

    private fun initView() {
        linearWebView = findViewById(R.id.linearWebView)
        agingWebView = findViewById(R.id.agingWebView)

        agingWebView.settings.javaScriptEnabled = true
        agingWebView.settings.builtInZoomControls = true
        agingWebView.settings.displayZoomControls = false
        agingWebView.settings.setSupportZoom(true)
        agingWebView.settings.setAppCacheEnabled(false)
        // The name "Android" must match the Android.showPDF call in the script that generateData
        // writes into the page.
        agingWebView.addJavascriptInterface(WebAppInterface(this), "Android")

        custInfoBtn = findViewById(R.id.custInfoBtn)
        // Placeholder label until changeCustomer or changeCustomerByTrans writes the chosen name
        // and code.
        custInfoBtn.text = "Select Customer \n-"

        custInfoBtn.setOnClickListener {
            val intent = Intent(this, AgingCustActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent, END_AGING_CUST_REQUEST)
        }

        pdfProgress = ProgressDialog(this)
        pdfProgress.setCancelable(false)
        pdfProgress.setCanceledOnTouchOutside(false)
        pdfProgress.setMessage("Loading....")

        pdfWebView = WebView(this)
        // This client drives the PDF flow: the page is printed only after it has finished loading.
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // salesInvSingleList is filled by generatePDFStr before the load starts, so an
                // empty list here means the tapped document number matched no invoice.
                if (salesInvSingleList.size > 0) {
                    if (!isOpenPDF) {
                        openPDFFile()
                    }
                } else {
                    // Only a request that set isLoading gets the dialog; the flag is cleared here,
                    // since no PdfView callback will run to clear it.
                    if (isLoading) {
                        pdfProgress.dismiss()
                        isLoading = false

                        //No Record Found
                        val builder = AlertDialog.Builder(this@AgingReportActivity)
                        builder.setTitle("Document Detail")
                        builder.setMessage("No record found for chosen invoice")
                            .setCancelable(false)
                            .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

                        val alert = builder.create()
                        alert.show()
                    }
                }
            }

            // Returning true keeps the invoice page from navigating away from the HTML that is
            // about to be printed.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelling the picker, or any other request code, leaves the current customer and table
        // unchanged.
        if (requestCode == END_AGING_CUST_REQUEST && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the picker must return a Customer under "cust"; the non-null assertion
            // and cast fail otherwise.
            val cust = data!!.getSerializableExtra("cust") as Customer
            changeCustomer(cust)
        }
    }

    /**
     * Takes a WHERE clause on alias a, fetches rows newest first, and writes the finished page to
     * webAgingData rather than returning it.
     */
    fun generateData(whrSql: String) {
        webAgingData = ""
        agingList = dbManager.getCustAging(whrSql, "ORDER BY a.created_at DESC")

        // The full document, styles and bridge script are written only when rows exist; otherwise
        // a bare heading is the whole page.
        if (agingList.size > 0) {

            webAgingData = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=2, user-scalable=yes\">"

            //STYLE
            webAgingData += "<style> tr { background-color: rgba(128, 128, 128, 0.06);} th { background-color: #009051; color: white; font-size: 17px; font-family: Arial;}td {font-family: Arial; font-size: 16px;} td.date {text-align: center;} td.amount {text-align: right;} td.footer-amount {text-align: right; font-weight: bold;} tr:nth-child(even) {background-color: #f2f2f2;} h4.header-title {text-align: left;font-family: Arial;} </style>"

            //PDF SCRIPT
            webAgingData += "<script type=\"text/javascript\">function showAndroidPDF(transNo) { Android.showPDF(transNo); }</script>"

            //HEADER TITLE
            webAgingData += "<h3>Acount Aging as of "+ generateToday()+"</h3>"

            //TABLE HEADER
            webAgingData += "<table table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">"
            // title is a scratch string that is reused for each cell's text.
            var title = ""
            // Six month labels, oldest first, used only as headers; the amounts come from the row
            // fields, not from these dates.
            val lastSixMonth = generateMonth()

            webAgingData += "<thead><tr height=\"50\"><th style=\"width: 25%;\">Doc No.</th>"
            webAgingData += "<th style=\"width: 25%;\">Date <br> Term </th>"
            // Column order must match the row cells below: index 0 heads six_month, and index 5
            // heads one_month.
            lastSixMonth.forEachIndexed { index, s ->
                if (index == 0) {
                    // The oldest bucket is labelled "above" because six_month is the last column
                    // and carries everything at least that old.
                    title = "$s above"
                    webAgingData += "<th style=\"width: 20%;\">$title</th>"
                } else {
                    title = s
                    webAgingData += "<th style=\"width: 20%;\">$title</th>"
                }
            }
            webAgingData += "<th style=\"width: 15%;\">PDC</th>"
            title="Total"
            webAgingData += "<th style=\"width: 15%;\">$title</th></tr></thead>"

            //TABLE ITEM DETAIL
            webAgingData += "<tbody>"

            // Running column totals, summed over all rows for the footer.
            var total6Month = 0.0
            var total5Month = 0.0
            var total4Month = 0.0
            var total3Month = 0.0
            var total2Month = 0.0
            var total1Month = 0.0
            var totalPDC = 0.0

            // Each row emits ten cells: document link, date and term, six buckets, PDC and the row
            // total.
            agingList.forEach {
                webAgingData += "<tr>"

                //TRANS NO
                val transNoArg = jsStringInHtml("${it.trans_no}")
                // The link text is only HTML-encoded, while transNoArg goes through jsStringInHtml
                // because it lands inside a quoted script argument.
                title = TextUtils.htmlEncode("${it.trans_no}")
                // href="#" gives a clickable link; the onclick passes the document number through
                // the bridge to showPDF.
                webAgingData += "<td><a href=\"#\" onclick=\"showAndroidPDF('$transNoArg')\"> $title </a></td>"

                //DATE
                title = "${TextUtils.htmlEncode("${it.created_at}")} <br> ${TextUtils.htmlEncode("${it.term}")}"
                webAgingData += "<td class=\"date\"> $title </td>"

                //SIX MONTH
                if (it.six_month != 0.0) {
                    // A zero amount leaves its cell blank; any other value is shown with two
                    // decimals, so 1234.5 becomes 1234.50.
                    title = "%.2f".format(it.six_month)
                    webAgingData += "<td class=\"amount\">$title</td>"
                } else {
                    title = ""
                    webAgingData += "<td class=\"amount\">$title</td>"
                }

                //FIVE MONTH
                if (it.five_month != 0.0) {
                    title = "%.2f".format(it.five_month)
                    webAgingData += "<td class=\"amount\">$title</td>"
                } else {
                    title = ""
                    webAgingData += "<td class=\"amount\">$title</td>"
                }

                //FOUR MONTH
                if (it.four_month != 0.0) {
                    title = "%.2f".format(it.four_month)
                    webAgingData += "<td class=\"amount\">$title</td>"
                } else {
                    title = ""
                    webAgingData += "<td class=\"amount\">$title</td>"
                }

                //THREE MONTH
                if (it.three_month != 0.0) {
                    title = "%.2f".format(it.three_month)
                    webAgingData += "<td class=\"amount\">$title</td>"
                } else {
                    title = ""
                    webAgingData += "<td class=\"amount\">$title</td>"
                }

                //TWO MONTH
                if (it.two_month != 0.0) {
                    title = "%.2f".format(it.two_month)
                    webAgingData += "<td class=\"amount\">$title</td>"
                } else {
                    title = ""
                    webAgingData += "<td class=\"amount\">$title</td>"
                }

                //ONE MONTH
                if (it.one_month != 0.0) {
                    title = "%.2f".format(it.one_month)
                    webAgingData += "<td class=\"amount\">$title</td>"
                } else {
                    title = ""
                    webAgingData += "<td class=\"amount\">$title</td>"
                }

                //PDC
                if (it.pdc != 0.0) {
                    title = "%.2f".format(it.pdc)
                    webAgingData += "<td class=\"amount\">$title</td>"
                } else {
                    title = ""
                    webAgingData += "<td class=\"amount\">$title</td>"
                }

                //Total
                val totalPerRow = it.six_month + it.five_month + it.four_month + it.three_month + it.two_month + it.one_month + it.pdc
                // Row total of all six buckets plus PDC; for six_month 100 and one_month 50.5,
                // with the rest 0, the cell shows 150.50, and it is blank only when the sum is
                // exactly zero.
                if (totalPerRow != 0.0) {
                    title = "%.2f".format(totalPerRow)
                    webAgingData += "<td class=\"amount\">$title</td>"
                } else {
                    title = ""
                    webAgingData += "<td class=\"amount\">$title</td>"
                }

                webAgingData += "</tr>"

                // Totals add every row, including zero buckets that were shown blank above.
                total6Month += it.six_month
                total5Month += it.five_month
                total4Month += it.four_month
                total3Month += it.three_month
                total2Month += it.two_month
                total1Month += it.one_month
                totalPDC += it.pdc
            }
            webAgingData += "</tbody>"

            //FOOTER
            webAgingData += "<tfoot><tr><td><b>Total</b></td><td></td>"

            // Footer cells print 0.00 for an empty column, unlike the blank zero cells in the
            // body.
            title = "%.2f".format(total6Month)
            webAgingData += "<td class=\"footer-amount\">$title</td>"
            title = "%.2f".format(total5Month)
            webAgingData += "<td class=\"footer-amount\">$title</td>"
            title = "%.2f".format(total4Month)
            webAgingData += "<td class=\"footer-amount\">$title</td>"
            title = "%.2f".format(total3Month)
            webAgingData += "<td class=\"footer-amount\">$title</td>"
            title = "%.2f".format(total2Month)
            webAgingData += "<td class=\"footer-amount\">$title</td>"
            title = "%.2f".format(total1Month)
            webAgingData += "<td class=\"footer-amount\">$title</td>"
            title = "%.2f".format(totalPDC)
            webAgingData += "<td class=\"footer-amount\">$title</td>"

            // The grand total adds the same seven totals, so it matches the sum of the row-total
            // column.
            val overallTotal = total1Month + total2Month + total3Month + total4Month + total5Month + total6Month + totalPDC
            title = "%.2f".format(overallTotal)
            webAgingData += "<td class=\"footer-amount\">$title</td>"

            webAgingData += "</tr></tfoot>"

            //TABLE FOOTER
            webAgingData += "</table><br></body></html>"
        } else {
            // With no rows webAgingData is still empty at this point, so the page holds only this
            // heading.
            webAgingData += "<h3>No record found...</h3>"
        }

    }

    /**
     * Escapes a value for a single-quoted JavaScript string inside an HTML onclick attribute.
     * Backslashes are doubled before quotes are escaped; otherwise the backslash added for a quote
     * would be doubled too. HTML encoding comes last because the browser decodes the attribute
     * before the script runs. For a'b: a\'b, then a\&#39;b in the markup, which the script reads
     * as a\'b.
     */
    private fun jsStringInHtml(value: String): String {
        return TextUtils.htmlEncode(value.replace("\\", "\\\\").replace("'", "\\'"))
    }

    /**
     * Builds six "MMM yyyy" labels that end at the month of the latest finished sync, or at the
     * current month when no sync log has a finish time.
     */
    private fun generateMonth(): ArrayList<String> {
        var datetime: String
        // The arguments go to getSyncLog as they stand; only the finished_at of the returned
        // entries is used.
        val syncLog = dbManager.getSyncLog(2, 12)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

            datetime = current.format(formatter)

            // Each non-empty finished_at overwrites the last, so the final entry in the returned
            // list wins; it is parsed with the yyyy-MM-dd HH:mm:ss pattern below and must be in
            // that form.
            for (sl in syncLog) {
                if (sl.finished_at != null && sl.finished_at.isNotEmpty()) {
                    datetime = sl.finished_at.format(formatter)
                }
            }
        } else {
            val date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            datetime = formatter.format(date)

            for (sl in syncLog) {
                if (sl.finished_at != null && sl.finished_at.isNotEmpty()) {
                    datetime = sl.finished_at.format(formatter)
                }
            }
        }

        val monthList = ArrayList<String>()
        var monthSt = ""
        // i runs 5 to 0, so labels come out oldest first; for a reference in June they read Jan
        // through Jun of that year.
        for (i in 5 downTo 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

                // Parsing uses the same pattern that built datetime; a finished_at in any other
                // form makes the parse throw.
                monthSt = LocalDateTime.parse(datetime, formatter).minusMonths(i.toLong()).format(DateTimeFormatter.ofPattern("MMM yyyy"))
            } else {
                val date = Calendar.getInstance()
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val nextDate = formatter.parse(datetime)
                date.time = nextDate
                // Calendar.add carries across years, so going back five months from March gives
                // October of the year before.
                date.add(Calendar.MONTH, -i)

                monthSt = SimpleDateFormat("MMM yyyy").format(date.time)
            }

            monthList.add(monthSt)
        }

        return monthList
    }

    /**
     * Date in the report heading; it always uses the device clock, not the sync time used for the
     * column labels.
     */
    private fun generateToday(): String {
        var datetime: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy")

            datetime = current.format(formatter)
        } else {
            val date = Date()
            val formatter = SimpleDateFormat("MMM d, yyyy")

            datetime = formatter.format(date)
        }

        return datetime
    }


    //Set Customer Info
    private fun changeCustomer(cust: Customer) {
        var custInfoStr: String

        // The alternate name is shown in brackets only when it is not empty.
        custInfoStr = "${cust.cust_name}\n${cust.cust_code}"
        if (cust.cust_name2.isNotEmpty()) {
            custInfoStr = "${cust.cust_name} (${cust.cust_name2}) \n${cust.cust_code}"
        }
        custInfoBtn.text = custInfoStr

        // Single quotes in the code are doubled for the SQL literal, so O'Neil becomes O''Neil;
        // company_id is placed inside quotes as well.
        val whereSql = "WHERE a.cust_code = '${cust.cust_code.replace("'", "''")}' AND a.company_id = '${cust.company_id}'"
        // Runs on the main dispatcher, so the query and the HTML building happen on the UI thread
        // before the page is loaded.
        GlobalScope.launch(Dispatchers.Main) {
            generateData(whereSql)

            agingWebView.loadDataWithBaseURL(null, webAgingData, "text/html", "UTF-8", null)
        }
    }

    //Set Customer Info
    private fun changeCustomerByTrans(custName: String, custName2: String, custCode: String, compID: Int) {
        var custInfoStr: String

        custInfoStr = "$custName\n$custCode"
        if (custName2.isNotEmpty()) {
            custInfoStr = "$custName ($custName2) \n$custCode"
        }
        custInfoBtn.text = custInfoStr

        val whereSql = "WHERE a.cust_code = '${custCode.replace("'", "''")}' AND a.company_id = '${compID}'"
        GlobalScope.launch(Dispatchers.Main) {
            generateData(whereSql)

            agingWebView.loadDataWithBaseURL(null, webAgingData, "text/html", "UTF-8", null)
        }
    }

    /**
     * Shows the shared dialog during fetchAgingData; any Throwable becomes a short toast, and the
     * dialog is dismissed in both cases.
     */
    private fun syncAgingData()  {
        GlobalScope.launch(Dispatchers.Main) {
            pdfProgress.show()

            try {
                apiManager.fetchAgingData()
            } catch (t: Throwable) {
                Toast.makeText(this@AgingReportActivity, t.localizedMessage, Toast.LENGTH_SHORT).show()
            }

            pdfProgress.dismiss()
        }
    }


    private fun showPDFReport(transNo: String) {
        // The flag is set before the coroutine is launched, so a second tap that arrives before
        // the load starts is ignored.
        if (!isLoading) {
            isLoading = true

            GlobalScope.launch(Dispatchers.Main) {
                // The list is reset first so that onPageFinished cannot see a previous request's
                // invoice if generatePDFStr finds none.
                salesInvSingleList = ArrayList()
                pdfHTMLStr = ""

                generatePDFStr(transNo)

                //SHOW PDF
                pdfProgress.show()
                // Loading starts the chain: onPageFinished in the pdfWebView client either prints
                // or shows the no-record dialog.
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "UTF-8", null)
            }
        }
    }

    /**
     * Fills the invoice templates for one document into pdfHTMLStr and leaves the matched invoice
     * in salesInvSingleList and its lines in salesInvDtlList for onPageFinished and openPDFFile.
     */
    fun generatePDFStr(transNo: String) {
        pdfHTMLStr = ""
        // The header search uses dbManager.compID, while the later address and detail queries use
        // the company_id stored on the invoice.
        val whereSql = String.format("WHERE h.company_id = %d AND h.trans_no = '%s'", dbManager.compID, transNo.replace("'", "''"))
        // LIMIT 1 means at most one invoice, so the loops over salesInvSingleList below run once
        // or not at all.
        salesInvSingleList = dbManager.getSalesInvHistory(whereSql, "ORDER BY h.trans_no DESC LIMIT 1")

        val inputStream = assets.open("html/invoice.html")
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()

        val html = String(buffer, Charsets.UTF_8)
        // Each replace swaps every copy of a placeholder; placeholders with no data left in the
        // template stay as literal text.
        pdfHTMLStr = html.replace("#DOCTYPE#", "Invoice")


        // Company name and address come from compInfoList, loaded once in initData, matched on the
        // invoice's company_id.
        salesInvSingleList.forEach { inv ->
            compInfoList.forEach { ci ->
                if (ci.company_id == inv.company_id) {
                    // The literal string "null" in an address field is shown as blank below, one
                    // address part per line.
                    pdfHTMLStr = pdfHTMLStr.replace("#COMPANY_NAME#", ci.company_name)

                    pdfHTMLStr = pdfHTMLStr.replace("#COMPANY_INFO#",
                            "${if (ci.address_1 == "null") "" else ci.address_1}"
                                + "\n${if (ci.address_2 == "null") "" else ci.address_2}"
                                + "\n${if (ci.address_3 == "null") "" else ci.address_3}"
                                + "\n${if (ci.address_4 == "null") "" else ci.address_4}")

                    // This return leaves only the inner lambda for this company; later companies
                    // are still checked, but by then the placeholders have been replaced.
                    return@forEach
                }
            }

            //Transaction Detail
            pdfHTMLStr = pdfHTMLStr.replace("#INVOICE_NUMBER#", inv.trans_no)
            pdfHTMLStr = pdfHTMLStr.replace("#INVOICE_DATE#", inv.created_at)
            pdfHTMLStr = pdfHTMLStr.replace("#TERMS#", inv.term)
            pdfHTMLStr = pdfHTMLStr.replace("#AGENT#", inv.agent)
            pdfHTMLStr = pdfHTMLStr.replace("#CURRENCY#", inv.currency_code)

            //Bill Info
            var whereCust = "WHERE company_id = ${inv.company_id} AND cust_code = '${inv.cust_code.replace("'", "''")}' AND branch_type = 'B'"
            // Bill-to addresses are branch_type 'B' rows for the same customer, in Seq order.
            val billCustList = dbManager.getCustomerInfo(whereCust, "ORDER BY Seq ASC")
            pdfHTMLStr = pdfHTMLStr.replace("#BILL_CUSTOMER_NAME#", inv.cust_name)

            if (billCustList.isNotEmpty()) {
                // The first pass replaces #BILL_INFO#, so later passes find nothing to replace;
                // with two branches, only the lowest Seq address appears.
                billCustList.forEach { bc ->
                    pdfHTMLStr = pdfHTMLStr.replace("#BILL_INFO#",
                        "${bc.address1}"
                            + "\n${bc.address2}"
                            + "\n${bc.address3}"
                            + "\n${bc.address4}")
                }
            } else {
                pdfHTMLStr = pdfHTMLStr.replace("#BILL_INFO#", "")
            }

            //Ship Info
            whereCust = "WHERE company_id = ${inv.company_id} AND cust_code = '${inv.cust_code.replace("'", "''")}' AND branch_type = 'D'"
            // Ship-to uses branch_type 'D' rows in the same way; only the first address in Seq
            // order fills #SHIP_INFO#.
            pdfHTMLStr = pdfHTMLStr.replace("#SHIP_CUSTOMER_NAME#", inv.cust_name)
            val shipCustList = dbManager.getCustomerInfo(whereCust, "ORDER BY Seq ASC")
            if (shipCustList.isNotEmpty()) {
                shipCustList.forEach { sc ->
                    pdfHTMLStr = pdfHTMLStr.replace("#SHIP_INFO#",
                        "${sc.address1}"
                            + "\n${sc.address2}"
                            + "\n${sc.address3}"
                            + "\n${sc.address4}")
                }
            } else {
                pdfHTMLStr = pdfHTMLStr.replace("#SHIP_INFO#", "")
            }

            //Sales Invoice Dtl
            val invDtlWhereSql = "WHERE h.company_id = ${inv.company_id} AND h.trans_no = '${inv.trans_no.replace("'", "''")}' "
            // Detail lines are loaded only inside this loop, that is, only when an invoice was
            // found.
            salesInvDtlList = dbManager.getSalesInvHistoryDtl(invDtlWhereSql, "ORDER BY d.seq ASC")
        }

        //Items
        var totalDiscAmtInv = 0.0
        var itemStr = ""
        var seq = 1
        // Each line re-reads the item template from assets and fills a fresh copy; seq numbers the
        // lines from 1 in d.seq order.
        salesInvDtlList.forEach { d ->
            val itemInputStream = assets.open("html/last_item.html")
            val itemSize = itemInputStream.available()
            val itemBuffer = ByteArray(itemSize)
            itemInputStream.read(itemBuffer)
            itemInputStream.close()
            val itemHtml = String(itemBuffer, Charsets.UTF_8)

            // The batch placeholder is always blanked.
            val item = itemHtml.replace("#NUMBER#", "$seq")
                .replace("#CODE#", d.stock_code)
                .replace("#ITEM_DESC#", d.description)
                .replace("#BATCH#", "")

            // The setting read in initData decides whether line remarks are shown.
            val item1 = if (!isShowItemRmk1) {
                item.replace("#ITEM_REMARK#", "")
            } else {
                item.replace("#ITEM_REMARK#", d.remark_dtl1)
            }

            // Quantity has no decimals and is followed by the unit, so 12.0 with "PCS" becomes "12
            // PCS"; price and amount have two decimals.
            val item2 = item1.replace("#QTY#", String.format("%.0f" + " %s", d.quantity, d.uom))
                .replace("#PRICE#", String.format("%.2f", d.unit_price))
                .replace("#TAX#", d.tax_code)
                .replace("#DISC#", d.disc_pattern)
                .replace("#AMOUNT#", String.format("%.2f", d.sub_total))

            // Line discounts are summed for the #DISCOUNT# figure in the summary.
            totalDiscAmtInv += d.disc_total_amt
            itemStr += item2

            seq++
        }
        // All line fragments are joined in order and replace the single #ITEMS# placeholder.
        pdfHTMLStr = pdfHTMLStr.replace("#ITEMS#", itemStr)


        //Sum and Total
        salesInvSingleList.forEach { h ->
            var summStr = if (h.remark1.isNotEmpty()) {
                pdfHTMLStr.replace("#REMARK1#", h.remark1)
            } else {
                pdfHTMLStr.replace("#REMARK1#", "")
            }

            // The START and END markers become HTML comment delimiters, which hides the discount
            // and comment sections of the template.
            summStr = summStr.replace("#GROSS_TITLE#", "Total Amt Pre-Disc")
                .replace("#TOTAL_AMT_TITLE#", "Total Payable")
                .replace("#TDISCOUNTAMT_START#", "<!--")
                .replace("#TDISCOUNTAMT_END#", "-->")

                .replace("#COMMENT_START#", "<!--")
                .replace("#COMMENT_END#", "-->")

                .replace("#GROSS#", String.format("%.2f", h.bef_tax_amt))
                .replace("#DISCOUNT#", String.format("%.2f", totalDiscAmtInv))

                .replace("#ROUND#", String.format("%.2f", h.five_cent_adj))
                .replace("#TOTAL_AMOUNT#", String.format("%.2f", h.total_amt))

            // The summary is applied to the page only when an invoice exists; with none, these
            // placeholders stay unfilled.
            pdfHTMLStr = summStr
        }
    }


    /**
     * Called from onPageFinished once pdfWebView has rendered; prints it to a PDF file and opens
     * the result.
     */
    private fun openPDFFile() {
        isOpenPDF = true

        val root = Environment.getExternalStorageDirectory()
        val path = "${root.path}/SalesInvPDF"

        // The name is taken from the document number with slashes removed, so "INV/001" gives
        // INV001.pdf; an empty number keeps Temp.pdf.
        var filename = "Temp.pdf"
        salesInvSingleList.forEach { inv ->
            if (inv.trans_no.isNotEmpty()) {
                filename = "${inv.trans_no.replace("/", "")}.pdf"
            }
        }

        val myDir = File(path)
        if (!myDir.exists()) {
            myDir.mkdirs()
        } else {
            // An existing folder is deleted with its contents and recreated, so only the newest
            // invoice PDF stays on storage.
            myDir.deleteRecursively()
            myDir.mkdir()
        }

        // Both callbacks dismiss the dialog and clear isLoading and isOpenPDF, which lets the next
        // link tap start a new request.
        PdfView.createWebPdfJob(this, pdfWebView, myDir, filename, object: PdfView.Callback{
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false

                PdfView.openPdfFile(this@AgingReportActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false

                Toast.makeText(this@AgingReportActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }

    inner class WebAppInterface(private val mContext: Context) {

        @JavascriptInterface
        fun showPDF(transNo: String) {
            // Checks isLoading before the toast, so a tap during an ongoing request neither toasts
            // nor reaches showPDFReport.
            if (!isLoading) {
                Toast.makeText(mContext, transNo, Toast.LENGTH_SHORT).show()
                showPDFReport(transNo)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_aging_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sync_data -> {
                // The sync runs only after the user confirms with Ok; Close just dismisses the
                // dialog.
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Sync Aging Data")
                builder.setMessage("Do you want to sync aging data?")
                    .setCancelable(false)
                    .setNegativeButton("Close", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    .setPositiveButton("Ok",
                        DialogInterface.OnClickListener { _, _ ->
                            GlobalScope.launch(Dispatchers.Main) { AgingSyncer(this@AgingReportActivity).sync() }
                        })

                val alert = builder.create()
                alert.show()
            }
        }

        // The result of super is returned for every item, including the sync action.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The transition is set after finish so that the custom slide animation replaces the
        // default exit animation.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow goes through the same back path and uses the same animation.
        onBackPressed()
        return true
    }
}

/*
 * Lists one agent's sales transactions for a company and date range, and turns a tapped
 * transaction into a PDF invoice that is then opened. onCreate reads the launch intent and
 * preferences, then loadReport fetches summaries through APIManager, fills allDataArr and
 * filteredDataArr for the inner adapter, and builds the agent and date tabs once, whose listeners
 * call loadReport again. Tapping a row fetches that transaction's header and lines, generatePDFStr
 * fills HTML templates from assets into an offscreen WebView, and its page-finished callback calls
 * openPDFFile to print it to a file. pdfWebView and pdfTransNo are shared state, so generatePDFStr
 * must have run before openPDFFile, including when it is retried from the permission result.
 */
package com.galletix.rainsales.view.tab.report.summary

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Environment
import android.print.PdfView
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.PDFReport
import com.galletix.rainsales.model.PDFReportDtl
import com.galletix.rainsales.model.SummaryReport
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.utils.APIManager

import java.io.File
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen state lives in fields shared by the loader coroutine, the tab listeners and the adapter,
 * so a reload replaces the lists that the adapter reads by position.
 */
class SummaryReportDtlActivity : AppCompatActivity() {
    /**
     * Holds the latest load coroutine so onDestroy can cancel it; each new loadReport call
     * overwrites it.
     */
    private var loadJob: Job? = null
    /**
     * Latest loading dialog, kept so onDestroy can dismiss it while a load is still running.
     */
    private var loadDialog: ProgressDialog? = null

    private lateinit var rv:RecyclerView
    private lateinit var adapter: SummaryReportDtlAdapter
    private var agentTabLayout:TabLayout? = null
    private var dateTabLayout:TabLayout? = null
    private lateinit var sharedPref: SharedPreferences
    private lateinit var apiManager: APIManager

    /**
     * Passed to loadReport as an Int, so it must hold digits; "0" turns off the company filter on
     * the agent list.
     */
    private var compIDSelected = ""
    private var agentSelected = ""
    private var dateSelected = ""
    /**
     * Range bounds in seconds since the epoch, from the intent or from the date tab listener
     * (milliseconds divided by 1000).
     */
    private var dateFrom = 0.0
    private var dateTo = 0.0

    /**
     * From preferences; when false, generatePDFStr blanks each item's remark.
     */
    private var isShowItemRmk1 = true

    /**
     * Agent tab titles in tab order; index 0 is the "0" entry shown as the ALL tab, and the list
     * is filled only on the first load.
     */
    private var agentFilterTitleArr = ArrayList<String>()
    /**
     * Index must match date tab position: 0 is today, 1 is this month, as the date listener
     * expects.
     */
    private var dateFilterTitleArr = ArrayList<String>()

    private var allDataArr = ArrayList<Trans>()
    /**
     * Rows the adapter shows, sorted by created_at descending; allDataArr keeps the order the API
     * returned.
     */
    private var filteredDataArr = ArrayList<Trans>()

    private var accessToken = ""
    private val headerMap = HashMap<String, String>()
    private val dbManager = DatabaseManager.getInstance(this)

    private var pdfHTMLStr = ""
    /**
     * Kept so the permission result can call openPDFFile again with the last transaction number.
     */
    private var pdfTransNo = ""
    /**
     * Set by generatePDFStr and read by openPDFFile, which fails if no invoice has been generated
     * yet.
     */
    private lateinit var pdfWebView:WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary_report_dtl)

        // Order matters: initData uses apiManager from initObject, and initView and loadReport use
        // the agent, company and dates read in initData.
        initObject()
        initData()
        initView()

        loadReport(this.compIDSelected.toInt(), this.dateFrom, this.dateTo, "asc", "", this.agentSelected, 0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 101 is handled; on a grant the last PDF is written again from the
        // existing pdfWebView.
        when (requestCode) {
            101 -> run{
                //if user granted the permission.
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openPDFFile(pdfTransNo)
                }else{
                    //user not granted permissions.
                    Toast.makeText(this, "Please Allow permission to open PDF", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun initObject(){
        apiManager = APIManager(this)
    }

    private fun initData(){
        // Mode 0 is Context.MODE_PRIVATE; the token stored there is passed to APIManager for every
        // request.
        sharedPref = this.getSharedPreferences("MyPref", 0)
        this.accessToken = sharedPref.getString("accessToken", "")!!
        this.isShowItemRmk1 = sharedPref.getBoolean("showItemRmk1Setting", true)

        apiManager.setAccessToken(this.accessToken)
        headerMap["authorization"] = "Bearer $accessToken"

        dateFilterTitleArr.add("Today")
        dateFilterTitleArr.add("This Month")

        // The launching intent must carry agent, compID and date strings; missing dateFrom and
        // dateTo fall back to 0.0.
        val intent: Intent = intent
        this.agentSelected = intent.getStringExtra("agent")
        this.compIDSelected = intent.getStringExtra("compID")
        this.dateSelected = intent.getStringExtra("date")
        this.dateFrom = intent.getDoubleExtra("dateFrom", 0.0)
        this.dateTo = intent.getDoubleExtra("dateTo", 0.0)
    }

    private fun initView(){
        // The screen title follows the selected agent and is updated again by the agent tab
        // listener.
        title = agentSelected
        agentTabLayout = findViewById(R.id.agentTabLayout)
        dateTabLayout = findViewById(R.id.dateTabLayout)

        adapter = SummaryReportDtlAdapter()
        rv = findViewById(R.id.summaryRptDtlRecView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
    }

    override fun onDestroy() {
        // Cancel before super.onDestroy so a pending load does not keep touching this activity or
        // its dialog.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Shows a non-cancelable dialog on the main thread, runs the API call on the IO dispatcher,
     * and dismisses the dialog once that block returns; the callback swaps the lists and posts UI
     * work back with runOnUiThread.
     */
    private fun loadReport(comp_id:Int, dateF:Double, dateT:Double, dateO:String, search:String, agent:String, importStatus:Int) {
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialog(this@SummaryReportDtlActivity)
            loadDialog = progressDialog
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setTitle("Loading....")
            progressDialog.setMessage("Loading $agentSelected data...")
            progressDialog.show()

            withContext(Dispatchers.IO) {
                apiManager.getSummaryHeaderFromAPI(
                    comp_id,
                    dateF,
                    dateT,
                    dateO,
                    search,
                    agent,
                    importStatus
                ) { tResult, summaries ->
                    allDataArr = tResult
                    // Sorted copy, so position 0 in the adapter is the row with the largest
                    // created_at.
                    filteredDataArr =
                        ArrayList(allDataArr.sortedWith(compareByDescending { it.created_at }))

                    // The callback may run off the main thread, so the adapter refresh is posted
                    // to the UI thread.
                    runOnUiThread {
                        rv.adapter!!.notifyDataSetChanged()
                    }

                    var aResult = summaries
                    // With compIDSelected "0" every summary is kept; otherwise only rows whose
                    // company_id equals it feed the agent tabs.
                    if(compIDSelected != "0") {
                        aResult = aResult.filter { it.company_id == compIDSelected.toInt() } as ArrayList<SummaryReport>
                    }

                    // groupBy keeps first-seen order, so summaries with agents B, A, B give titles
                    // "0", B, A.
                    if(agentFilterTitleArr.size == 0) {
                        agentFilterTitleArr.add("0")
                        var aGroup = aResult.groupBy { it.agent }
                        for (group in aGroup) {
                            agentFilterTitleArr.add(group.key)
                        }
                    }

                    runOnUiThread {
                        setupTab()
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    /**
     * Called after every load, but the tabCount checks build each tab row only once, so later
     * reloads keep the existing tabs and their selection.
     */
    private fun setupTab(){
        if(this.agentTabLayout!!.tabCount == 0) {
            // The tab matching agentSelected is added already selected before the listener exists,
            // so building the tabs starts no extra load.
            for (i in 0..agentFilterTitleArr.size - 1) {
                if (agentFilterTitleArr[i] == "0") {
                    agentTabLayout!!.addTab(agentTabLayout!!.newTab().setText("ALL"))
                } else {
                    if(agentFilterTitleArr[i] == this.agentSelected){
                        agentTabLayout!!.addTab(agentTabLayout!!.newTab().setText(agentFilterTitleArr[i]), true)
                    }else {
                        agentTabLayout!!.addTab(agentTabLayout!!.newTab().setText(agentFilterTitleArr[i]))
                    }
                }
            }

            agentTabLayout!!.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Tab position indexes agentFilterTitleArr, so the ALL tab sets agentSelected
                    // and the title to "0" and passes "0" as the agent.
                    agentSelected = agentFilterTitleArr[tab.position]
                    title = agentSelected
                    loadReport(compIDSelected.toInt(), dateFrom, dateTo, "asc", "", agentSelected, 0)
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }
            })
        }

        if(this.dateTabLayout!!.tabCount == 0) {
            for (i in 0..dateFilterTitleArr.size - 1) {
                if(dateFilterTitleArr[i] == this.dateSelected){
                    dateTabLayout!!.addTab(dateTabLayout!!.newTab().setText(dateFilterTitleArr[i]), true)
                }else{
                    dateTabLayout!!.addTab(dateTabLayout!!.newTab().setText(dateFilterTitleArr[i]))
                }
            }

            dateTabLayout!!.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // The date listener rebuilds both bounds from the current time and reloads
                    // with the current agent.
                    dateSelected = dateFilterTitleArr[tab.position]
                    var cal = Calendar.getInstance()
                    when (tab.position) {
                        // Today: both bounds are today's midnight; at 14:35:12 both become today
                        // 00:00:00 in seconds.
                        0 -> {
                            cal.set(Calendar.HOUR_OF_DAY, 0)
                            cal.clear(Calendar.MINUTE)
                            cal.clear(Calendar.SECOND)
                            cal.clear(Calendar.MILLISECOND)
                            dateFrom = cal.timeInMillis.toDouble()/1000
                            dateTo = cal.timeInMillis.toDouble()/1000
                            loadReport(compIDSelected.toInt(), dateFrom, dateTo, "asc", "", agentSelected, 0)
                        }
                        // This month: dateTo is today's midnight, then day is set to 1 for
                        // dateFrom; on day 15 at 09:10 that gives day 1 00:00 to day 15 00:00.
                        1 -> {
                            cal.clear(Calendar.MINUTE)
                            cal.clear(Calendar.SECOND)
                            cal.clear(Calendar.MILLISECOND)
                            cal.set(Calendar.HOUR_OF_DAY, 0)
                            dateTo = cal.timeInMillis.toDouble()/1000
                            cal.set(Calendar.DATE, 1)
                            cal.set(Calendar.HOUR_OF_DAY, 0)
                            dateFrom = cal.timeInMillis.toDouble()/1000
                            loadReport(compIDSelected.toInt(), dateFrom, dateTo, "asc", "", agentSelected, 0)
                        }
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }
            })
        }

    }

    /**
     * Reads the invoice template from assets, replaces each #NAME# placeholder with report fields,
     * and loads the result into a new offscreen WebView whose finished page starts the PDF job.
     */
    private fun generatePDFStr(report:PDFReport, dtls:ArrayList<PDFReportDtl>){
        pdfHTMLStr = ""
        val istr = assets.open("html/invoice.html")
        val buffer = ByteArray(istr.available())

        istr.read(buffer)
        istr.close()

        pdfHTMLStr = String(buffer)
        pdfHTMLStr = pdfHTMLStr.replace("#DOCTYPE#", report.trans_type)

        pdfHTMLStr = pdfHTMLStr.replace("#COMPANY_NAME#", report.company_name)
        // Address lines are joined with newlines into one placeholder value.
        pdfHTMLStr = pdfHTMLStr.replace("#COMPANY_INFO#", report.comp_address1 + "\n" + report.comp_address2 + "\n" + report.comp_address3 + "\n" + report.comp_address4)
        pdfHTMLStr = pdfHTMLStr.replace("#INVOICE_NUMBER#", report.trans_no)
        pdfHTMLStr = pdfHTMLStr.replace("#INVOICE_DATE#", report.trans_date)
        pdfHTMLStr = pdfHTMLStr.replace("#TERMS#", report.term)
        pdfHTMLStr = pdfHTMLStr.replace("#AGENT#", report.agent)
        pdfHTMLStr = pdfHTMLStr.replace("#CURRENCY#", report.currency)

        pdfHTMLStr = pdfHTMLStr.replace("#BILL_CUSTOMER_NAME#", report.b_cust_name)
        pdfHTMLStr = pdfHTMLStr.replace("#BILL_INFO#", report.b_cust_address1 + "\n" + report.b_cust_address2 + "\n" + report.b_cust_address3 + "\n" + report.b_cust_address4)
        pdfHTMLStr = pdfHTMLStr.replace("#SHIP_CUSTOMER_NAME#", report.s_cust_name)
        pdfHTMLStr = pdfHTMLStr.replace("#SHIP_INFO#", report.s_cust_address1 + "\n" + report.s_cust_address2 + "\n" + report.s_cust_address3 + "\n" + report.s_cust_address4)

        var isHideUOM = dbManager.getStringFromTable("value", "user_has_setting", "WHERE company_id = " + dbManager.compID + " AND setting_id = '13'")

        var counter = 1
        var itemStr = ""
        // The row template is read again for each line, filled, and appended in list order,
        // numbered from 1.
        for (dtl in dtls) {

            val istr = assets.open("html/last_item.html")
            val buffer = ByteArray(istr.available())

            istr.read(buffer)
            istr.close()
            var currItemStr = String(buffer)

            currItemStr = currItemStr.replace("#NUMBER#", counter.toString())
            currItemStr = currItemStr.replace("#CODE#", dtl.item_code)
            // A non-empty second description is added in brackets, e.g. "Bolt" and "M6" give "Bolt
            // (M6)".
            if(dtl.item_desc2 != "")
                currItemStr = currItemStr.replace("#ITEM_DESC#", dtl.item_desc + " (" + dtl.item_desc2 + ")")
            else
                currItemStr = currItemStr.replace("#ITEM_DESC#", dtl.item_desc)
            currItemStr = currItemStr.replace("#BATCH#", dtl.item_batch)
            if(!isShowItemRmk1)
                currItemStr = currItemStr.replace("#ITEM_REMARK#", "")
            else
                currItemStr = currItemStr.replace("#ITEM_REMARK#", dtl.item_remark1)
            if(isHideUOM == "F")
                currItemStr.replace("#ITEM_REMARK#", "")

            // Quantity is rounded to a whole number before the unit, so 2.0 and "PCS" give "2
            // PCS".
            currItemStr = currItemStr.replace("#QTY#", String.format("%.0f %s", dtl.qty, dtl.uom))
            currItemStr = currItemStr.replace("#PRICE#", String.format("%.2f", dtl.price))
            currItemStr = currItemStr.replace("#TAX#", dtl.tax_code)
            currItemStr = currItemStr.replace("#DISC#", dtl.disc_pattern)
            currItemStr = currItemStr.replace("#AMOUNT#", String.format("%.2f", dtl.sub_total))

            itemStr += currItemStr

            counter++
        }
        pdfHTMLStr = pdfHTMLStr.replace("#ITEMS#", itemStr)

        pdfHTMLStr = pdfHTMLStr.replace("#REMARK1#", report.remark1)
        pdfHTMLStr = pdfHTMLStr.replace("#GROSS_TITLE#", "Total Amt Pre-Disc")
        pdfHTMLStr = pdfHTMLStr.replace("#TOTAL_AMT_TITLE#", "Total Payable")
        // Each START/END pair becomes an HTML comment opener and closer, hiding the template
        // section between them.
        pdfHTMLStr = pdfHTMLStr.replace("#TDISCOUNTAMT_START#", "<!--")
        pdfHTMLStr = pdfHTMLStr.replace("#TDISCOUNTAMT_END#", "-->")
        pdfHTMLStr = pdfHTMLStr.replace("#COMMENT_START#", "<!--")
        pdfHTMLStr = pdfHTMLStr.replace("#COMMENT_END#", "-->")
        pdfHTMLStr = pdfHTMLStr.replace("#GROSS#", String.format("%.2f", report.gross))
        pdfHTMLStr = pdfHTMLStr.replace("#DISCOUNT#", report.discount)
        pdfHTMLStr = pdfHTMLStr.replace("#ROUND#", String.format("%.2f", report.rounding))
        pdfHTMLStr = pdfHTMLStr.replace("#TOTAL_AMOUNT#", report.total_amount)

        // A fresh WebView per invoice; onPageFinished calls openPDFFile, so the PDF is written
        // only after the HTML has loaded.
        pdfWebView = WebView(this)
        pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
        pdfWebView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                openPDFFile(report.trans_no)
            }

            // Returning true keeps any link navigation from replacing the loaded invoice.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
    }

    /**
     * Writes pdfWebView to a PDF in SalesInvPDF on external storage via PdfView and opens it on
     * success.
     */
    private fun openPDFFile(trans_no:String){
        val externalStoreDir = Environment.getExternalStorageDirectory().path
        val folderPath = externalStoreDir + "/SalesInvPDF"
        val fileName:String
        pdfTransNo = trans_no
        if(pdfTransNo.isNotEmpty()) {
            // Slashes would act as path separators, so "INV/001" becomes "INV001.pdf"; an empty
            // number gives "Temp.pdf".
            pdfTransNo = pdfTransNo.replace("/", "")
            fileName = "$pdfTransNo.pdf"
        }else {
            fileName = "Temp.pdf"
        }

        val folder = File(folderPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        else {
            folder.deleteRecursively()
            folder.mkdir()
        }

        PdfView.createWebPdfJob(
                this,
                this.pdfWebView,
                folder,
                fileName,
                object : PdfView.Callback {
                    override fun success(path: String) {
                        PdfView.openPdfFile(this@SummaryReportDtlActivity, path)
                    }

                    override fun failure() {
                        Toast.makeText(this@SummaryReportDtlActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * True only when there is an active network and it reports connected.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        return activeNetwork?.isConnected == true
    }

    /**
     * After the default back handling, finish and play the slide animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar's up button behaves like back, with the same animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Looks up the row views once; vm is kept so the adapter can attach the click listener to the
     * whole row.
     */
    class SummaryReportDtlViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {

        var vm = vm

        var custTxtView: TextView = vm.findViewById<View>(R.id.custTxtView) as TextView
        var amountTxtView: TextView = vm.findViewById<View>(R.id.amountTxtView) as TextView
        var dateTxtView: TextView = vm.findViewById<View>(R.id.dateTxtView) as TextView
        var transNoTxtView: TextView = vm.findViewById<View>(R.id.transNoTxtView) as TextView
        var imgTick: ImageView = vm.findViewById<View>(R.id.imgTick) as ImageView
    }

    /**
     * Inner so it can read filteredDataArr and call isOnline, apiManager and generatePDFStr of the
     * activity.
     */
    inner class SummaryReportDtlAdapter : RecyclerView.Adapter<SummaryReportDtlViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryReportDtlViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_summary_report_dtl_row, parent, false)
            return SummaryReportDtlViewHolder(vm)
        }

        override fun getItemCount(): Int {
            return filteredDataArr.size
        }

        override fun onBindViewHolder(holder: SummaryReportDtlViewHolder, position: Int) {

            val trans: Trans = filteredDataArr[position]

            holder.custTxtView.text = trans.cust_name + " | " + trans.cust_code
            holder.amountTxtView.text = String.format("%.2f", trans.total_amt)
            holder.dateTxtView.text = trans.created_at
            holder.transNoTxtView.text = trans.trans_no
            // Status 3 clears the image with resource 0; every other status shows the blue tick.
            if(trans.trans_status_id == 3){
                holder.imgTick.setImageResource(0)
            }else {
                holder.imgTick.setImageResource(R.drawable.bluetick)
            }

            // Without a connection only a toast is shown; otherwise the detail is fetched on IO
            // and handed to generatePDFStr on the UI thread, which needs it because it builds a
            // WebView.
            holder.vm.setOnClickListener {
                if(!isOnline()) {
                    Toast.makeText(this@SummaryReportDtlActivity, "No internet connection", Toast.LENGTH_SHORT).show()
                }else {
                    GlobalScope.launch(Dispatchers.Main) {

                        val progressDialog = ProgressDialog(this@SummaryReportDtlActivity)
                        progressDialog.setCancelable(false)
                        progressDialog.setCanceledOnTouchOutside(false)
                        progressDialog.setTitle("Loading....")
                        progressDialog.setMessage("Loading " + trans.trans_no + " data...")
                        progressDialog.show()

                        withContext(Dispatchers.IO) {
                            apiManager.getSummaryDetailFromAPI(trans.company_id, trans.trans_no) { rep, dtls ->
                                runOnUiThread {
                                    generatePDFStr(rep, dtls)
                                }
                            }
                        }

                        progressDialog.dismiss()
                    }
                }
            }
        }
    }
}

/*
 * Shows a stored transaction's summary and can turn it into a PDF invoice. On start it reads the
 * transaction from the Intent, then loads its detail lines (and its payments when trans_type is 4)
 * on an IO thread behind a progress dialog. After that it builds a two-page pager with cart lines
 * and customer, and wires the remark and preview buttons. The options menu's "View PDF" fills HTML
 * templates from assets off the UI thread and loads the result into an offscreen WebView. When
 * that page finishes, PdfView writes the PDF under TransPDF and opens it, and isLoading and
 * isOpenPDF keep each request to one render and one PDF job.
 */
package com.galletix.rainsales.view.tab.setting.transhistory

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.print.PdfView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.tab.order.printer.PrinterActivity
import com.galletix.rainsales.view.tab.order.printer.PrinterTwoActivity
import com.galletix.rainsales.view.tab.END_PREVIEW_REQUEST

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransSummaryActivity : AppCompatActivity() {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var totalAmtBtn: Button
    private lateinit var remarkBtn: Button
    private lateinit var previewBtn: Button
    private lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager
    private lateinit var settingManager: SettingManager
    private lateinit var pagerAdapter: HistoryViewPagerAdapter
    /**
     * Read from the "trans" extra in initData and handed to the remark screen, the preview screen
     * and the customer page.
     */
    lateinit var trans: Trans

    /**
     * Replaced as a whole on the IO thread rather than filled in place, so the cart page gets the
     * loaded list only because setupViewPager runs after loading ends.
     */
    var transDtlList = ArrayList<TransDtl>()
    var payList = ArrayList<Payment>()
    private var compInfoList = ArrayList<CompanyInfo>()
    /**
     * Stays a default CompanyInfo() when the table is empty; its stock_decimal and price_decimal
     * set how PDF quantities and prices are formatted.
     */
    private var compInfo = CompanyInfo()
    private var imgPathURL = ""
    /**
     * 0 sends the preview to PrinterActivity; any other saved value sends it to
     * PrinterTwoActivity.
     */
    private var printerType = 0
    private var isShowItemRmk1 = true
    /**
     * Set when a PDF request starts and cleared only in the PdfView callbacks, so menu taps made
     * meanwhile are ignored.
     */
    private var isLoading = false
    /**
     * Set as soon as a PDF job starts, so a second onPageFinished for the same render does not
     * start another job.
     */
    private var isOpenPDF: Boolean = false
    private lateinit var myWebView: WebView
    lateinit var pdfProgress: ProgressDialog
    /**
     * Kept so onDestroy can cancel the GlobalScope load, which is not tied to the activity's
     * lifecycle, and dismiss its dialog.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are not restored: setupViewPager builds them again with the fields they are
        // handed.
        super.onCreate(null)
        setContentView(R.layout.activity_trans_summary)
        title = "Summary"

        initObject()
        initData()
    }

    //region Init View
    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        settingManager = SettingManager.getInstance(this)
    }

    private fun initData() {
        // With "" as the default, getString returns a non-null value when the key is absent, so
        // the !! below only asserts that.
        val mPrefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        imgPathURL = mPrefs.getString("imageURL", "")!!
        printerType = mPrefs.getInt("printerType", 0)
        isShowItemRmk1 = mPrefs.getBoolean("showItemRmk1Setting", true)

        // Example: with three rows returned, compInfo ends as the third; compInfoList is still
        // kept whole for the company lookup in generateHTMLStr.
        compInfoList = dbManager.getCompanyInfo()
        // the last company info entry is used
        for (ci in compInfoList) {
            compInfo = ci
        }

        val intent = intent
        // The activity must be started with extras holding a Trans under "trans"; with no extras
        // at all the !! throws here.
        trans = intent.extras!!.get("trans") as Trans ?: Trans().also {
            Log.d("devuser", "failed to get object")
        }

        // Runs on Main so the dialog and initView touch views on the UI thread, while the database
        // reads are moved to IO and awaited in between.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val loadingProgress = ProgressDialog(this@TransSummaryActivity)
            loadDialog = loadingProgress
            loadingProgress.setCancelable(false)
            loadingProgress.setCanceledOnTouchOutside(false)
            loadingProgress.setMessage("Loading....")
            loadingProgress.show()

            withContext(Dispatchers.IO) {
                transDtlList = dbManager.getAllTransDtl("trans_dtl", trans)
                val docno = trans.id
                // Payments are read only for trans_type 4; for other types payList stays empty and
                // is still passed to the preview as an empty list.
                if (trans.trans_type == 4) {
                    val where = "AND doc_trans_id = ${docno}"

                    payList = dbManager.getAllPayment("payment", where, "ORDER BY ID ASC")
                }
            }
            initView()
            loadingProgress.dismiss()
        }
    }

    fun initView() {
        viewPager = findViewById(R.id.viewPagerTransSummary)
        tabLayout = findViewById(R.id.tabLayoutTransSummary)
        remarkBtn = findViewById(R.id.remarkBtn)
        previewBtn = findViewById(R.id.previewBtn)

        totalAmtBtn = findViewById(R.id.totalAmtBtn)
        // The total shows 0.00 unless the price_hide check against "0" passes; for example
        // total_amt 12.5 then shows "Total : 12.50".
        totalAmtBtn.text = "Total : 0.00"
        if (settingManager.checkCustSetting(Settings.price_hide.sID, "0")) {
            totalAmtBtn.text = String.format("Total : %.2f", trans.total_amt)
        }

        // setup tab layout
        setupViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)
        // Apart from logging, selecting a tab only moves the pager to the same position.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                when (tab.position) {
                    0 -> {
                        Log.e("TAG", "TAB1")
                    }
                    1 -> {
                        Log.e("TAG", "TAB2")
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // This WebView is never added to the layout; it only renders the invoice HTML that PdfView
        // prints.
        myWebView = WebView(this)
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.setAppCacheEnabled(false)
        myWebView.webViewClient = (object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Starts the PDF export once the generated HTML has rendered; isOpenPDF stops a
            // repeated finish event from starting a second job.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isOpenPDF) openPDFFile()
            }

            // Returning true keeps any link in the rendered page from navigating this WebView away
            // from the invoice.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        })

        remarkBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val newIntent = Intent(this@TransSummaryActivity, TransRemarkActivity::class.java)
                // With SINGLE_TOP, a remark screen already on top is reused rather than stacked
                // again.
                newIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                newIntent.putExtra("trans", trans)
                startActivity(newIntent)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)

            }
        })

        previewBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val newIntent: Intent?
                if (printerType == 0) {
                    newIntent = Intent(this@TransSummaryActivity, PrinterActivity::class.java)
                } else {
                    newIntent = Intent(this@TransSummaryActivity, PrinterTwoActivity::class.java)
                }

                newIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                newIntent.putExtra("trans", trans)
                newIntent.putExtra("transDtlList", transDtlList)
                newIntent.putExtra("payList", payList)
                newIntent.putExtra("isHistoryMode", true)
                // The preview receives the lists loaded in initData and isHistoryMode=true, and is
                // started under the END_PREVIEW_REQUEST code.
                startActivityForResult(newIntent, END_PREVIEW_REQUEST)

                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        })

    }

    //endregion

    //region ViewPager Setup
    private fun setupViewPager(viewPager: ViewPager) {
        // Fragments are made fresh and given data through fields, so the pages depend on this
        // method running after the load has finished.
        pagerAdapter = HistoryViewPagerAdapter(supportFragmentManager)

        val cartDtlFragment = HistoryDtlFragment.newInstance()
        cartDtlFragment.transDtlList = transDtlList
        cartDtlFragment.imgPathURL = imgPathURL
        cartDtlFragment.compInfo = compInfo
        cartDtlFragment.transManager = transManager
        cartDtlFragment.settingManager = settingManager

        // The tab title carries the line count, e.g. three detail lines give "Cart (3)".
        pagerAdapter.addFrag(cartDtlFragment, "Cart (${transDtlList.size})")

        val custFragment = HistoryCustFragment.newInstance()
        custFragment.trans = trans

        pagerAdapter.addFrag(custFragment, "Customer")

        viewPager.adapter = pagerAdapter
    }

    /**
     * Keeps fragments and titles in two parallel lists, so a page's position equals the order of
     * its addFrag call.
     */
    inner class HistoryViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList.get(position)
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList.get(position)
        }

        fun addFrag(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

    //endregion

    //region PDF Report Method
    private fun showPDFReport() {
        // A tap while a PDF is still in progress returns at once without showing a second dialog.
        if (!isLoading) {
            isLoading = true
            // The dialog is shown on Main; template filling runs on IO, and generateHTMLStr hands
            // the finished HTML back to the UI thread itself.
            GlobalScope.launch(Dispatchers.Main) {
                pdfProgress = ProgressDialog(this@TransSummaryActivity)
                pdfProgress.setCancelable(false)
                pdfProgress.setCanceledOnTouchOutside(false)
                pdfProgress.setMessage("Loading....")
                pdfProgress.show()
                withContext(Dispatchers.IO) {
                    generateHTMLStr()
                }
            }
        }
    }

    @Throws(IOException::class)
    fun generateHTMLStr() {
        // The whole template is read into one buffer sized by available() and decoded as UTF-8
        // before placeholders are replaced.
        var mgr = assets
        var `is` = mgr.open("html/invoice.html")
        var buffer = ByteArray(`is`.available())
        `is`.read(buffer)
        `is`.close()

        // When this check passes, the real prices, taxes, amounts and totals are written;
        // otherwise each of them becomes "0.00".
        val isHidePrice = settingManager.checkCustSetting(Settings.price_hide.sID, "0")

        var body = String(buffer, Charsets.UTF_8)

        body = body.replace("#DOCTYPE#", "Sales Order")

        body = body.replace("#COMPANY_NAME#", trans.company_name)

        // the placeholder is left as is when no entry matches the company
        if (compInfoList.size > 0) {
            // Takes the first entry whose company_id equals the transaction's and turns address
            // fields holding the text "null" into empty lines.
            for (compInfo1 in compInfoList) {
                if (compInfo1.company_id != trans.company_id) {
                    continue
                }

                var addr1 = if (compInfo1.address_1 == "null") "" else compInfo1.address_1
                var addr2 = if (compInfo1.address_2 == "null") "" else compInfo1.address_2
                var addr3 = if (compInfo1.address_3 == "null") "" else compInfo1.address_3
                var addr4 = if (compInfo1.address_4 == "null") "" else compInfo1.address_4

                body = body.replace("#COMPANY_INFO#", "${addr1}\n${addr2}\n${addr3}\n${addr4}")

                break
            }
        } else {
            body = body.replace("#COMPANY_INFO#", "No company info")
        }

        body = body.replace("#INVOICE_NUMBER#", trans.trans_no)
        body = body.replace("#INVOICE_DATE#", trans.created_at)

        body = body.replace("#TERMS#", trans.term)
        body = body.replace("#AGENT#", trans.agent)
        body = body.replace("#CURRENCY#", trans.currency_code)

        body = body.replace("#BILL_CUSTOMER_NAME#", trans.cust_name)
        body = body.replace("#BILL_INFO#", "${trans.address1}\n" +
                "${trans.address2}\n" + "${trans.address3}\n" + "${trans.address4}")

        body = body.replace("#SHIP_CUSTOMER_NAME#", trans.cust_name)
        body = body.replace("#SHIP_INFO#", "${trans.d_address1}\n" +
                "${trans.d_address2}\n" + "${trans.d_address3}\n" + "${trans.d_address4}")

        var items: String = ""
        var total_disc_amt = 0.0

        Log.i("devuser", transDtlList.size.toString())

        // Rows are numbered from 1, and the post-increment gives the next row the next number.
        var itemNo = 1
        for (td in transDtlList) {
            // The row template is read from assets again for each detail line, so each row starts
            // from a clean copy with all its placeholders.
            mgr = assets
            `is` = mgr.open("html/last_item.html")
            buffer = ByteArray(`is`.available())
            `is`.read(buffer)
            `is`.close()

            var last_item = String(buffer, Charsets.UTF_8)
            last_item = last_item.replace("#NUMBER#", itemNo++.toString())
            last_item = last_item.replace("#CODE#", td.stock_code)
            last_item = last_item.replace("#ITEM_DESC#", td.description)
            last_item = last_item.replace("#BATCH#", "")
            last_item = if (isShowItemRmk1) last_item.replace(
                "#ITEM_REMARK#",
                td.remark_dtl1
            ) else last_item.replace("#ITEM_REMARK#", "")

            // The quantity is formatted with the company's stock decimals and then joined to the
            // unit of measure by a space.
            val qty = String.format(
                "%s %s",
                transManager.numberFormatDouble(compInfo.stock_decimal, td.quantity), td.uom
            )
            last_item = last_item.replace("#QTY#", qty)

            // The discount pattern is written in both branches; only the numeric columns depend on
            // the price setting.
            if (isHidePrice) {
                last_item = last_item.replace(
                    "#PRICE#",
                    transManager.priceFormatDouble(compInfo.price_decimal, td.unit_price)
                )
                last_item = last_item.replace("#TAX#", String.format("%.2f", td.tax_amt))
                last_item = last_item.replace("#DISC#", td.disc_pattern)
                last_item = last_item.replace("#AMOUNT#", String.format("%.2f", td.tax_inc_amt))

                // Feeds #DISCOUNT# below; for example lines with discounts of 1.5 and 0.25 give
                // "1.75".
                total_disc_amt += td.disc_total_amt
            } else {
                last_item = last_item.replace("#PRICE#", "0.00")
                last_item = last_item.replace("#TAX#", "0.00")
                last_item = last_item.replace("#DISC#", td.disc_pattern)
                last_item = last_item.replace("#AMOUNT#", "0.00")
            }

            items += last_item
        }

        body = body.replace("#ITEMS#", items)

        if (trans.remark1.isNotEmpty()) body = body.replace("#REMARK1#", trans.remark1)
        else body = body.replace("#REMARK1#", "")

        body = body.replace("#GROSS_TITLE#", "Total Amt Pre-Disc")
        body = body.replace("#TOTAL_AMT_TITLE#", "Total Payable")

        // Turning the start and end markers into HTML comment delimiters hides whatever the
        // template puts between them.
        body = body.replace("#TDISCOUNTAMT_START#", "<!--")
        body = body.replace("#TDISCOUNTAMT_END#", "-->")

        body = body.replace("#COMMENT_START#", "<!--")
        body = body.replace("#COMMENT_END#", "-->")

        if (isHidePrice) {
            body = body.replace("#GROSS#", String.format("%.2f", trans.bef_tax_amt))
            body = body.replace("#DISCOUNT#", String.format("%.2f", total_disc_amt))
            body = body.replace("#ROUND#", String.format("%.2f", trans.five_cent_adj))
            body = body.replace("#TOTAL_AMOUNT#", String.format("%.2f", trans.total_amt))
        } else {
            body = body.replace("#GROSS#", "0.00")
            body = body.replace("#DISCOUNT#", "0.00")
            body = body.replace("#ROUND#", "0.00")
            body = body.replace("#TOTAL_AMOUNT#", "0.00")
        }

        // WebView calls must run on the UI thread, and this method runs on an IO thread when it is
        // called from showPDFReport.
        runOnUiThread {
            myWebView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null)
            myWebView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null)

        }
    }

    private fun openPDFFile() {
        // Set before any file work, so a page-finished event during this call cannot queue another
        // job.
        isOpenPDF = true

        val root = Environment.getExternalStorageDirectory()
        val dir = root.path + "/TransPDF"

        // Slashes are stripped so the transaction number is a valid file name, e.g. "SO/001" gives
        // "SO001.pdf"; an empty number gives "Temp.pdf".
        val pdfName = if (trans.trans_no.isNotEmpty()) "${trans.trans_no.replace("/", "")}.pdf"
        else "Temp.pdf"

        val dirFile = File(dir)
        // An existing TransPDF folder is deleted with its contents and created again, so only the
        // newest PDF remains on storage.
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        } else {
            dirFile.deleteRecursively()
            dirFile.mkdir()
        }

        // Both callbacks dismiss the dialog and clear both flags, which is what lets the menu
        // start another PDF later.
        PdfView.createWebPdfJob(this, myWebView, dirFile, pdfName, object : PdfView.Callback {
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false

                PdfView.openPdfFile(this@TransSummaryActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false

                Toast.makeText(this@TransSummaryActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }
    //endregion

    private fun showOptionAlertDialog() {
        val optionList2 = ArrayList<String>()
        optionList2.add("View PDF")
        optionList2.add("Cancel")

        val options2 = optionList2.toTypedArray()

        // Picking index 0, "View PDF", starts the report; "Cancel" does nothing beyond closing the
        // list.
        val builder2 = AlertDialog.Builder(this)
        builder2.setTitle("Transaction Option")
                .setItems(options2) { dialog, which ->
                    if (which == 0) {
                        showPDFReport()
                    }
                }
        builder2.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.cartlist_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The menu's more button is the only entry that opens the transaction options; other
            // items go to the default handling.
            R.id.action_more -> {
                showOptionAlertDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancels the load and closes its dialog, so neither outlives the activity if it is closed
        // while loading.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * The toolbar up arrow runs the same close and slide-out animation as the back key, then
     * reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean = onBackPressed().let { true }
}

/*
 * Shows one sales transaction as a summary in tabbed pages: cart lines, customer and, for
 * transaction type 4, payments. It keeps the totals, the local database rows and the linked
 * payments in step as lines are edited, deleted or added. onCreate reads the transaction from
 * saved state or the intent. A coroutine then loads company data off the main thread and, back on
 * it, builds the pages, shows the total and works out the payment status. Child screens (add to
 * cart, remark, line detail, print preview) report back through onActivityResult, which replaces
 * `trans` or the line list and refreshes the pager titles and the total button. Other methods copy
 * sent temp rows into history tables under server ids, and fill an HTML invoice template that a
 * hidden WebView turns into a PDF.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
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
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PriceRule
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.adapter.SummaryDtlAdapter
import com.galletix.rainsales.view.adapter.SummaryPayAdapter
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.order.printer.PrinterActivity
import com.galletix.rainsales.view.tab.order.printer.PrinterTwoActivity
import com.galletix.rainsales.view.tab.order.remark.RemarkActivity
import com.galletix.rainsales.view.tab.END_CART_REQUEST
import com.galletix.rainsales.view.tab.END_PREVIEW_REQUEST
import com.galletix.rainsales.view.tab.END_REMARK_REQUEST
import com.galletix.rainsales.view.tab.END_TRANS_REQUEST
import com.galletix.rainsales.view.tab.END_VIEW_DTL_REQUEST

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the transaction in `trans` and its lines in `transDtlList`. Nearly every method
 * force-unwraps `trans`, so initData must have set it before any view callback or child result
 * arrives.
 */
class CartListingActivity : AppCompatActivity(),
    SummaryPayFragment.OnFragmentInteractionListener {
    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    override fun updateActivityUI(uri: Uri) {
        TODO("not implemented")
    }

    /**
     * Set in initObject before initData runs, because initData needs apiManager for the access
     * token and dbManager for the load.
     */
    internal lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager
    internal lateinit var settingManager: SettingManager
    internal lateinit var apiManager: APIManager

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var totalAmtBtn: Button
    private lateinit var remarkBtn: Button
    internal lateinit var addMoreBtn: Button

    /**
     * Assigned only in createFragment, after the background load; callSummaryDtlFragment checks
     * the pager count before touching it.
     */
    private lateinit var summaryDtl: SummaryDtlFragment
    private lateinit var summaryCust: SummaryCustFragment

    /**
     * Pages are added in the order cart, customer, then payment if there is one. updateTitle
     * writes index 0 and updatePayTitle writes index 2, so this order must hold.
     */
    private lateinit var pagerAdapter: ViewPagerAdapter

    internal var trans: Trans? = null
    internal var transDtlList: ArrayList<TransDtl> = ArrayList()
    /**
     * Payments linked to this transaction. For type 4, createFragment reloads this list from
     * temp_payment. Only the first entry is kept in step with the transaction's total and number.
     */
    internal var payList: ArrayList<Payment> = ArrayList()
    private lateinit var payAdapter: SummaryPayAdapter
    private lateinit var myWebView: WebView
    internal lateinit var pdfProgress: ProgressDialog

    internal var compInfoList: ArrayList<CompanyInfo> = ArrayList()
    internal var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()
    internal var priceRuleList: ArrayList<PriceRule> = ArrayList()
    internal var compInfo = CompanyInfo()
    /**
     * checkPriceRule looks at priceRuleList only while this is true.
     */
    internal var isPriceRule: Boolean = false
    /**
     * True when a type 4 transaction has at least one payment that is not cancelled. It is
     * recomputed by checkPaymentListStatus, and it locks adding items and going back.
     */
    private var isTransPaid: Boolean = false

    private var isFromHome: Boolean = false
    private var isEditMode: Boolean = false
    private var imgPathURL: String = ""
    private var isShowItemRmk1: Boolean = true
    /**
     * Read from preferences; 0 opens PrinterActivity in showPrintPreview, and any other value
     * opens PrinterTwoActivity.
     */
    private var printerType: Int = 0
    /**
     * Read by addFOCItem to choose the tax code and rate of a free line.
     */
    private var isTaxDate: Boolean = false
    /**
     * isLoading stops showPDFReport from running twice, and isOpenPDF stops a finished page load
     * from starting a second PDF job. Both PdfView callbacks clear both flags.
     */
    private var isLoading: Boolean = false
    private var isOpenPDF: Boolean = false

    private var dtlAdapter: SummaryDtlAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are not restored: createFragment builds them again with the fields they are
        // handed.
        super.onCreate(null)
        setContentView(R.layout.activity_cart_listing)
        title = "Summary"

        // initObject must come before initData, which uses the managers. The coroutine started in
        // initData is dispatched to the main thread rather than run at once, so initView has
        // assigned totalAmtBtn and the pager before createFragment and setupView use them.
        initObject()
        initData(savedInstanceState)
        initView()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Reads the same keys that onSaveInstanceState writes. The `!!` expects a non-null bundle,
        // which the framework passes only when state was saved, and the values overwrite those
        // initData already read.
        isFromHome = savedInstanceState?.getBoolean("isFromHome")!!
        isEditMode = savedInstanceState.getBoolean("isEditMode")
        imgPathURL = savedInstanceState.getString("imgPathURL")!!
        isTaxDate = savedInstanceState.getBoolean("isTaxDate")
        isLoading = savedInstanceState.getBoolean("isLoading")
        isOpenPDF = savedInstanceState.getBoolean("isOpenPDF")
        trans = savedInstanceState.getSerializable("trans") as Trans
        transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        compInfoList = savedInstanceState.getSerializable("compInfoList") as ArrayList<CompanyInfo>
        compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
    }

    /**
     * Each key written here is read back in initData and onRestoreInstanceState, so a new field
     * needs adding in all three places. putSerializable requires Trans and CompanyInfo to be
     * Serializable.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (outState != null) {
            outState.putBoolean("isFromHome", isFromHome)
            outState.putBoolean("isEditMode", isEditMode)
            outState.putString("imgPathURL", imgPathURL)
            outState.putBoolean("isTaxDate", isTaxDate)
            outState.putBoolean("isLoading", isLoading)
            outState.putBoolean("isOpenPDF", isOpenPDF)
            outState.putSerializable("trans", trans)
            outState.putSerializable("transDtlList", transDtlList)
            outState.putSerializable("payList", payList)
            outState.putSerializable("compInfoList", compInfoList)
            outState.putSerializable("compInfo", compInfo)
        }
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        settingManager = SettingManager.getInstance(this)
        apiManager = APIManager(this)
        pagerAdapter = ViewPagerAdapter(supportFragmentManager)
    }

    /**
     * A saved bundle takes priority over the intent, so a recreated screen keeps its edited
     * transaction rather than the one first passed in. On the intent path a missing `trans` extra
     * makes the cast fail.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            isEditMode = savedInstanceState.getBoolean("isEditMode")
            imgPathURL = savedInstanceState.getString("imgPathURL")!!
            isTaxDate = savedInstanceState.getBoolean("isTaxDate")
            isLoading = savedInstanceState.getBoolean("isLoading")
            isOpenPDF = savedInstanceState.getBoolean("isOpenPDF")
            trans = savedInstanceState.getSerializable("trans") as Trans
            transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
            compInfoList = savedInstanceState.getSerializable("compInfoList") as ArrayList<CompanyInfo>
            compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
        }
        else {
            val data = intent
            isFromHome = data.getBooleanExtra("isFromHome", false)
            isEditMode = data.getBooleanExtra("isEditMode", false)
            trans = data.extras!!.get("trans") as Trans
        }

        // The access token has to reach apiManager here, before any server call made from this
        // screen.
        val pref = getSharedPreferences("MyPref", 0)
        val accessToken = pref.getString("accessToken", "")
        apiManager.setAccessToken(accessToken!!)
        imgPathURL = pref.getString("imageURL", "")!!
        printerType = pref.getInt("printerType", 0)
        isShowItemRmk1 = pref.getBoolean("showItemRmk1Setting", true)

        // Returns at once; the pages and totals appear when the coroutine in loadDataFromDB
        // finishes.
        loadDataFromDB()
    }

    private fun initView() {
        viewPager = findViewById(R.id.viewPagerCartList)
        tabLayout = findViewById(R.id.tabLayoutCartList)

        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
        // Besides moving the pager to the tapped tab, this listener only logs.
        tabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                when (tab.position) {
                    0 -> Log.e("TAG","TAB1")
                    1 -> Log.e("TAG","TAB2")
                    2 -> Log.e("TAG","TAB2")
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        remarkBtn = findViewById(R.id.remarkBtn)
        totalAmtBtn = findViewById(R.id.totalAmtBtn)
        addMoreBtn = findViewById(R.id.addMoreBtn)
        // Built in code and never added to the layout; it exists only to render the invoice HTML
        // that PdfView prints.
        myWebView = WebView(this)

        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.setAppCacheEnabled(false)
        myWebView.webViewClient = object : WebViewClient() {
            // Returning true swallows any navigation from the rendered invoice, so the loaded page
            // stays in place.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // openPDFFile sets isOpenPDF before it starts the job, so page loads that finish
                // while a job is running do not start another.
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }
        }

        // The transaction and payments travel to AddToCartActivity, and come back replaced in the
        // END_CART_REQUEST branch.
        addMoreBtn.setOnClickListener {
            val i = Intent(this, AddToCartActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            i.putExtra("trans", trans)
            i.putExtra("payList", payList)
            i.putExtra("isFromHome", isFromHome)
            i.putExtra("isEditMode", isEditMode)
            startActivityForResult(i, END_CART_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_in_right)
        }

        remarkBtn.setOnClickListener {
            val i = Intent(this, RemarkActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            i.putExtra("trans", trans)
            startActivityForResult(i, END_REMARK_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_in_right)
        }

        // Add More is hidden when not editing, or when the transaction is cancelled or confirmed;
        // hideViewBasedOnPayStatus adds the paid case. Nothing in this class makes the button
        // visible again.
        if (!isEditMode || trans!!.is_cancelled == 1 || trans!!.is_confirm == 1) {
            addMoreBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * When checkCustSetting is false for price_hide with value "0", the total shows as 0.00;
     * otherwise it shows total_amt to two decimals, so 12.5 becomes "Total : 12.50".
     * updateBottomTitle applies the same rule.
     */
    fun setupView() {
        if (!settingManager.checkCustSetting(Settings.price_hide.sID,"0")) {
            totalAmtBtn.text = "Total : 0.00"
        }
        else {
            totalAmtBtn.text = "Total : %.2f".format(trans!!.total_amt)
        }
    }

    /**
     * Called once, from loadDataFromDB, after trans and compInfo are loaded. addFrag only appends,
     * so a second call would add a second set of pages.
     */
    fun createFragment() {
        summaryDtl = SummaryDtlFragment.newInstance()
        summaryDtl.trans = trans!!
        summaryDtl.transDtlList = transDtlList
        summaryDtl.imgPathURL = imgPathURL
        summaryDtl.compInfo = compInfo
        summaryDtl.transManager = transManager
        summaryDtl.settingManager = settingManager
        pagerAdapter.addFrag(summaryDtl, "Cart (${transDtlList.size})")

        summaryCust = SummaryCustFragment.newInstance("","")
        summaryCust.trans = trans!!
        pagerAdapter.addFrag(summaryCust, "Customer")

        // Only transaction type 4 gets the payment page and payAdapter. addPaymentToListAndReload
        // and cancelPayment use payAdapter, so they rely on this branch having run.
        if (trans!!.trans_type != 3 && trans!!.trans_type == 4) {
            val condition = "AND doc_trans_id = ${trans!!.id}"
            // Replaces the list that came from the intent or saved state. Rows come sorted by id
            // ascending, so the first entry, the one that the pay-sync methods update, is the one
            // with the lowest id.
            payList = dbManager.getAllPayment("temp_payment", condition, "ORDER BY ID ASC")
            payAdapter = SummaryPayAdapter(this)
            payAdapter.payList = payList
            val summaryPay = SummaryPayFragment.newInstance()
            summaryPay.payAdapter = payAdapter
            pagerAdapter.addFrag(summaryPay, "Payment (${payList.size})")
        }
        // Needed because the pages are added after initView has already given the pager its
        // adapter.
        pagerAdapter.notifyDataSetChanged()
    }

    private fun loadDataFromDB() {
        // The IO block loads the company rows; the steps after await run on the main thread in
        // order. The pages need compInfo, setupView needs the button from initView, and
        // checkPaymentListStatus needs the payList that createFragment loads.
        GlobalScope.launch(Dispatchers.Main) {
            val companies = async(Dispatchers.IO) {
                loadDataFromDbInBackground()
                compInfoList = dbManager.getAllCompanyInfo("WHERE id = ${trans!!.company_id}")

                // The loop leaves compInfo set to the last matching row. With no rows, compInfo
                // keeps its earlier value, either the default or the restored one.
                if (compInfoList.isNotEmpty()) {
                    for (info in compInfoList) {
                        compInfo = info
                    }
                }
            }

            companies.await()

            createFragment()
            setupView()
            calculateTrans()
            checkPaymentListStatus()
        }
    }

    private fun updateBottomTitle() {
        if (!settingManager.checkCustSetting(Settings.price_hide.sID,"0")) {
            totalAmtBtn.text = "Total : 0.00"
        }
        else {
            totalAmtBtn.text = "Total : %.2f".format(trans!!.total_amt)
        }
    }

    /**
     * Any touch hides the keyboard of the focused view, then the event is delivered as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun callSummaryDtlFragment() {
        // A count above zero means createFragment has run, so summaryDtl is initialised.
        if (pagerAdapter.count > 0) {
            summaryDtl.setTranDtlList(transDtlList)
            pagerAdapter.updateTitle("Cart (${transDtlList.size})")
        }
    }

    private fun callSummaryPayFragment() {
        // Title index 2 exists only when the payment page was added; otherwise updatePayTitle
        // ignores the call.
        pagerAdapter.updatePayTitle("Payment (${payList.size})")
    }

    /**
     * Takes the pivot id from the last row of getAllUserHasCompany, or 0 if there are none. It
     * reads the numbering rows for this type and pivot and sets trans_no from the first one. It
     * saves that number on the transaction and its first payment, then writes the first numbering
     * row back with updateTransNumber.
     */
    fun generateTransNo(typeID: Int) {
        var pivotId = 0
        for (company in dbManager.getAllUserHasCompany()) {
            pivotId = company.id
        }

        val condition = "WHERE trans_type_id = '$typeID' AND pivot_id = '$pivotId' "
        val transNumber = dbManager.getTransNumber(condition)
        // When no numbering row matches, trans_no keeps its previous value.
        for (item in transNumber) {
            trans!!.trans_no = item.generateNumber(item)
            break
        }

        dbManager.updateTransNo(trans!!)
        checkAndUpdatePayTranNo()

        for (item in transNumber) {
            dbManager.updateTransNumber(item)
            break
        }

        // Generate again when another transaction already uses this number
        if (trans!!.trans_no.isNotEmpty()) {
            // Single quotes in the number are doubled so the number fits inside the SQL literal;
            // O'1 becomes 'O''1'.
            val dupCondition = "WHERE trans_no = '${trans!!.trans_no.replace("'", "''")}' AND id <> ${trans!!.id}"
            // Counts other temp_trans rows holding the same number. The recursive call repeats the
            // whole numbering step, so it returns only once the number is not used by another
            // temp_trans row.
            if (dbManager.getIntFromTable("COUNT(id)", "temp_trans", dupCondition) > 0) {
                generateTransNo(trans!!.trans_type)
            }
        }
    }

    /**
     * Does nothing while offline. Otherwise it numbers the transaction on the main thread before
     * sendDataToServerCoroutine runs.
     */
    fun sendDataToServer() {
        GlobalScope.launch(Dispatchers.Main) {
            if (isOnline()) {
                generateTransNo(trans!!.trans_type)
                sendDataToServerCoroutine()
            }
        }
    }

    /**
     * Moves a sent transaction into history. The temp row gets status 3 before the copy so the
     * history row carries it. The INSERT ... SELECT * copies require trans and trans_dtl to match
     * the column order of their temp tables. The copies are then re-keyed from the local id to the
     * server id, so local 12 becomes transID 5031 in both tables, and finally the temp rows are
     * deleted.
     */
    internal fun updateTransactionInfo(transObject: Trans, transID: Long, transNo: String) {
        val transStatusVal = ContentValues()
        transStatusVal.put("trans_status_id", 3)
        dbManager.updateTableRow("temp_trans", transStatusVal, "id = ?", "${transObject.id}")

        dbManager.runAnySQLQuery("INSERT INTO trans SELECT * FROM temp_trans WHERE id = ${transObject.id}")
        dbManager.runAnySQLQuery("INSERT INTO trans_dtl SELECT * FROM temp_trans_dtl WHERE trans_id = ${transObject.id}")

        val transVal = ContentValues()
        transVal.put("id", transID)
        transVal.put("trans_no", transNo)
        dbManager.updateTableRow("trans", transVal, "id = ?", "${transObject.id}")

        val dtlVal = ContentValues()
        dtlVal.put("trans_id", transID)
        dbManager.updateTableRow("trans_dtl", dtlVal, "trans_id = ?", "${transObject.id}")

        dbManager.deleteDataFromTable("temp_trans", "WHERE id = ${transObject.id}")
        dbManager.deleteDataFromTable("temp_trans_dtl", "WHERE trans_id = ${transObject.id}")
    }

    /**
     * For each entry of the server's "payment" array, finds this transaction's temp payments with
     * the same trans_no. It moves them into payment and payment_dtl the same way
     * updateTransactionInfo moves the transaction. No "payment" key means nothing happens; a
     * missing payment_id gives 0.
     */
    @Throws(JSONException::class)
    internal fun updatePaymentToHistory(jsonResult: JSONObject, transObject: Trans, serverTransID: Long) {
        if (jsonResult.has("payment")) {
            // getJSONArray throws JSONException, declared on this method, when the value is not an
            // array.
            val payArray: JSONArray? = jsonResult.getJSONArray("payment")
            if (payArray != null) {
                for (i in 0 until payArray.length()) {
                    val payObj = payArray.getJSONObject(i)
                    val payTransNo = payObj.optString("trans_no", "")
                    val payId = payObj.optLong("payment_id", 0L)
                    val condition = "AND doc_trans_id = ${transObject.id} AND trans_no = '${payTransNo.replace("'", "''")}' "

                    for (pay in dbManager.getAllPayment("temp_payment", condition, "ORDER BY ID")) {
                        val payStatusVal = ContentValues()
                        payStatusVal.put("trans_status_id", 3)
                        dbManager.updateTableRow("temp_payment", payStatusVal, "id = ?", "${pay.id}")

                        dbManager.runAnySQLQuery("INSERT INTO payment SELECT * FROM temp_payment WHERE id = ${pay.id}")
                        dbManager.runAnySQLQuery("INSERT INTO payment_dtl SELECT * FROM temp_payment_dtl WHERE trans_id = ${pay.id}")

                        val payVal = ContentValues()
                        payVal.put("id", payId)
                        payVal.put("doc_trans_id", serverTransID)
                        // The copied payment row is re-keyed from its local id to the server
                        // payment_id and pointed at the server transaction. Its detail rows get
                        // ko_trans_id set to the server transaction and trans_id set to the server
                        // payment.
                        dbManager.updateTableRow("payment", payVal, "id = ?", "${pay.id}")

                        val payDtlVal = ContentValues()
                        payDtlVal.put("ko_trans_id", serverTransID)
                        payDtlVal.put("trans_id", payId)
                        dbManager.updateTableRow("payment_dtl", payDtlVal, "trans_id = ?", "${pay.id}")

                        dbManager.deleteDataFromTable("temp_payment", "WHERE id = ${pay.id}")
                        dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = ${pay.id}")
                    }
                }
            }
        }
    }

    /**
     * Each branch acts only on RESULT_OK; any other result leaves the screen's state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == END_CART_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Both the transaction and the payments are replaced with what AddToCartActivity
                // returned. The lines are refreshed afterwards in a main-thread coroutine by
                // loadTransDtlThenShowSummary.
                trans = data!!.getSerializableExtra("trans") as Trans
                payList = data.getSerializableExtra("payList") as ArrayList<Payment>
                updateBottomTitle()
                GlobalScope.launch(Dispatchers.Main) {
                    loadTransDtlThenShowSummary()
                }
            }
        }
        else if (requestCode == END_VIEW_DTL_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Defaults to 0 when the extra is missing, which would target the first line.
                val idx = data!!.getIntExtra("idxDtl",0)
                val updDtl = data.getSerializableExtra("transDtl") as TransDtl
                val selectedStock = data.getSerializableExtra("stock") as Stock
                val focQty = data.getStringExtra("focQty")
                val focRemark = data.getStringExtra("focRemark")

                if (updDtl != null) {
                    // A quantity of zero or less removes the line at idx; a positive quantity
                    // saves it and recalculates.
                    if (updDtl.quantity > 0) {
                        updateItemFromCartDtl(updDtl, idx)
                    }
                    else {
                        deleteDtlFromCart(idx)
                        Toast.makeText(this,"1 item has been removed from cart",Toast.LENGTH_SHORT).show()
                    }
                }

                // A separate free line is added only when the text parses to a number above zero.
                // "2" adds a line with quantity 2.0, while "0" or "abc" adds nothing.
                if (focQty.isNotEmpty()) {
                    val focValue = focQty.toDoubleOrNull()
                    if (focValue != null && focValue > 0) {
                        addFOCItem(selectedStock, focValue, focRemark)
                    }
                }
            }
        }
        else if (requestCode == END_REMARK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                trans = data!!.getSerializableExtra("trans") as Trans
                if (trans == null) {
                    trans = Trans()
                    Log.d("devtag","failed to get object")
                }
            }
        }
        else if (requestCode == END_PREVIEW_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                trans = data!!.getSerializableExtra("trans") as Trans
                if (trans == null) {
                    trans = Trans()
                    Log.d("devtag","failed to get object")
                }

                // Confirming in preview locks the cart: Add More is hidden and the line list is
                // reloaded with the confirmed transaction.
                if (trans!!.is_confirm == 1) {
                    addMoreBtn.visibility = View.INVISIBLE
                    summaryDtl.reloadSummaryDtlRecView(trans!!)
                }
            }
        }
    }

    /**
     * Builds a free-of-charge line from the chosen stock, with price, discount and amounts at
     * zero, type 2, and today as delivery date. It inserts the line into the database, appends it
     * to the list and refreshes the cart tab.
     */
    private fun addFOCItem(stk: Stock, qty: Double, remark: String) {
        val curDate: String
        // java.time is available from API 26; older devices use SimpleDateFormat. Both produce the
        // yyyy-MM-dd form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            curDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        }
        else {
            val date = Date()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            curDate = dateFormat.format(date)
        }

        val newDetail = TransDtl()
        newDetail.trans_id = trans!!.id
        newDetail.stock_id = stk.id
        newDetail.stock_code = stk.stock_code
        newDetail.description = stk.description
        newDetail.description2 = stk.description2
        newDetail.description3 = stk.description3
        newDetail.uom = stk.uom
        newDetail.rate = stk.rate
        newDetail.unit_price = 0.00
        newDetail.quantity = qty
        newDetail.disc_pattern = ""
        newDetail.disc_amt = 0.00
        newDetail.disc_total_amt = 0.00
        newDetail.sub_total = 0.00
        newDetail.tax_amt = 0.00
        newDetail.tax_inc_amt = 0.00
        newDetail.tax_code = ""
        newDetail.tax_rate = "0"
        newDetail.is_tax_inclusive = 0
        newDetail.project = ""
        newDetail.location = trans!!.location
        newDetail.seq = 0
        newDetail.delivery_date = curDate
        newDetail.printable = 0
        newDetail.barcode = stk.barcode
        newDetail.stock_group = stk.stock_group
        newDetail.stock_category = stk.stock_category
        newDetail.type = 2
        newDetail.img_path = stk.img_path
        newDetail.remark_dtl1 = remark
        newDetail.remark_dtl2 = stk.remark2

        // Only the first company row decides the tax, because of the break. With company tax on
        // and isTaxDate set, customer code ST takes the stock's code and rate and STE takes the
        // customer's; other codes keep "" and "0". Tax off with isTaxDate gives empty code and
        // rate; every other case gives "" and "0". An empty list keeps the defaults set above.
        for (info in compInfoList) {
            val isTaxEnabled = info.is_tax
            if (isTaxEnabled == 1 && isTaxDate) {
                if (trans!!.cust_tax_code == "ST") {
                    newDetail.tax_code = stk.tax_code
                    newDetail.tax_rate = stk.tax_rate
                }
                else if (trans!!.cust_tax_code == "STE") {
                    newDetail.tax_code = trans!!.cust_tax_code
                    newDetail.tax_rate = trans!!.cust_tax_rate
                }
            }
            else if (isTaxEnabled == 0 && isTaxDate) {
                newDetail.tax_code = ""
                newDetail.tax_rate = ""
            }
            else {
                newDetail.tax_code = ""
                newDetail.tax_rate = "0"
            }
            break
        }

        // The new row id becomes the line id, so later updates and deletes find the row.
        val lastRow = dbManager.insertIntoTransDtl(newDetail)
        newDetail.id = lastRow
        transDtlList.add(newDetail)
        callSummaryDtlFragment()
    }

    private fun updateItemFromCartDtl(dtl: TransDtl, idx: Int) {
        // The edited fields are saved first; calculateTransHdrAndDtl then saves the recalculated
        // amounts and header total.
        dbManager.updateTransDtl(dtl)
        calculateTransHdrAndDtl(dtl, idx)
        callSummaryDtlFragment()
    }

    /**
     * CartDetailActivity returns idxDtl unchanged, so the index must still point at the same line
     * when the result arrives.
     */
    fun viewDetail(dtl: TransDtl, idxDtl: Int) {
        val intent = Intent(this, CartDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", trans)
        intent.putExtra("isAdd", true)
        intent.putExtra("transDtl", dtl)
        intent.putExtra("idxDtl", idxDtl)
        intent.putExtra("isFromAddCart", false)
        intent.putExtra("imgPathURL", imgPathURL)
        intent.putExtra("compInfo", compInfo)
        intent.putExtra("isTransPaid", isTransPaid)
        startActivityForResult(intent, END_VIEW_DTL_REQUEST)
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_in_right)
    }

    /**
     * idx must be within the list. An empty list skips the removal, but the totals are still
     * recalculated and saved. The database row is deleted before the list entry so both refer to
     * the same line.
     */
    fun deleteDtlFromCart(idx: Int) {
        if (transDtlList.size > 0) {
            val delDtl = transDtlList[idx]
            dbManager.deleteFromTransDtl(delDtl)
            transDtlList.removeAt(idx)
            callSummaryDtlFragment()
        }

        // After any delete the total is recomputed from the remaining lines, saved, copied to the
        // first payment and shown.
        calculateTrans()
        dbManager.updateTransAmount(trans!!)
        checkAndUpdatePayAmount()
        updateBottomTitle()
    }

    fun showDeleteDialog(idx: Int) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Delete Item")
        // The dialog cannot be dismissed by tapping outside it; only Yes deletes the line at idx.
        dialogBuilder.setMessage("Do you want to this delete item?")
            .setCancelable(false)
            .setPositiveButton("Yes") { dialog, id -> deleteDtlFromCart(idx) }
            .setNegativeButton("No") { dialog, id -> dialog.cancel() }

        val alert = dialogBuilder.create()
        alert.show()
    }

    /**
     * Only type 4, and only the first payment because of the break. It gets the new total in
     * memory and in temp_payment, and its detail rows get the same value in ko_total_amt and
     * ko_pay_amt. An empty payList changes nothing.
     */
    private fun checkAndUpdatePayAmount() {
        if (trans!!.trans_type == 4) {
            for (pay in payList) {
                pay.total_amt = trans!!.total_amt
                val updPayTrans = ContentValues()
                updPayTrans.put("total_amt", trans!!.total_amt)
                dbManager.updateTableRow("temp_payment", updPayTrans,"id = ?", "${pay.id}")

                val updPayDtl = ContentValues()
                updPayDtl.put("ko_total_amt", trans!!.total_amt)
                updPayDtl.put("ko_pay_amt", trans!!.total_amt)
                dbManager.updateTableRow("temp_payment_dtl", updPayDtl,"trans_id = ?", "${pay.id}")
                break
            }
        }
    }

    /**
     * Same pattern as checkAndUpdatePayAmount: the first payment's own number and document number
     * both become the transaction's number, in memory and in the temp tables.
     */
    private fun checkAndUpdatePayTranNo() {
        if (trans!!.trans_type == 4) {
            for (pay in payList) {
                pay.trans_no = trans!!.trans_no
                pay.doc_trans_no = trans!!.trans_no

                val payTransVal = ContentValues()
                payTransVal.put("trans_no ", trans!!.trans_no)
                payTransVal.put("doc_trans_no ", trans!!.trans_no)
                dbManager.updateTableRow("temp_payment", payTransVal,"id = ?", "${pay.id}")

                val payDtlsVal = ContentValues()
                payDtlsVal.put("ko_trans_no", trans!!.trans_no)
                dbManager.updateTableRow("temp_payment_dtl", payDtlsVal,"trans_id = ?", "${pay.id}")
                break
            }
        }
    }

    /**
     * Relies on payAdapter, which exists only for type 4. Paid status is recomputed before the
     * hide check so a first valid payment hides Add More at once.
     */
    fun addPaymentToListAndReload(pay: Payment) {
        payList.add(pay)
        payAdapter.payList = payList
        payAdapter.notifyDataSetChanged()

        checkPaymentListStatus()
        hideViewBasedOnPayStatus()
        callSummaryPayFragment()
    }

    fun cancelPayment(pay: Payment, position: Int) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Cancel Payment")
        dialogBuilder.setMessage("Are you sure you want to cancel this payment?")
            .setCancelable(false)
            .setPositiveButton("Ok") {
                    dialog, id ->
                pay.is_cancelled = 1
                payList[position] = pay

                val cancelPay = ContentValues()
                cancelPay.put("is_cancelled", pay.is_cancelled)
                dbManager.updateTableRow("temp_payment", cancelPay,"id = ?", "${pay.id}")

                val msg = "Payment no. ${pay.trans_no} has been cancelled"
                Toast.makeText(this, msg,Toast.LENGTH_SHORT).show()

                payAdapter.payList = payList
                payAdapter.notifyDataSetChanged()

                callSummaryPayFragment()
            }
            .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }

        val alert = dialogBuilder.create()
        alert.show()
    }

    fun retrieveTrans(): Trans {
        // Throws a NullPointerException while trans is null, that is, before initData has set it.
        return trans!!
    }

    /**
     * Starts from false and turns true at the first payment with is_cancelled 0. For type 4,
     * payments with is_cancelled 1 and 0 give true, and all cancelled gives false; other types
     * always give false.
     */
    private fun checkPaymentListStatus() {
        isTransPaid = false
        if (trans!!.trans_type == 4) {
            if (payList.size > 0) {
                for (pay in payList) {
                    if (pay.is_cancelled == 0) {
                        isTransPaid = true
                        break
                    }
                }
            }
        }
    }

    private fun hideViewBasedOnPayStatus() {
        if (!isEditMode || trans!!.is_cancelled == 1 || trans!!.is_confirm == 1 || isTransPaid) {
            addMoreBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * The break at the end of the loop body means only the first rule is looked at, whatever its
     * name. If it is "Price Tag" with seq 1, getFinalPrice sets the price, then priceFormatDouble
     * rounds it to compInfo.price_decimal; formatted text that does not parse keeps
     * getFinalPrice's value. Otherwise dtl comes back unchanged.
     */
    fun checkPriceRule(dtl: TransDtl): TransDtl {
        var updDtl = dtl
        if (isPriceRule) {
            if (priceRuleList.size > 0) {
                for (priceRule in priceRuleList) {
                    if (priceRule.name == "Price Tag") {
                        val applicableSeq = priceRule.seq
                        if (applicableSeq == 1) {
                            updDtl = transManager.getFinalPrice(trans!!, updDtl, priceRuleList)
                            val updPrice = transManager.priceFormatDouble(compInfo.price_decimal, updDtl.unit_price).toDoubleOrNull()
                            if (updPrice != null) {
                                updDtl.unit_price = updPrice
                            }
                        }
                    }
                    break
                }
            }
        }
        return updDtl
    }

    /**
     * True when any entry matches both the setting id and the value; an empty list gives false.
     */
    private fun checkSettingOnly(sID: Int, status: String): Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == sID && setting.value == status) {
                return true
            }
        }
        return false
    }

    /**
     * Line amounts are worked out first and stored at idx, then the header total is recomputed
     * from the whole list. Then both are saved, the first payment is synced and the button
     * updated. idx must be a valid index.
     */
    fun calculateTransHdrAndDtl(dtl: TransDtl, idx: Int) {
        val calcDtl = calculateTransDetail(dtl)
        transDtlList[idx] = calcDtl
        dbManager.updateTransDtlAmount(transDtlList[idx])
        calculateTrans()
        dbManager.updateTransAmount(trans!!)
        checkAndUpdatePayAmount()
        updateBottomTitle()
    }

    /**
     * Replaces trans with calculateTransTotal's result over every line.
     */
    private fun calculateTrans() {
        trans = transManager.calculateTransTotal(trans!!, transDtlList)
    }

    /**
     * Works out the discounted sub_total first, because the tax is based on it. If calculateTaxAmt
     * returns 6.0 for a sub_total of 100.0, tax_inc_amt becomes 106.0.
     */
    private fun calculateTransDetail(dtl: TransDtl): TransDtl {
        var transDtl = dtl
        transDtl = transManager.calculateSubTotalWithDisc(transDtl)
        transDtl.tax_amt = transManager.calculateTaxAmt(
            transDtl.sub_total,
            transDtl.tax_rate
        )
        transDtl.tax_inc_amt = transDtl.sub_total + transDtl.tax_amt

        return transDtl
    }

    private fun showPDFReport() {
        // isLoading blocks repeat requests until a PdfView callback clears it. The progress dialog
        // is shown on the main thread and the HTML is built on IO; after that, control passes
        // through onPageFinished and openPDFFile to the callback.
        if (!isLoading) {
            isLoading = true
            GlobalScope.launch(Dispatchers.Main) {
                pdfProgress = ProgressDialog(this@CartListingActivity)
                pdfProgress.show()
                async(Dispatchers.IO) {
                    generateHTMLStr()
                }.await()
            }
        }
    }

    @Throws(IOException::class)
    fun generateHTMLStr() {
        // Reads the whole template into memory. String.replace then fills each #NAME# placeholder,
        // replacing every occurrence.
        val inputStream = assets.open("html/invoice.html")
        val bufferReader = ByteArray(inputStream.available())
        inputStream.read(bufferReader)
        inputStream.close()
        var htmlReader = String(bufferReader)

        val transType = trans!!.trans_type
        // The document title is the name found for this type in the trans_type table.
        val docType = dbManager.getStringFromTable("trans_type", "trans_type", "WHERE id = $transType ")
        htmlReader = htmlReader.replace("#DOCTYPE#",docType)
        htmlReader = htmlReader.replace("#COMPANY_NAME#", trans!!.company_name)

        for (info in compInfoList) {
            // Only the company row matching the transaction fills the address, and the literal
            // text "null" becomes empty. If no row matches, #COMPANY_INFO# stays in the output.
            if (info.company_id == trans!!.company_id) {
                val compAdd1 = if (info.address_1 == "null") "" else info.address_1
                val compAdd2 = if (info.address_2 == "null") "" else info.address_2
                val compAdd3 = if (info.address_3 == "null") "" else info.address_3
                val compAdd4 = if (info.address_4 == "null") "" else info.address_4
                val compFullAdd = "${compAdd1}\n${compAdd2}\n${compAdd3}\n${compAdd4}"
                htmlReader = htmlReader.replace("#COMPANY_INFO#", compFullAdd)
                break
            }
        }
        htmlReader = htmlReader.replace("#INVOICE_NUMBER#", trans!!.trans_no)
        htmlReader = htmlReader.replace("#INVOICE_DATE#", trans!!.created_at)
        htmlReader = htmlReader.replace("#TERMS#", trans!!.term)
        htmlReader = htmlReader.replace("#AGENT#", trans!!.agent)
        htmlReader = htmlReader.replace("#CURRENCY#", trans!!.currency_code)

        htmlReader = htmlReader.replace("#BILL_CUSTOMER_NAME#", trans!!.cust_name)
        val billAddr = "${trans!!.address1}\n${trans!!.address2}\n${trans!!.address3}\n${trans!!.address4}"
        htmlReader = htmlReader.replace("#BILL_INFO#", billAddr)

        htmlReader = htmlReader.replace("#SHIP_CUSTOMER_NAME#", trans!!.cust_name)
        val shipAddr = "${trans!!.d_address1}\n${trans!!.d_address2}\n${trans!!.d_address3}\n${trans!!.d_address4}"
        htmlReader = htmlReader.replace("#SHIP_INFO#", shipAddr)

        var items = ""

        var totalDiscAmt = 0.00
        var idx = 1
        Log.i("devtag", "${transDtlList.size}")
        // Each line re-reads last_item.html, fills it and appends it, numbering from 1. Quantity
        // uses stock_decimal and price uses price_decimal, while tax and amount always show two
        // decimals. Discounts of 1.50 and 2.00 add up to #DISCOUNT# "3.50".
        for (dtl in transDtlList) {
            val lastInputStream = assets.open("html/last_item.html")
            val lastBufferReader = kotlin.ByteArray(lastInputStream.available())
            lastInputStream.read(lastBufferReader)
            lastInputStream.close()
            var lastHtmlReader = String(lastBufferReader)

            lastHtmlReader = lastHtmlReader.replace("#NUMBER#", idx.toString())
            lastHtmlReader = lastHtmlReader.replace("#CODE#", dtl.stock_code)
            lastHtmlReader = lastHtmlReader.replace("#ITEM_DESC#", dtl.description)
            lastHtmlReader = lastHtmlReader.replace("#BATCH#", "")

            if (isShowItemRmk1) {
                lastHtmlReader = lastHtmlReader.replace("#ITEM_REMARK#", dtl.remark_dtl1)
            }
            else {
                lastHtmlReader = lastHtmlReader.replace("#ITEM_REMARK#", "")
            }

            lastHtmlReader = lastHtmlReader.replace("#QTY#", "${transManager.numberFormatDouble(compInfo.stock_decimal, dtl.quantity)} ${dtl.uom}")
            lastHtmlReader = lastHtmlReader.replace("#PRICE#", "${transManager.priceFormatDouble(compInfo.price_decimal, dtl.unit_price)}")
            lastHtmlReader = lastHtmlReader.replace("#TAX#", "%.2f".format(dtl.tax_amt))
            lastHtmlReader = lastHtmlReader.replace("#DISC#", dtl.disc_pattern)
            lastHtmlReader = lastHtmlReader.replace("#AMOUNT#", "%.2f".format(dtl.tax_inc_amt))
            totalDiscAmt += dtl.disc_total_amt

            items += lastHtmlReader
            idx++
        }

        htmlReader = htmlReader.replace("#ITEMS#", items)

        if (trans!!.remark1.isNotEmpty()) {
            htmlReader = htmlReader.replace("#REMARK1#", trans!!.remark1)
        }
        else {
            htmlReader = htmlReader.replace("#REMARK1#", "")
        }

        htmlReader = htmlReader.replace("#GROSS_TITLE#", "Total Amt Pre-Disc")
        htmlReader = htmlReader.replace("#TOTAL_AMT_TITLE#", "Total Payable")
        // These markers become HTML comment delimiters, which hides the template sections between
        // them.
        htmlReader = htmlReader.replace("#TDISCOUNTAMT_START#", "<!--")
        htmlReader = htmlReader.replace("#TDISCOUNTAMT_END#", "-->")
        htmlReader = htmlReader.replace("#COMMENT_START#", "<!--")
        htmlReader = htmlReader.replace("#COMMENT_END#", "-->")
        htmlReader = htmlReader.replace("#GROSS#", "%.2f".format(trans!!.bef_tax_amt))
        htmlReader = htmlReader.replace("#DISCOUNT#", "%.2f".format(totalDiscAmt))
        htmlReader = htmlReader.replace("#ROUND#", "%.2f".format(trans!!.five_cent_adj))
        htmlReader = htmlReader.replace("#TOTAL_AMOUNT#", "%.2f".format(trans!!.total_amt))

        // This method runs on an IO thread, and the WebView must be driven from the UI thread.
        runOnUiThread {
            myWebView.loadDataWithBaseURL(null, htmlReader, "text/html", "utf-8", null)
            myWebView.loadDataWithBaseURL(null, htmlReader, "text/html", "utf-8", null)
        }
    }

    private fun openPDFFile() {
        // Set first so further page loads do not start another job.
        isOpenPDF = true
        val exPath = Environment.getExternalStorageDirectory()
        val pdfPath = "${exPath.path}/TransPDF"
        var pdfTitle: String = ""

        // Slashes are removed from the file name, so INV/001 becomes INV001.pdf; without a number
        // the file is Temp.pdf.
        if (trans!!.trans_no.isNotEmpty()) {
            var tranNo = trans!!.trans_no.replace("/","")
            pdfTitle = "${tranNo}.pdf"
        }
        else {
            pdfTitle = "Temp.pdf"
        }

        // An existing TransPDF folder is deleted with all its contents and recreated, so only the
        // latest PDF stays there.
        val pdfFolder = File(pdfPath)
        if (!pdfFolder.exists()) {
            pdfFolder.mkdirs()
        }
        else {
            pdfFolder.deleteRecursively()
            pdfFolder.mkdir()
        }

        PdfView.createWebPdfJob(this, myWebView, pdfFolder, pdfTitle, object : PdfView.Callback {
            // Both callbacks dismiss the progress dialog and clear both flags so another report
            // can start; only success opens the file.
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@CartListingActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                Toast.makeText(this@CartListingActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }

        })
    }

    fun isOnline(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, which makes this false.
        val networkInfo: NetworkInfo? = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Draft, Send, Discard and Preview go to ShowOptionAlertDialogListener; Cancel only closes the dialog.
     */
    private fun showOptionAlertDialog() {
        val array = arrayListOf<String>()
        array.add("Draft")
        array.add("Send")
        array.add("Discard")
        array.add("Preview")
        array.add("Cancel")
        val optionArray = array.toTypedArray()

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Transaction Option")
        // The same list goes to ShowOptionAlertDialogListener, so reordering or renaming entries
        // here changes what it receives.
        dialogBuilder.setItems(optionArray, ShowOptionAlertDialogListener(this, array))
        val alert = dialogBuilder.create()
        alert.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cartlist_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_more -> {
                showOptionAlertDialog()
                true
            }
            else -> {
                // Items other than action_more, such as the home button, are left to the
                // framework.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        // Outside edit mode, an unconfirmed and unpaid transaction returns with its lines as an OK
        // result. A confirmed or paid one keeps the screen open and shows a dialog. In edit mode
        // the screen closes without result data.
        if (!isEditMode) {
            if (trans!!.is_confirm != 1 && !isTransPaid) {
                val intent = Intent()
                intent.putExtra("trans", trans)
                intent.putExtra("transDtlList", transDtlList)
                setResult(Activity.RESULT_OK, intent)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                super.onBackPressed()
            }
            else {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("Confirmed Transaction")
                dialogBuilder.setMessage("You can't edit anymore due to this transaction has been confirmed.")
                    .setCancelable(false)
                    .setPositiveButton("Ok") { dialog, id -> dialog.dismiss() }

                val alert = dialogBuilder.create()
                alert.show()
            }
        }
        else {
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow follows the same rules as Back.
        onBackPressed()
        return true
    }

    fun showPrintPreview() {
        // Sends the transaction, lines and payments; the preview's answer comes back in the
        // END_PREVIEW_REQUEST branch.
        val i = Intent(this, if (printerType == 0) PrinterActivity::class.java else PrinterTwoActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        i.putExtra("trans", trans)
        i.putExtra("transDtlList", transDtlList)
        i.putExtra("payList", payList)
        startActivityForResult(i, END_PREVIEW_REQUEST)
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_in_right)
    }

    fun backToFirstActivity() {
        val i = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and finishes the
        // screens above it; EXIT true is passed for it to read.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        i.putExtra("EXIT", true)
        startActivityForResult(i, END_TRANS_REQUEST)
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The database is deleted and the preferences cleared before "Account Not Exist" leads to the
     * login screen. apply() writes the cleared preferences in the background.
     */
    fun performUserLogout() {
        dbManager.deleteDatabase()
        val pref = getSharedPreferences("MyPref", 0)
        val editor = pref.edit()
        editor.clear()
        editor.apply()

        // runOnUiThread runs the runnable at once on the UI thread or posts it otherwise, so this
        // method can be called from a background coroutine.
        runOnUiThread(AccountNotExistRunnable(this))
    }

    /**
     * Swaps the reference only; totals, pages and the button are not refreshed here.
     */
    fun updateObject(obj: Trans) {
        trans = obj
    }

    /**
     * Two parallel lists keep the titles index-aligned with the fragments; only addFrag grows
     * them.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): android.support.v4.app.Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        fun addFrag(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        fun updateTitle(title: String) {
            if (!mFragmentTitleList.isEmpty()) {
                // Index 0 is the cart page.
                mFragmentTitleList[0] = title
                this.notifyDataSetChanged()
            }
        }

        fun updatePayTitle(title: String) {
            // A size above 2 means the third page, payments, exists.
            if (mFragmentTitleList.size > 2) {
                mFragmentTitleList[2] = title
                this.notifyDataSetChanged()
            }
        }
    }
}

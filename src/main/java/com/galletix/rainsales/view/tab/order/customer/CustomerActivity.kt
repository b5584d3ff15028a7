/*
 * Lists customers from the local database in a searchable RecyclerView. When a row is tapped, it
 * either opens that customer's details or creates a new transaction for them and passes it to the
 * cart screen. onCreate first reads the launch flags, from the saved state or else the intent, and
 * loads the user, company and setting lookup lists; then it fills the adapter. The search box
 * filters through the adapter, but only once the adapter exists. In ordering mode a tap runs
 * addNewTrans, which builds a Trans from the customer, its branch addresses and the user settings,
 * inserts it, and for trans type 4 also inserts a payment header and one payment detail line.
 */
package com.galletix.rainsales.view.tab.order.customer

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.model.CustomerInfo
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PaymentDtl
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.UserHasCompany
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.model.UserInfo
import com.galletix.rainsales.view.adapter.CustomerFilter
import com.galletix.rainsales.view.tab.order.AddToCartActivity
import com.galletix.rainsales.view.tab.END_TRANS_REQUEST

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

class CustomerActivity : AppCompatActivity() {

    private lateinit var dbManager : DatabaseManager
    /**
     * When true, a row tap opens the customer details screen and the info icon is hidden; when
     * false, a tap creates a transaction and opens the cart.
     */
    var isFromModule : Boolean = false
    /**
     * Copied into every Trans built here; 1 unless the bundle or intent says otherwise. Types 3
     * and 4 pick the rounding setting, and type 4 also creates a payment.
     */
    private var transTypeID : Int = 1
    /**
     * Not used for any decision here; it is passed through unchanged to AddToCartActivity.
     */
    var isFromHome : Boolean = true
    private lateinit var custAdapter: CustAdapter
    private var customerList = ArrayList<Customer>()

    /**
     * These lists are loaded once in initData and only read afterwards; addNewTrans uses the first
     * company row and the first user-company row.
     */
    private var compInfoList = ArrayList<CompanyInfo>()
    private var userHasCompList = ArrayList<UserHasCompany>()
    private var userInfoList = ArrayList<UserInfo>()
    private var userHasSettingList = ArrayList<UserHasSetting>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)
        title = "Customer List"
        initObject()
        initData(savedInstanceState)

        customerList = dbManager.getAllCust()

        // With no customers the adapter is never created and the title keeps no count; the search
        // listener checks for this before filtering.
        if (customerList.isNotEmpty()) {
            val custRecyclerView = findViewById<View>(R.id.cust_rview) as RecyclerView
            custRecyclerView.layoutManager = LinearLayoutManager(this)
            custRecyclerView.itemAnimator = DefaultItemAnimator()

            custAdapter = CustAdapter()

            custRecyclerView.adapter = custAdapter
            custAdapter.setCustomerList(customerList)

            // For example, 25 rows give the title "Customer List (25)".
            title =  "Customer List (${customerList.size})"
        }
    }

    /**
     * Runs after onCreate, so it re-reads the same three values that initData already took from
     * this bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        isFromHome = savedInstanceState!!.getBoolean("isFromHome")
        isFromModule = savedInstanceState.getBoolean("isFromModule")
        transTypeID = savedInstanceState.getInt("transTypeID")
    }

    /**
     * Stores the mode flags so that a recreated activity reads them back from the bundle, which
     * initData prefers over the intent extras.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        if (outState != null) {
            outState.putBoolean("isFromHome", isFromHome)
            outState.putBoolean("isFromModule", isFromModule)
            outState.putInt("transTypeID", transTypeID)
        }
        super.onSaveInstanceState(outState)
    }


    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    /**
     * A saved bundle wins over the intent; without either value the defaults are home = true,
     * module = false and type 1.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            isFromModule = savedInstanceState.getBoolean("isFromModule")
            transTypeID = savedInstanceState.getInt("transTypeID")

        } else {
            val extras = intent
            isFromHome = extras.getBooleanExtra("isFromHome", true)
            isFromModule = extras.getBooleanExtra("isFromModule", false)
            transTypeID = extras.getIntExtra("transTypeID", 1)
        }

        userHasCompList = dbManager.getAllUserHasCompany()
        compInfoList = dbManager.getCompanyInfo()
        userHasSettingList = dbManager.getUserHasSetting()
        userInfoList = dbManager.getAllUserInfo("")
    }

    /**
     * Builds a new, still empty transaction header for the customer, inserts it and returns the
     * in-memory object for the cart screen. Fields start from the customer and fixed defaults and
     * are then overlaid by company, billing branch, delivery branch, agent, location and rounding
     * data, in that order.
     */
    fun addNewTrans(cust : Customer) : Trans {

        var dateStr : String
        // java.time is only available from API 26, so older devices use SimpleDateFormat; both
        // branches give the same text form in local time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val time = LocalDateTime.now()
            dateStr = time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        } else {
            val date = Date()
            val dateFormat : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            dateStr = dateFormat.format(date)
        }

        // quotes are doubled so the code stays a single SQL string literal
        val custCodeSql = cust.cust_code.replace("'", "''")

        // Billing branches are rows with branch_type 'B', ordered by Seq, so the first one is
        // taken below.
        var whereStr : String = "WHERE company_id = " + cust.company_id + " AND cust_code = '" + custCodeSql + "' AND branch_type = 'B'"
        var orderStr : String = "ORDER BY Seq ASC"
        var custInfoList = dbManager.getCustomerInfo(whereStr, orderStr)

        // Delivery branches are the 'D' rows of the same customer, in the same order.
        whereStr  = "WHERE company_id = " + cust.company_id + " AND cust_code = '" + custCodeSql + "' AND branch_type = 'D'"
        orderStr = "ORDER BY Seq ASC"
        var deliverInfoList = dbManager.getCustomerInfo(whereStr, orderStr)


        // UserID
        var userID : String = "";
        // The user ID comes from the first user-company entry; without one it stays empty and the
        // trans ID is just the timestamp.
        if (userHasCompList.isNotEmpty()) {
            userID = userHasCompList[0].user_id.toString()
        }

        // insert new trans
        val trans : Trans = Trans()
        // The ID is the millisecond clock with the user ID appended as digits, e.g. 1700000000000
        // and "5" give 17000000000005. A Long holds 19 digits, so with a 13-digit clock the user
        // ID must stay within 6 digits or toLong throws.
        trans.id = (System.currentTimeMillis().toString() + userID).toLong()
        trans.trans_no = ""
        trans.company_id = cust.company_id
        trans.cust_code = cust.cust_code
        trans.cust_name = cust.cust_name
        trans.cust_name2 = cust.cust_name2
        trans.cust_tax_code = ""
        trans.cust_tax_rate = "0"
        trans.cust_price_tag = cust.price_tag
        trans.currency_code = cust.currency_code
        trans.currency_rate = "1.0"
        trans.area = cust.area
        trans.country = "MY"
        trans.agent = cust.agent
        trans.term = cust.credit_terms
        trans.bef_tax_amt = 0.0
        trans.tax_amt = 0.0
        trans.total_amt = 0.0
        trans.one_cent_adj = 0.0
        trans.five_cent_adj = 0.0
        trans.is_one_cent = 0
        trans.is_five_cent = 0
        trans.trans_no = ""
        trans.trans_type = transTypeID
        trans.trans_status_id = 1
        trans.trans_item_count = 0
        trans.is_cancelled = 0
        trans.is_tax_inclusive = 0
        trans.is_confirm = 0
        trans.created_at = dateStr
        trans.created_by = userID
        trans.updated_at = dateStr
        trans.updated_by = userID
        trans.sent_at = ""
        trans.app_version = "1.0.5"
        trans.print_count = 0
        trans.project = ""
        trans.latitude = ""
        trans.longitude = ""
        trans.credit_limit_ctrl = 0
        trans.overdue_ctrl = 0
        trans.remark1 = ""
        trans.remark2 = ""
        trans.remark3 = ""
        trans.remark4 = ""
        trans.remark5 = ""
        trans.location = ""
        trans.user_type = 1
        // company
        if (compInfoList.isNotEmpty()) {
            val compInfo = compInfoList[0];
            trans.company_name = compInfo.company_name
            compInfo.is_tax
            trans.cust_tax_code = ""
            trans.cust_tax_rate = "0"
        }

        // billing branch
        if (custInfoList.isNotEmpty()) {
            val custInfo = custInfoList[0];
            trans.address1 = custInfo.address1
            trans.address2 = custInfo.address2
            trans.address3 = custInfo.address3
            trans.address4 = custInfo.address4
            trans.phone = custInfo.phone1
            trans.fax = custInfo.fax1
            trans.email = custInfo.email
            trans.attention = custInfo.attention

            trans.branch_type = custInfo.branch_type
            trans.branch_name = custInfo.branch_name
            trans.d_address1 = custInfo.address1
            trans.d_address2 = custInfo.address2
            trans.d_address3 = custInfo.address3
            trans.d_address4 = custInfo.address4
            trans.d_phone = custInfo.phone1
            trans.d_fax = custInfo.fax1
            trans.d_email = custInfo.email
            trans.d_attention = custInfo.attention
        }

        // delivery branch
        if (deliverInfoList.isNotEmpty()) {
            val custInfo = deliverInfoList[0];
            trans.d_address1 = custInfo.address1
            trans.d_address2 = custInfo.address2
            trans.d_address3 = custInfo.address3
            trans.d_address4 = custInfo.address4
            trans.d_phone = custInfo.phone1
            trans.d_fax = custInfo.fax1
            trans.d_email = custInfo.email
            trans.d_attention = custInfo.attention
        }

        // check user agent setting
        if (trans.agent.isNotEmpty()) {
            val isAgentSetting : Boolean =
                userHasSettingList.any {
                    it.setting_id == 12 && it.value.equals("own")}
            if (isAgentSetting) {
                for (user in userInfoList) {
                    if (user.code.isNotEmpty()) {
                        trans.agent = user.code
                    }
                }
            }
        } else {
            for (user in userInfoList) {
                if (user.code.isNotEmpty()) {
                    trans.agent = user.code
                }
            }
        }

        // check user location setting
        for (user in userInfoList) {
            if (user.location.isNotEmpty() && user.location != "null") {
                trans.location = user.location
            }
        }

        // check rounding adj setting
        for (setting in userHasSettingList) {
            if (trans.trans_type == 3 && setting.setting_id == 19) {
                if (setting.value == "T") {
                    trans.is_five_cent = 1
                }
                break
            } else  if (trans.trans_type == 4 && setting.setting_id == 20) {
                if (setting.value == "T") {
                    trans.is_five_cent = 1
                }
                break
            }
        }

        // The returned row ID is not written back into trans.id. A value of 0 or less is only
        // logged; the trans is still returned, and the payment is still created for type 4.
        val trans_id = dbManager.insertIntoTrans(trans)

        if (trans_id <= 0) {
            Log.d("devuser","failed to insert record")
        }

        // trans type 4 also gets a payment record
        if (trans.trans_type == 4) {
            addNewPayment(trans)
        }
        return trans
    }

    /**
     * Creates a payment header that copies the transaction's company, customer, agent and user
     * fields, with zero amounts and cash as the method. It is tied to the transaction through
     * doc_trans_id, then one detail line is added.
     */
    private fun addNewPayment(trans : Trans) {
        var dateStr : String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val time = LocalDateTime.now()
            dateStr = time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        } else {
            val date = Date()
            val dateFormat : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            dateStr = dateFormat.format(date)
        }

        val pay : Payment = Payment()
        // Zero before the insert; it is replaced below by the ID that insertIntoPayment returns.
        pay.id = 0
        pay.company_name = trans.company_name
        pay.company_id = trans.company_id
        pay.cust_code = trans.cust_code
        pay.cust_name = trans.cust_name
        pay.area = trans.area
        pay.agent = trans.agent
        pay.trans_type = trans.trans_type
        pay.trans_no = trans.trans_no
        pay.trans_status_id = 1
        pay.currency_code = ""
        pay.currency_rate = "1.0"
        pay.remark2 = ""
        pay.project = ""
        pay.location = ""
        pay.total_amt = 0.0
        pay.unapplied_amt = 0.0
        pay.latitude = ""
        pay.longitude = ""
        pay.created_at = dateStr
        pay.created_by = trans.created_by
        pay.updated_at = dateStr
        pay.updated_by = trans.updated_by
        pay.sent_at = ""
        pay.is_cancelled = 0
        pay.is_deleted = 0
        pay.deleted_at = ""
        pay.app_version = "1.0.5"
        pay.print_count = 0
        pay.doc_trans_no = trans.trans_no
        pay.doc_trans_id = trans.id
        pay.payment_method = "CASH" // CASH
        pay.journal = "CASH"
        pay.cheque_number = "" // Cheque #
        pay.cheque_date = "" // Cheque Date
        pay.description = ""
        pay.remark1 = ""
        val trans_id = dbManager.insertIntoPayment(pay)

        // The detail line takes this ID as its trans_id, so it must be set before addNewPaymentDtl
        // runs.
        pay.id = trans_id

        addNewPaymentDtl(pay, trans)

    }

    /**
     * Adds one knock-off line for the transaction. The total and paid amounts are the
     * transaction's total_amt, which is still 0.0 for a trans just built by addNewTrans, and
     * nothing is left outstanding.
     */
    private fun addNewPaymentDtl(pay : Payment , trans: Trans) {
        val payDtl : PaymentDtl = PaymentDtl()

        payDtl.trans_id = pay.id
        payDtl.ko_trans_no = trans.trans_no
        payDtl.ko_created_at = pay.created_at
        payDtl.ko_trans_type = trans.trans_type
        payDtl.ko_total_amt = trans.total_amt
        payDtl.ko_pay_amt = trans.total_amt
        payDtl.ko_outstanding_amt = 0.0
        payDtl.doc_term = trans.term
        payDtl.doc_trans_date = trans.created_at

        payDtl.id = dbManager.insertIntoPaymentDtl(payDtl)
    }


    /**
     * Wires the toolbar search view so that each change of text refilters the customer list.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.customer_menu, menu)
        val searchViewItem = menu.findItem(R.id.action_cust_search)
        val searchView = MenuItemCompat.getActionView(searchViewItem) as SearchView

        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting does nothing extra, because the list is already filtered on every
                // keystroke.
                return false
            }
            override fun onQueryTextChange(newText: String): Boolean {
                // custAdapter exists only when onCreate found customers; without this check the
                // lateinit access would throw.
                if (::custAdapter.isInitialized) {
                    custAdapter.getFilterOrCreate().filter(newText)
                }
                return false
            }
        })
        return true
    }

    /**
     * Every item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.getItemId()
        return super.onOptionsItemSelected(item)
    }

    /**
     * After the default back handling, finish closes this screen and the custom slide animation
     * replaces the default transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their text,
     * colors and listeners.
     */
    class  CustViewHolder : RecyclerView.ViewHolder  {

        // Storing views for a recycler view
        var vm : View
        var custNameTxt : TextView
        var custCodeTxt : TextView
        var custCreditLimitTxt : TextView
        var custOverdueLimitTxt : TextView
        var custInfoImageView : ImageView

        constructor(vm: View) : super(vm) {
            this.vm = vm
            custNameTxt = vm.findViewById<View>(R.id.custNameTxtView) as TextView
            custCodeTxt = vm.findViewById<View>(R.id.custCodeTxtView) as TextView
            custCreditLimitTxt = vm.findViewById<View>(R.id.custCreditLimitTxtView) as TextView
            custOverdueLimitTxt = vm.findViewById<View>(R.id.custOverdueLimitTxtView) as TextView
            custInfoImageView = vm.findViewById<View>(R.id.custInfoImageView) as ImageView

        }
    }

    /**
     * Drops clicks that come within defaultInterval milliseconds of the last accepted one. For
     * example, with 1000 ms a click at 5000 then one at 5600 gives 600 < 1000, so the second is
     * ignored. elapsedRealtime is unaffected by changes to the wall clock.
     */
    class SafeClickListener(
        private var defaultInterval: Int = 1000,
        private val onSafeCLick: (View) -> Unit
    ) : View.OnClickListener {
        private var lastTimeClicked: Long = 0
        override fun onClick(v: View) {
            if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
                return
            }
            lastTimeClicked = SystemClock.elapsedRealtime()
            onSafeCLick(v)
        }
    }

    /**
     * Declared inner so that row clicks can read isFromModule and isFromHome and call addNewTrans
     * on the activity.
     */
    inner class CustAdapter : RecyclerView.Adapter<CustViewHolder> {

        private var custList = ArrayList<Customer>()
        var filter: CustomerFilter? = null

        val custActivity = this@CustomerActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustViewHolder {
            // Inflate the list_customer_row
            val row = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_customer_row, parent, false)
            return CustViewHolder(row)
        }

        /**
         * Rows are reused, so every text, color and listener is set again on each bind for the
         * customer at this position.
         */
        override fun onBindViewHolder(holder: CustViewHolder, position: Int) {
            // bind data with the view
            val customer = this.custList[position];
            holder.custNameTxt.text = customer.cust_name

            // With a second name, the row shows "Name (Name2)".
            if (customer.cust_name2.isNotEmpty()) {
                holder.custNameTxt.text = customer.cust_name + " (" + customer.cust_name2 + ")"
            }

            // The agent is shown in brackets after the code only when it is non-empty.
            if (customer.agent == "") {
                holder.custCodeTxt.text = customer.cust_code + "    Term : " + customer.credit_terms
            } else {
                holder.custCodeTxt.text = customer.cust_code + " (" + customer.agent + ")" + "    Term : " + customer.credit_terms
            }

            // Each figure is shown to two decimals in the default locale, e.g. 1234.5 of 5000
            // gives "1234.50 / 5000.00".
            holder.custCreditLimitTxt.text = "Credit Limit : " + String.format("%.2f", customer.outstanding) + " / " + String.format("%.2f", customer.credit_limit)
            holder.custOverdueLimitTxt.text = "Overdue Limit : " + String.format("%.2f", customer.overdue) + " / " + String.format("%.2f", customer.overdue_limit)
            // The colors are reset to gray first, because a recycled holder could still carry red
            // from a previous customer.
            holder.custCreditLimitTxt.setTextColor(Color.GRAY)
            if (customer.outstanding < 0)
                holder.custCreditLimitTxt.setTextColor(Color.RED)
            holder.custOverdueLimitTxt.setTextColor(Color.GRAY)
            if (customer.overdue < 0)
                holder.custOverdueLimitTxt.setTextColor(Color.RED)
            val messageToUser = "You choose " + customer.cust_name

            // Guarded against double taps, so one quick double tap cannot insert two transactions.
            holder.vm.setSafeOnClickListener {
                if (isFromModule) {
                    val ptActivityDtlIntent = Intent(custActivity, CustomerDtlActivity::class.java)
                    ptActivityDtlIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    ptActivityDtlIntent.putExtra("customer", customer)
                    custActivity.startActivity(ptActivityDtlIntent)
                    custActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)

                } else {
                    Toast.makeText(it.context, messageToUser, Toast.LENGTH_SHORT).show()
                    // The transaction is written to the database before the cart opens, and the
                    // built Trans object is passed as an extra.
                    val transObj = addNewTrans(customer)
                    val intent = Intent(custActivity, AddToCartActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("isFromHome", isFromHome)
                    intent.putExtra("trans", transObj)
                    // Started for a result with END_TRANS_REQUEST, so this activity gets a
                    // callback when the cart screen finishes.
                    custActivity.startActivityForResult(intent, END_TRANS_REQUEST)
                    custActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }

            }

            // In module mode the whole row already opens the details, so the separate info icon is
            // removed.
            if (isFromModule) {
                holder.custInfoImageView.visibility = View.GONE
            } else {
                holder.custInfoImageView.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        val ptActivityDtlIntent = Intent(custActivity, CustomerDtlActivity::class.java)
                        ptActivityDtlIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        ptActivityDtlIntent.putExtra("customer", customer)
                        custActivity.startActivity(ptActivityDtlIntent)
                        custActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                })
            }
        }


        override fun getItemCount(): Int {
            return custList.size
        }

        /**
         * Built lazily on the first search from the current list and this adapter, then reused for
         * later queries.
         */
        fun getFilterOrCreate() : Filter {
            if (this.filter == null) {
                this.filter = CustomerFilter(this.custList, this)
            }
            return this.filter!!
        }

        constructor(){
        }

        /**
         * Keeps the given list object itself, not a copy, and redraws every row.
         */
        fun setCustomerList(listOfCustomer: ArrayList<Customer>) {
            this.custList = listOfCustomer
            notifyDataSetChanged()
        }

        /**
         * Binds a new SafeClickListener on each bind, so a reused row starts with a fresh click
         * timer.
         */
        private fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
            val safeClickListener = SafeClickListener {
                onSafeClick(it)
            }
            setOnClickListener(safeClickListener)
        }
    }


}

/*
 * Hosts the bottom-navigation tabs and seeds new transactions. On creation it opens the local
 * database, reads the company ID and FCM token from shared preferences, counts pending temp_trans
 * rows for a badge on the second navigation item, and shows the home tab. Tabs are swapped by
 * changeFragment, which keeps each fragment alive under its class-name tag so the later refresh
 * methods can find it by that tag. addNewTrans builds a draft Trans for the first stored customer,
 * inserts it and opens the cart screen for a result; onActivityResult then refreshes the badge and
 * whichever tabs exist.
 */
package com.galletix.rainsales.view.tab

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.model.CustomerInfo
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.UserInfo
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.tab.home.HomeFragment
import com.galletix.rainsales.view.tab.notification.NotificationFragment
import com.galletix.rainsales.view.tab.order.AddToCartActivity
import com.galletix.rainsales.view.tab.order.OrderFragment
import com.galletix.rainsales.view.tab.report.ReportFragment
import com.galletix.rainsales.view.tab.setting.SettingFragment
import q.rorbin.badgeview.QBadgeView
import java.io.Serializable
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date
import kotlin.math.sqrt

/**
 * Request codes for startActivityForResult; onActivityResult here acts only on
 * END_COMPANY_REQUEST, END_TRANS_REQUEST, END_PAY_REQUEST, END_EDIT_PAY_REQUEST and
 * END_CHECKIN_REQUEST, and any other code gets no action here.
 */
const val END_TRANS_REQUEST = 10001

const val END_VIEW_DTL_REQUEST = 10002

const val END_CART_REQUEST = 10003

const val END_COMPANY_REQUEST = 10004

const val END_SUMMARY_REQUEST = 10005

const val END_REMARK_REQUEST = 10006

const val END_GROUP_REQUEST = 10007

const val END_CATEGORY_REQUEST = 10008

const val END_PRICE_INFO_REQUEST = 10009

const val END_AGING_CUST_REQUEST = 10010

const val END_PREVIEW_REQUEST = 10011

const val END_PAY_REQUEST = 10012

const val END_EDIT_PAY_REQUEST = 10013

const val END_REPORT_CUST_REQUEST = 10014

const val END_SORTING_REQUEST = 10015

const val END_FILTERING_REQUEST = 10016

const val END_DELIVERY_ADDRESS_REQUEST = 10017

const val END_REPORT_FILTER_REQUEST = 10018

const val END_REPORT_FILTER_DTL_REQUEST = 10019

const val END_BRAND_REQUEST = 10020

const val END_CHECKIN_REQUEST = 10021

class MainActivity : AppCompatActivity() {
    private lateinit var menuView: BottomNavigationMenuView
    /**
     * Holds the count as the string getTableCount returns; it is parsed with Integer.parseInt
     * before each use.
     */
    private var transCount: String = "0"
    private lateinit var badgeView: QBadgeView
    private lateinit var settingManager: SettingManager
    private lateinit var dbManager: DatabaseManager
    /**
     * Filled in initData; addNewTrans copies company_name from its last entry.
     */
    private var compInfoList = ArrayList<CompanyInfo>()

    /** Override Function **/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Order matters: initData uses dbManager from initObject, and initView reads transCount
        // set by initData.
        initObject()
        initData()
        initView(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /** Custom Function **/
    private fun initObject(){
        dbManager = DatabaseManager.getInstance(this)
        dbManager.createDatabase()
        settingManager= SettingManager.getInstance(this)

        dbManager.checkIncompletePayment()
    }

    private fun initData() {
        val preferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val token = preferences.getString("token", "")
        // Defaults to 0 when no company is stored, and the temp_trans filter then uses that 0 as
        // is.
        dbManager.compID = preferences.getInt("companyID", 0)

        val editor = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
        // Reset to 2 on every launch; onActivityResult reads this key back to pick which list
        // OrderFragment shows.
        editor.putInt("transTypeID", 2)
        editor.apply()

        // Counts draft rows for the current company only, so the badge changes when compID
        // changes.
        transCount = dbManager.getTableCount("temp_trans", "WHERE company_id = ${dbManager.compID}")
        compInfoList = dbManager.getCompanyInfo()

        // The !! holds because getString with a non-null default returns that default when the key
        // is missing.
        getFCMToken(token!!)
    }

    private fun initView(savedInstanceState: Bundle?) {
        // On recreation the fragment manager restores the fragments added before, so home is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            changeFragment(HomeFragment.newInstance(), HomeFragment::class.java.simpleName)
        }

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            when(item.itemId) {
                R.id.navigation_home -> {
                    changeFragment(HomeFragment.newInstance(), HomeFragment::class.java.simpleName)
                    setTitle(R.string.app_name)
                }
                R.id.navigation_trans -> {
                    changeFragment(OrderFragment.newInstance(), OrderFragment::class.java.simpleName)
                    setTitle(R.string.title_transaction)
                }
                R.id.navigation_report -> {
                    changeFragment(ReportFragment(), ReportFragment::class.java.simpleName)
                    setTitle(R.string.title_report)
                }
                R.id.navigation_notification -> {
                    changeFragment(NotificationFragment(), NotificationFragment::class.java.simpleName)
                    setTitle(R.string.title_notification)
                }
                R.id.navigation_account -> {
                    changeFragment(SettingFragment(), SettingFragment::class.java.simpleName)
                    setTitle(R.string.title_account)
                }
            }

            // Returning true marks the tapped item as selected.
            true
        }

        val isTab =  checkIsPhoneOrTablet()

        menuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        // Index 1 is the second navigation item; the pending-transaction badge is attached to it.
        val iconView = menuView.getChildAt(1)
        badgeView = QBadgeView(this)

        // QBadgeView
        if (isTab) {
            // checkIsPhoneOrTablet returns true for diagonals under 6.9 inches, so that case takes
            // a horizontal offset of 12 and larger screens take 48.
            badgeView.setGravityOffset(12F, 2F, true)
        } else {
            badgeView.setGravityOffset(48F, 2F, true)
        }

        // A count of 0 hides the badge; a count of "3" shows it with the text 3.
        if (Integer.parseInt(transCount) > 0) {
            val num = Integer.parseInt(transCount)

            badgeView.bindTarget(iconView).hide(false)
            badgeView.bindTarget(iconView).setBadgeText("" + num)
        } else {
            badgeView.bindTarget(iconView).hide(true)
        }
    }

    private fun getFCMToken(token: String) {
        // Fetches a token only when none is stored; passing the activity to the listener ties it
        // to the activity's lifecycle, and on success the new token is saved under "token".
        if (TextUtils.isEmpty(token)) {
            val instanceId = FirebaseInstanceId.getInstance()
            instanceId.instanceId.addOnSuccessListener(this) { instanceIdResult ->
                val newToken = instanceIdResult.token
                Log.w(TAG, "FCM token received")
                val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                editor.putString("token", newToken)
                editor.apply()
            }
        }
    }

    /**
     * Repeats the badge logic of initView with a fresh count; menuView and badgeView are lateinit,
     * so this works only after initView has run.
     */
    fun reloadTransCount() {
        transCount = dbManager.getTableCount("temp_trans", "WHERE company_id = ${dbManager.compID}")
        val iconView = menuView.getChildAt(1)

        if (Integer.parseInt(transCount) > 0) {
            val num = Integer.parseInt(transCount)

            badgeView.bindTarget(iconView).hide(false)
            badgeView.bindTarget(iconView).setBadgeText("" + num)
        } else {
            badgeView.bindTarget(iconView).hide(true)
        }
    }

    fun addNewTrans() {
        // The loop takes the first customer and stops; with no customers the default Customer() is
        // used.
        var matchCust = Customer()
        for (cust: Customer in dbManager.getAllCust()) {
            matchCust = cust
            break
        } //Just Get 1st Cust
        var uid = 0
        // With no break, uid ends as the id of the last user returned, or 0 if there are none.
        for (u: UserInfo in dbManager.getAllUserInfo("")) {
            uid = u.id
        }

        val uIDStr = uid.toString()
        // java.time needs API 26 (O); older devices use SimpleDateFormat with the same pattern, so
        // both branches give the same text format.
        val date = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        } else {
            val currentDate = Date()
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            df.format(currentDate)
        }

        val list = ArrayList<CustomerInfo>()
        val list2 = ArrayList<CustomerInfo>()

        // Single quotes in cust_code are doubled so the value stays one SQL string literal; for
        // example AB'C becomes 'AB''C'.
        val billCond =
            "WHERE company_id = " + matchCust.company_id +
                    " AND cust_code = '" + matchCust.cust_code.replace("'", "''") + "' AND branch_type = 'B'"
        for (custInfo: CustomerInfo in dbManager.getCustomerInfo(billCond, "ORDER BY Seq ASC")) {
            list.add(custInfo)
        }

        val delCond =
            "WHERE company_id = " + matchCust.company_id +
                    " AND cust_code = '" + matchCust.cust_code.replace("'", "''") + "' AND branch_type = 'D'"
        for (custInfo: CustomerInfo in dbManager.getCustomerInfo(delCond, "ORDER BY Seq ASC")
        ) {
            list2.add(custInfo)
        }

        val trans = Trans()
        //0. Trans Base Info
        trans.id = generateTransID(uIDStr)
        // trans.id, set just above, comes from generateTransID; trans_no is blanked here and
        // filled from that ID further down.
        trans.trans_no = ""
        trans.company_id = matchCust.company_id
        trans.cust_code = matchCust.cust_code
        trans.cust_name = matchCust.cust_name
        trans.cust_name2 = matchCust.cust_name2
        trans.cust_tax_code = ""
        trans.cust_tax_rate = "0"
        trans.cust_price_tag = matchCust.price_tag
        trans.currency_code = matchCust.currency_code
        trans.currency_rate = "1.0"
        trans.area = matchCust.area
        trans.country = "MY"
        trans.agent = matchCust.agent
        trans.term = matchCust.credit_terms
        trans.bef_tax_amt = 0.0
        trans.tax_amt = 0.0
        trans.total_amt = 0.0
        trans.one_cent_adj = 0.0
        trans.five_cent_adj = 0.0
        trans.is_one_cent = 0
        trans.is_five_cent = 0

        val id = trans.id
        // trans_no is the generated ID as text; it is not changed if the insert below returns a
        // different row ID.
        trans.trans_no = id.toString() + ""
        trans.trans_type = 2
        trans.trans_status_id = 1
        trans.trans_item_count = 0
        trans.is_cancelled = 0
        trans.is_tax_inclusive = 0
        trans.is_confirm = 0
        trans.created_at = date
        trans.created_by = uIDStr
        trans.updated_at = date
        trans.updated_by = uIDStr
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
        trans.user_type = 4

        //1. Company Info
        for (c: CompanyInfo in compInfoList) {
            // With no break, the name of the last CompanyInfo row is the one kept when there are
            // several.
            trans.company_name = c.company_name
        }

        //2. Bill Company Info
        for (custInfo: CustomerInfo in list) {
            // The first billing ('B') record fills both billing and delivery fields, so delivery
            // falls back to the billing address when no 'D' record exists.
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
            break
        }
        //3. Delivery Company (Better detail)
        for (custInfo: CustomerInfo in list2) {
            // The first delivery ('D') record, if any, overwrites the delivery fields copied
            // above.
            trans.d_address1 = custInfo.address1
            trans.d_address2 = custInfo.address2
            trans.d_address3 = custInfo.address3
            trans.d_address4 = custInfo.address4
            trans.d_phone = custInfo.phone1
            trans.d_fax = custInfo.fax1
            trans.d_email = custInfo.email
            trans.d_attention = custInfo.attention
            break
        }
        //Insert
        val createdID = dbManager.insertIntoTrans(trans)
        // A positive row ID replaces the generated ID; otherwise the generated ID is kept and the
        // cart still opens.
        if (createdID > 0L) {
            trans.id = createdID
        }
        goToAddToCart(trans)
    }

    private fun generateTransID(uIDStr: String): Long {
        // Appends the user ID digits to the millisecond clock; for example, a clock of 1234 and
        // user 56 give 123456.
        val currentTS = System.currentTimeMillis().toString() + uIDStr
        return currentTS.toLong()
    }

    private fun checkIsPhoneOrTablet(): Boolean {
        val dm = DisplayMetrics()
        val windowManager = windowManager

        windowManager.defaultDisplay.getMetrics(dm)

        // Screen size in inches
        val yInches = dm.heightPixels / dm.ydpi
        val xInches = dm.widthPixels / dm.xdpi
        val diagonalInches = sqrt((xInches * xInches + yInches * yInches).toDouble())

        // For example, 1080x1920 pixels at 420 dpi gives 2.57 by 4.57 inches, a diagonal of about
        // 5.25, so this returns true.
        return diagonalInches < 6.9
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Acts only on RESULT_OK: it refreshes home (recent use and dashboard) and the badge,
            // resets the order tab to trans ID 0, and reloads the setting and report tabs.
            END_COMPANY_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    callHomeFragment(2)
                    reloadTransCount()
                    resetTransFragment()
                    callSettingFragment()
                    callReportFragment()
                }
            }
            // These codes refresh regardless of resultCode; the order tab reloads for the trans
            // type stored in preferences, or 0 if it is unset.
            END_TRANS_REQUEST,
            END_PAY_REQUEST,
            END_EDIT_PAY_REQUEST,
            END_CHECKIN_REQUEST -> {
                val preferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                val storedTransType = preferences.getInt("transTypeID", 0)

                callHomeFragment(1)
                reloadTransCount()
                callTransFragment(storedTransType)
                callSettingFragment()
            }
        }
    }

    fun callHomeFragment(action: Int) {
        // Each call and reset method does nothing if its fragment was never shown, since
        // changeFragment adds a fragment only on its first selection.
        if (supportFragmentManager.findFragmentByTag(HomeFragment::class.java.simpleName) != null) {
            val homeFragment = supportFragmentManager.findFragmentByTag(HomeFragment::class.java.simpleName) as HomeFragment
            // 1 refreshes the dashboard only, 2 also refreshes recent use, and any other value
            // does nothing.
            when (action) {
                1 -> homeFragment.updateDashAdapter()
                2 -> {
                    homeFragment.updateRecentUseAdapter()
                    homeFragment.updateDashAdapter()
                }
            }
        }
    }

    fun callSettingFragment() {
        if (supportFragmentManager.findFragmentByTag(SettingFragment::class.java.simpleName) != null) {
            val settingFragment = supportFragmentManager.findFragmentByTag(SettingFragment::class.java.simpleName) as SettingFragment
            settingFragment.reloadHistoryCount()
        }
    }

    fun resetTransFragment() {
        if (supportFragmentManager.findFragmentByTag(OrderFragment::class.java.simpleName) != null) {
            val orderFragment = supportFragmentManager.findFragmentByTag(OrderFragment::class.java.simpleName) as OrderFragment
            orderFragment.updateTransID(0)
            orderFragment.resetTabBar()
            orderFragment.reloadPaymentOrTransList()
        }
    }

    private fun callTransFragment(transID: Int) {
        if (supportFragmentManager.findFragmentByTag(OrderFragment::class.java.simpleName) != null) {
            val orderFragment = supportFragmentManager.findFragmentByTag(OrderFragment::class.java.simpleName) as OrderFragment
            orderFragment.updateTransID(transID)
            orderFragment.reloadPaymentOrTransList()
        }
    }

    private fun callReportFragment() {
        if (supportFragmentManager.findFragmentByTag(ReportFragment::class.java.simpleName) != null) {
            val orderFragment = supportFragmentManager.findFragmentByTag(ReportFragment::class.java.simpleName) as ReportFragment
            orderFragment.loadReportData()
        }
    }

    /**
     * Keeps one instance per tag: an existing fragment is shown again and the new instance passed
     * in is dropped, so a tab keeps its state across switches.
     */
    private fun changeFragment(fragment: Fragment, tagFragmentName: String) {
        val transaction = supportFragmentManager.beginTransaction()
        val currentFragment = supportFragmentManager.primaryNavigationFragment

        if (currentFragment != null) {
            transaction.hide(currentFragment)
        }

        var fragmentTemp = supportFragmentManager.findFragmentByTag(tagFragmentName)

        if (fragmentTemp == null) {
            fragmentTemp = fragment
            transaction.add(R.id.fragment_container, fragmentTemp, tagFragmentName)
        } else {
            transaction.show(fragmentTemp)
        }

        transaction.setPrimaryNavigationFragment(fragmentTemp)
        transaction.setReorderingAllowed(true)
        // Commits synchronously so findFragmentByTag sees the fragment at once; allowing state
        // loss means a switch after onSaveInstanceState does not throw.
        transaction.commitNowAllowingStateLoss()
    }

    private fun goToAddToCart(trans: Trans) {
        val intent = Intent(this, AddToCartActivity::class.java)
        // SINGLE_TOP reuses an AddToCartActivity already on top of the stack instead of starting
        // another.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("isFromHome", true)
        // The result returns to onActivityResult as END_TRANS_REQUEST, which refreshes the badge
        // and the order tab.
        intent.putExtra("trans", trans as Serializable)
        startActivityForResult(intent, END_TRANS_REQUEST)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    /**
     * Deletes the database and clears every preference before the dialog shows; the dialog cannot
     * be cancelled, so its Close button, which opens login, is the only way on.
     */
    fun performUserLogout() {
        dbManager.deleteDatabase()

        val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.apply()

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Account Not Exist")
        builder.setMessage("You will be redirected to login screen as your account does not exist in the system. Please contact system administrator for help.")
            .setCancelable(false)
            .setNegativeButton("Close") { dialog, id ->
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finish()
                dialog.cancel()
            }
        val alert = builder.create()
        alert.show()
    }

    override fun onBackPressed() {
        // Asks before finishing; the dialog cannot be cancelled, so only Yes, which finishes the
        // activity, or No, which closes the dialog, dismisses it.
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure you want to exit?").setCancelable(false)
            .setPositiveButton("Yes"
            ) { dialog, id -> finish() }
            .setNegativeButton("No"
            ) { dialog, id -> dialog.cancel() }

        val alert = builder.create()
        alert.show()
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}

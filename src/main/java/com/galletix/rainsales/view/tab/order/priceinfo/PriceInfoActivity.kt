/*
 * Shows the price choices for one stock item in an order and returns the one the user picks to the
 * calling screen. initData reads the order, stock and company info from the intent, loads the
 * customer's purchase history for that item and builds one list: four price rows, a "Purchase
 * History" header and one row per history entry. createFragment hands that list to the Info page
 * and adds a Price Tag page when price tags exist; both adapters share the same TransManager and
 * CompanyInfo. updatePrice and updatePriceTagInfo end the activity with a RESULT_OK intent, and
 * its "type" extra tells the two kinds of result apart.
 */
package com.galletix.rainsales.view.tab.order.priceinfo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.AppLabel
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.SalesInvHistDtl
import com.galletix.rainsales.model.SectionPriceChild
import com.galletix.rainsales.model.SectionPriceHeader
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.StockPriceTag
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.adapter.PriceInfoCustomAdapter
import com.galletix.rainsales.view.adapter.PriceTagAdapter

class PriceInfoActivity : AppCompatActivity() {

    private lateinit var priceInfoFrag: PriceInfoFragment
    private lateinit var priceTagFrag: PriceTagFragment

    private lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: PriceInfoActivity.ViewPagerPriceInfoAdapter

    private var priceAdapter: PriceInfoCustomAdapter? = null
    private var priceTagAdapter: PriceTagAdapter? = null

    private lateinit var myPref: SharedPreferences

    private var stk: Stock? = null
    private var trans: Trans? = null
    private var historyList: ArrayList<SalesInvHistDtl> = ArrayList()
    private var listItemArrayList: ArrayList<ListOfItem> = ArrayList()

    private var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()
    private var appLabelList: ArrayList<AppLabel> = ArrayList()

    private var compInfo: CompanyInfo = CompanyInfo()

    private var historyPrice: Double = 0.0

    private val titleList = arrayOf("Purchase History")
    private val priceList: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are not restored: createFragment builds them again with the fields they are
        // handed.
        super.onCreate(null)
        setContentView(R.layout.activity_price_info)
        title = "Price Info"

        // The order matters: initView attaches pagerAdapter, so initObject must create it first,
        // and initData adds pages to that adapter only after it is attached.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        pagerAdapter = ViewPagerPriceInfoAdapter(supportFragmentManager)

    }

    private fun initView() {
        viewPager = findViewById(R.id.viewPagerPriceInfo)
        tabLayout = findViewById(R.id.tabLayoutPriceInfo)
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun initData() {
        val intent = intent
        trans = intent.extras!!.get("trans") as Trans
        stk = intent.extras!!.get("stock") as Stock
        compInfo = intent.extras!!.get("compInfo") as CompanyInfo

        historyList = dbManager.getHistoryDtlBasedOnItem(trans!!.cust_code, stk!!.stock_code, "")

        userHasSettingList = dbManager.getUserHasSetting()
        appLabelList = dbManager.getAllAppLabel()

        // Takes the first history entry, in list order, that has the stock's own UOM and a
        // positive unit price; if none matches, the Last Purchase Price row shows 0.0.
        for (dtl in historyList) {
            if (dtl.uom == stk!!.uom && dtl.unit_price > 0.0) {
                historyPrice = dtl.unit_price
                break
            }
        }

        // Ids 1 to 4 fix both the order of the first four rows and the label each one gets from
        // checkAppLabel.
        for ((id, price) in listOf(1 to stk!!.ref_price, 2 to stk!!.min_sales_price, 3 to stk!!.max_sales_price, 4 to historyPrice))
            listItemArrayList.add(SectionPriceChild().apply { setChild(checkAppLabel(id), price) })
        // Must run after the price rows, because generateSectionList appends the header and
        // history rows to the same list.
        generateSectionList()
        createFragment()
    }

    private fun createFragment() {

        priceInfoFrag = PriceInfoFragment.newInstance()
        priceAdapter = PriceInfoCustomAdapter(this, listItemArrayList)
        priceAdapter!!.transManager = transManager
        priceAdapter!!.compInfo = compInfo
        priceInfoFrag.priceAdapter = priceAdapter

        pagerAdapter.addFrag(priceInfoFrag, "Info")


        // Tags are looked up with 0 as the last argument first, and again with 1 only when that
        // finds none.
        var stockPriceTagForList = dbManager.getStockPriceTagForList(trans!!, stk!!, 0)
        if (stockPriceTagForList.size == 0) {
            stockPriceTagForList = dbManager.getStockPriceTagForList(trans!!, stk!!, 1)
        }

        // The Price Tag page exists only when some tag was found; otherwise priceTagFrag and
        // priceTagAdapter stay unset and the pager holds just the Info page.
        if (stockPriceTagForList.size > 0) {
            priceTagFrag = PriceTagFragment.newInstance()
            priceTagFrag.secTitle = "${stk!!.stock_code} - ${stk!!.uom} Price Tag"
            priceTagAdapter = PriceTagAdapter(this, stockPriceTagForList)
            priceTagAdapter!!.transManager = transManager
            priceTagAdapter!!.compInfo = compInfo
            priceTagFrag.priceTagAdapter = priceTagAdapter
            pagerAdapter.addFrag(priceTagFrag, "Price Tag")
        }

        // Tells the pager about the pages added above, so the TabLayout shows their titles.
        pagerAdapter.notifyDataSetChanged()

    }

    /**
     * Returns true as soon as any setting has both the given id and the given value; an empty
     * settings list gives false.
     */
    private fun checkUserSetting(id: Int, value: String): Boolean {
        var isShow = false
        for (setting in userHasSettingList) {
            if (setting.setting_id == id && setting.value == value) {
                isShow = true
                break
            }
        }

        return isShow
    }

    /**
     * Uses the first app label with this id and a non-empty caption, or else a built-in default.
     * For example, with no label for id 2 the row reads "Minimum Price", and ids outside 1 to 4
     * get "Price".
     */
    private fun checkAppLabel(id: Int): String {
        var label = ""
        if (appLabelList.size > 0) {
            for (appLab in appLabelList) {
                if (appLab.id == id && appLab.caption.isNotEmpty()) {
                    label = appLab.caption
                    break

                }

            }
        }


        if (label.isEmpty()) {
            label = when (id) {
                1 -> "Reference Price"
                2 -> "Minimum Price"
                3 -> "Maximum Price"
                4 -> "Last Purchase Price"
                else -> "Price"

            }

        }

        return label

    }

    /**
     * A type 0 result carries only the chosen price, and the slide animation is set right after
     * finish for the closing transition.
     */
    fun updatePrice(price: Double) {
        val i = Intent()
        i.putExtra("type", 0)
        i.putExtra("price", price)
        setResult(RESULT_OK, i)
        finish()

        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * A type 1 result carries the tag's reference price, quantity and discount together, so the
     * caller gets all three at once.
     */
    fun updatePriceTagInfo(stkPT: StockPriceTag) {
        val i = Intent()
        i.putExtra("type", 1)
        i.putExtra("price", stkPT.ref_price)
        i.putExtra("qty", stkPT.quantity)
        i.putExtra("disc", stkPT.discount)
        setResult(RESULT_OK, i)
        finish()

        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Each row of the Info list is either a header or a price row, and isHeader tells them apart;
     * SectionPriceHeader and SectionPriceChild both fit this type, since both are added to
     * listItemArrayList.
     */
    interface ListOfItem {
        val name: String
        val price: Double
        val salesInvDtl: SalesInvHistDtl? //Sales Invoice Detail
        val type: Int
        val isHeader: Boolean
    }

    // The first row is the section header, followed by one row per history entry
    private fun generateSectionList() {
        // priceList is never filled here. With three history entries, listSize is 1 + 0 + 3 = 4
        // and the loop makes five passes: the header, three history rows, and a last pass that
        // matches no branch.
        val listSize = titleList.size + priceList.size + historyList.size

        var countSize = 0
        var histVar = 0
        for (i in 0..listSize) {
            when {
                i == 0 -> {
                    val model = SectionPriceHeader()
                    // The header counts the history rows, e.g. "Purchase History (3)".
                    model.setHeader("${titleList[countSize]} (${historyList.size})")
                    listItemArrayList.add(model)

                    countSize++
                }

                historyList.size > 0 && historyList.size - 1 >= histVar -> {
                    val model = SectionPriceChild()
                    model.setInvDtl(historyList[histVar])
                    listItemArrayList.add(model)

                    histVar++
                }
            }
        }
    }


    /**
     * Pages and their tab titles sit in two lists that addFrag keeps in step, so position n gives
     * both a fragment and its title.
     */
    inner class ViewPagerPriceInfoAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager) {

        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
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

    }

    /**
     * Closes the screen with the same slide animation as a price choice, and the up arrow goes the
     * same way.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

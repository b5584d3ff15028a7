/*
 * Runs the order-entry screen where a user browses stock and builds the cart for one open
 * transaction. The transaction is held in `trans` and its lines in `transDtlList`; every change to
 * a line is written to the database, then the header totals are recomputed and saved. onCreate
 * must call initObject, initView, initData and setupTab in that order, because later steps read
 * managers, views and `trans` set by earlier ones. The tabs open picker screens for filter,
 * sorting, group, category and brand, and onActivityResult turns each pick into a new filter label
 * and a stock reload. Leaving the screen in edit mode hands `trans` and `payList` back to the
 * caller; otherwise the back path offers to delete the temporary rows.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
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
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.adapter.AddToCartAdapter
import com.galletix.rainsales.view.decoration.GridItemDecoration
import com.galletix.rainsales.view.tab.order.brand.BrandActivity
import com.galletix.rainsales.view.tab.order.category.CategoryActivity
import com.galletix.rainsales.view.tab.order.filter.FilterActivity
import com.galletix.rainsales.view.tab.order.group.GroupActivity
import com.galletix.rainsales.view.tab.order.info.CustomerInfoActivity
import com.galletix.rainsales.view.tab.order.priceinfo.PriceInfoActivity
import com.galletix.rainsales.view.tab.order.sorting.SortingActivity
import com.galletix.rainsales.view.tab.END_BRAND_REQUEST
import com.galletix.rainsales.view.tab.END_CATEGORY_REQUEST
import com.galletix.rainsales.view.tab.END_FILTERING_REQUEST
import com.galletix.rainsales.view.tab.END_GROUP_REQUEST
import com.galletix.rainsales.view.tab.END_SORTING_REQUEST
import com.galletix.rainsales.view.tab.END_SUMMARY_REQUEST
import com.galletix.rainsales.view.tab.END_VIEW_DTL_REQUEST

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AddToCartActivity : AppCompatActivity() {

    /**
     * Set once in initObject. getDataFromDB and every cart method rely on these being ready before
     * they run.
     */
    private lateinit var transManager: TransManager
    lateinit var dbManager: DatabaseManager
    lateinit var settingManager: SettingManager
    private lateinit var myPref: SharedPreferences
    private var tabLayout: TabLayout? = null
    private var addCartRecView: RecyclerView? = null
    private var addCartLayout: GridLayoutManager? = null
    /**
     * Created in initView and used with `!!` throughout, so no cart or reload method may run
     * before initView.
     */
    internal var addCartAdapter: AddToCartAdapter? = null
    private var textCartItemCount: TextView? = null
    private var filterTxtView: TextView? = null
    /**
     * Mirrors `transDtlList.size`; it is only refreshed through updateCartBadge.
     */
    private var mCartItemCount: Int = 0

    /**
     * Assigned in initData from the saved state or from the "trans" intent extra. setupTab reads
     * `trans.cust_code`, so initData has to come first.
     */
    internal lateinit var trans: Trans
    /**
     * When true, the cart button and the back key both return `trans` and `payList` with RESULT_OK
     * instead of opening the cart listing or the discard dialog.
     */
    internal var isEditMode = false
    private var isFromHome = false
    /**
     * Values 1 to 3 select the All, History or Promotion labels. It is loaded from and saved to
     * the "filterType" preference.
     */
    internal var filterType = 1
    /**
     * Values 1 to 8 key into generateStockSorting and generateStockSortingTitle. It persists in
     * the "sortingType" preference.
     */
    internal var sortingType = 1
    /**
     * Gates the price-rule step in addNewItem and checkPriceRule. Both also need a non-empty
     * `priceRuleList`.
     */
    internal var isPriceRule = false
    private var isBoldItemCode = false
    /**
     * Each group, category or brand result clears the other two, so at most one of these is
     * non-empty. The sort and filter results test them in the order group, category, brand.
     */
    private var selectedGroup = ""
    private var selectedCategory = ""
    private var selectedBrand = ""
    /**
     * Read from the "imageURL" preference and passed to the adapter and the detail screen.
     */
    private var imgPathURL = ""

    //Dialog Price Info
    private var priceInfoDialog: AlertDialog? = null

    //TabLayout Refresh
    private var isRefreshTab = true

    /**
     * Sent to the adapter, the detail and price-info screens. Its price_decimal controls rounding
     * in checkPriceRule.
     */
    internal var compInfo = CompanyInfo()

    //List And Object
    internal var transDtlList: ArrayList<TransDtl> = ArrayList()
    /**
     * Only its first entry is touched, by checkAndUpdatePayAmount and by the discard path in
     * onBackPressed.
     */
    internal var payList: ArrayList<Payment> = ArrayList()
    internal var stockList: ArrayList<Stock> = ArrayList()
    /**
     * The tax loops in addNewItem and addFOCItem break after the first element, so only the first
     * entry counts. An empty list leaves tax_code "" and tax_rate "0".
     */
    internal var compInfoList: ArrayList<CompanyInfo> = ArrayList()
    internal var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()
    internal var priceRuleList: ArrayList<PriceRule> = ArrayList()
    /**
     * While false, both tax loops fall to the else branch, giving tax_code "" and tax_rate "0".
     */
    private var isTaxDate = false

    //Coroutines - Search By Query
    internal var queryTextChangedJob: Job? = null
    internal var searchView: SearchView? = null

    /**
     * The order below matters. initView must run before initData, which writes `filterTxtView!!`,
     * and initData must run before setupTab, which reads `trans`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_to_cart)

//        Prepare Object
        initObject()

//        Prepare View
        initView()

//        Prepare Data
        initData(savedInstanceState)

        setBarTitle()

        setupTab()
    }

    /**
     * Android calls this only with a saved bundle, after onCreate. It re-reads the same five keys
     * that initData already applied from that bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        isFromHome = savedInstanceState!!.getBoolean("isFromHome")
        isEditMode = savedInstanceState.getBoolean("isEditMode")
        trans = savedInstanceState.getSerializable("trans") as Trans
        transDtlList = savedInstanceState.getSerializable("transDtlList") as java.util.ArrayList<TransDtl>
        payList = savedInstanceState.getSerializable("payList") as java.util.ArrayList<Payment>
    }

    /**
     * Stores exactly the keys that initData and onRestoreInstanceState read back. Trans, TransDtl
     * and Payment go in with putSerializable.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        if (outState != null) {
            outState.apply {
                putBoolean("isFromHome", isFromHome)
                putBoolean("isEditMode", isEditMode)
                putSerializable("trans", trans)
                putSerializable("transDtlList", transDtlList)
                putSerializable("payList", payList)
            }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Dispatches on the request code. Any result other than RESULT_OK leaves the screen state
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == END_VIEW_DTL_REQUEST) {
            //Update Return Order Value
            if (resultCode == Activity.RESULT_OK) {
                //Get value from return data
                val isAdd = data!!.getBooleanExtra("isAdd", false)
                val idxDtl = data.getIntExtra("idxDtl", 0)
                val transDtl = data.getSerializableExtra("transDtl") as TransDtl
                val stock = data.getSerializableExtra("stock") as Stock
                val focQty = data.getStringExtra("focQty")
                val focReason = data.getStringExtra("focRemark")

                when {
                    transDtl != null -> {
                        // A positive quantity saves the line. Zero or less removes it only when it
                        // already existed; a new line with zero quantity is dropped.
                        if (transDtl.quantity > 0) {
                            when {
                                !isAdd -> //if any new stock
                                    //Insert new value to DB
                                    insertNewFromCartDtl(transDtl)
                                else -> //if update stock
                                    //Update data in DB
                                    updateItemFromCartDtl(transDtl, idxDtl)
                            }
                        } else {
                            when {
                                isAdd && transDtlList.size > 0 -> {
                                    //Delete data from DB
                                    deleteItemFromCart(transDtl, idxDtl)
                                    Toast.makeText(this, "1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }

                // A non-empty FOC quantity that parses to more than zero adds a separate
                // zero-price line. For example "2" adds quantity 2.0, while "0" or "abc" adds
                // nothing.
                if (focQty.isNotEmpty()) {
                    val qty = focQty.toDoubleOrNull()
                    qty?.let {
                        if (it > 0.0) {
                            addFOCItem(stock, it, focReason)
                        }
                    }
                }
            }
        } else if (requestCode == END_SUMMARY_REQUEST) {
            //Update Cart Listing
            if (resultCode == Activity.RESULT_OK) {
                // The cart listing screen may have edited lines, so `trans` and `transDtlList` are
                // replaced with its copies. `payList` is kept as it was.
                val mBundle = data!!.extras

                when {
                    mBundle != null -> {
                        trans = data.getSerializableExtra("trans") as Trans
                        transDtlList = data.getSerializableExtra("transDtlList") as java.util.ArrayList<TransDtl>
                        updateCartBadge()
                        //Reload Adapter
                        addCartAdapter!!.reloadTransDtl(transDtlList, true)
                    }
                }
            }
        } else if (requestCode == END_GROUP_REQUEST) {
            //Return Group Stock
            if (resultCode == Activity.RESULT_OK) {
                // A null extra becomes "". An empty group falls back to reload type 1 with no
                // filter condition.
                selectedGroup = data!!.getStringExtra("group") ?: ""

                val selectedSorting = generateStockSortingTitle(sortingType)

                selectedCategory = ""
                selectedBrand = ""

                when {
                    selectedGroup.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Group > $selectedGroup"
                        reloadStockList(2, selectedGroup, sortingType, filterType)
                    }
                    else -> {
                        filterTxtView!!.text = "$selectedSorting, No Filter"
                        reloadStockList(1, selectedGroup, sortingType, filterType)
                    }
                }
            }
        } else if (requestCode == END_CATEGORY_REQUEST) {
            //Return Category Stock
            if (resultCode == Activity.RESULT_OK) {
                selectedCategory = data!!.getStringExtra("category") ?: ""

                val selectedSorting = generateStockSortingTitle(sortingType)

                selectedGroup = ""
                selectedBrand = ""

                when {
                    selectedCategory.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Category > $selectedCategory"
                        reloadStockList(3, selectedCategory, sortingType, filterType)
                    }
                    else -> {
                        filterTxtView!!.text = "$selectedSorting, No Filter"
                        reloadStockList(1, selectedCategory, sortingType, filterType)
                    }
                }
            }
        } else if (requestCode == END_SORTING_REQUEST) {
            //Return Sorting By Result
            if (resultCode == Activity.RESULT_OK) {
                // Saved so the next initData starts with the same sort. The current group,
                // category or brand filter is reapplied with the new order.
                sortingType = data!!.getIntExtra("sortByID", 1)
                val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                editor.putInt("sortingType", sortingType)
                editor.apply()

                val selectedSorting = generateStockSortingTitle(sortingType)
                when {
                    selectedGroup.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Group > $selectedGroup"
                        reloadStockList(2, selectedGroup, sortingType, filterType)
                    }
                    selectedCategory.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Category > $selectedCategory"
                        reloadStockList(3, selectedCategory, sortingType, filterType)
                    }
                    selectedBrand.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Brand > $selectedBrand"
                        reloadStockList(4, selectedBrand, sortingType, filterType)
                    }
                    else -> {
                        filterTxtView!!.text = "$selectedSorting, No Filter "
                        reloadStockList(1, "", sortingType, filterType)
                    }
                }
            }
        } else if (requestCode == END_FILTERING_REQUEST) {
            //Return Filter By Result
            if (resultCode == Activity.RESULT_OK) {
                // Saved so the next start uses the same filter. Tab 1's label and the bar title
                // are then updated to match.
                filterType = data!!.getIntExtra("filterByID", 1)
                val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                editor.putInt("filterType", filterType)
                editor.apply()

                val selectedSorting = generateStockSortingTitle(sortingType)
                // Only renames tab 1. It does not select it, so FilterActivity is not reopened.
                reloadOrderTab()
                when {
                    selectedGroup.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Group > $selectedGroup"
                        reloadStockList(2, selectedGroup, sortingType, filterType)
                    }
                    selectedCategory.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Category > $selectedCategory"
                        reloadStockList(3, selectedCategory, sortingType, filterType)
                    }
                    selectedBrand.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Brand > $selectedBrand"
                        reloadStockList(4, selectedBrand, sortingType, filterType)
                    }
                    else -> {
                        filterTxtView!!.text = "$selectedSorting, No Filter "
                        reloadStockList(1, "", sortingType, filterType)
                    }
                }

                setBarTitle()
            }
        } else if (requestCode == END_BRAND_REQUEST) {
            //Return Brand Stock
            if (resultCode == Activity.RESULT_OK) {
                // Mirrors the group and category branches, using reload type 4.
                selectedBrand = data!!.getStringExtra("brand") ?: ""

                val selectedSorting = generateStockSortingTitle(sortingType)

                selectedGroup = ""
                selectedCategory = ""

                when {
                    selectedBrand.isNotEmpty() -> {
                        filterTxtView!!.text = "$selectedSorting, Filter Brand > $selectedBrand"
                        reloadStockList(4, selectedBrand, sortingType, filterType)
                    }
                    else -> {
                        filterTxtView!!.text = "$selectedSorting, No Filter"
                        reloadStockList(1, selectedBrand, sortingType, filterType)
                    }
                }
            }
        }
    }

    /**
     * Gets the shared manager instances and the "MyPref" preferences that initData and the cart
     * methods read.
     */
    private fun initObject() {
        transManager = TransManager.getInstance(this)
        dbManager = DatabaseManager.getInstance(this)
        settingManager = SettingManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    /**
     * A saved state takes priority over the intent. Without one, the intent must carry a "trans"
     * extra, or the `!!` on its extras throws.
     */
    private fun initData(savedInstanceState: Bundle?) {
        when {
            savedInstanceState != null -> {
                isFromHome = savedInstanceState.getBoolean("isFromHome")
                isEditMode = savedInstanceState.getBoolean("isEditMode")
                trans = savedInstanceState.getSerializable("trans") as Trans
                transDtlList = savedInstanceState.getSerializable("transDtlList") as java.util.ArrayList<TransDtl>
                payList = savedInstanceState.getSerializable("payList") as java.util.ArrayList<Payment>
            }
            else -> {
                val intent = intent
                isFromHome = intent.getBooleanExtra("isFromHome", false)
                isEditMode = intent.getBooleanExtra("isEditMode", false)
                val mBundle = intent.extras
                trans = mBundle!!.get("trans") as Trans
            }
        }

        // The default is "", so the `!!` only guards the platform type.
        imgPathURL = myPref.getString("imageURL", "")!!

        filterType = myPref.getInt("filterType", 1)
        sortingType = myPref.getInt("sortingType", 1)

        isBoldItemCode = myPref.getBoolean("boldItemCodeSetting", false)

        // launch on Dispatchers.Main queues the block and returns at once. The label below is
        // therefore set before the block has run.
        getDataFromDB()

        val selectedSorting = generateStockSortingTitle(sortingType)
        // Always "No Filter" at start, since the selected group, category and brand begin empty.
        filterTxtView!!.text = "$selectedSorting, No Filter"
    }

    /**
     * The grid starts at one column, which shows as a list. onOptionsItemSelected switches it
     * between 1 and 2 columns.
     */
    private fun initView() {
        tabLayout = findViewById(R.id.addToCartTabLayout)
        addCartRecView = findViewById(R.id.addToCartRecView)
        filterTxtView = findViewById(R.id.filterTxtView)

        //Setup RecView
        addCartLayout = GridLayoutManager(this, 1)
        addCartRecView!!.layoutManager = addCartLayout
        addCartRecView!!.addItemDecoration(GridItemDecoration(10, 2))
        addCartAdapter = AddToCartAdapter(addCartLayout)
        addCartRecView!!.adapter = addCartAdapter
    }

    /**
     * A filterType outside 1 to 3 leaves the title unchanged.
     */
    private fun setBarTitle() {
        when (filterType) {
            1 ->                 //All Stock
                title = "All"
            2 ->                 //Stock History
                title = "History"
            3 ->                 //Stock Promotion
                title = "Promotion"
        }
    }

    /**
     * Pushes the current stock list, cart lines, settings and managers into the adapter. Call it
     * again after any of these fields are reassigned.
     */
    internal fun passDataToAdapter() {
        addCartAdapter!!.setStockList(stockList)
        addCartAdapter!!.imgPathURL = imgPathURL
        addCartAdapter!!.isBoldItemCode = isBoldItemCode
        addCartAdapter!!.transDtlList = transDtlList
        addCartAdapter!!.compInfo = compInfo
        addCartAdapter!!.userHasSettingList = userHasSettingList
        addCartAdapter!!.transManager = transManager
        addCartAdapter!!.settingManager = settingManager
    }

    /**
     * Runs GetDataFromDbBlock on the main dispatcher and returns its Job.
     */
    private fun getDataFromDB() = GlobalScope.launch(Dispatchers.Main, block = GetDataFromDbBlock(this))

    /**
     * Builds an extra WHERE fragment and an ORDER BY clause for the stock query. For example, type
     * 3 with "Kid's" gives " AND stock_category = 'Kid''s'", and sorting 4 gives "ORDER BY
     * stk.description DESC". The `filterType` parameter shadows the field of the same name.
     */
    private fun reloadStockList(type: Int, filter: String, sorting: Int, filterType: Int) {
        //Escape quotes so the value stays inside the SQL string literal
        val safeFilter = filter.replace("'", "''")
        var filteringType = ""
        when (type) {
            // Type 1, or any other value outside 2 to 4, leaves the fragment empty, so no extra
            // condition is added.
            1 -> {
            }   //No filter
            2 -> filteringType = " AND stock_group = '$safeFilter'"    //Group
            3 -> filteringType = " AND stock_category = '$safeFilter'" //Category
            4 -> filteringType = " AND stock_brand = '$safeFilter'"    //Brand
        }

        val sortingType = generateStockSorting(sorting)

        // The user cannot dismiss this dialog, and it is handed to the reload block along with the
        // query parts.
        val pd = ProgressDialog(this)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Loading....")
        pd.show()

        GlobalScope.launch(Dispatchers.Main, block = ReloadStockListBlock(this, filterType, filteringType, sortingType, pd))

    }

    fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Any touch while a view has focus hides the soft keyboard, including touches on the search
     * view. The event is still delivered normally.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (currentFocus != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }

        return super.dispatchTouchEvent(event)
    }

    /**
     * Tabs are added in a fixed order: customer, filter, sorting, group, category, brand, package.
     * The listener switches on tab.position, so inserting or removing a tab shifts every case
     * below.
     */
    private fun setupTab() {
        val tab = tabLayout!!.newTab()
        tabLayout!!.addTab(tab.setText(trans.cust_code).setIcon(R.drawable.ic_me_black_24dp))

        when (filterType) {
            1 ->                 //All Stock
                tabLayout!!.addTab(tabLayout!!.newTab().setText("All").setIcon(R.drawable.ic_sort_24dp))
            2 ->                 //Stock History
                tabLayout!!.addTab(tabLayout!!.newTab().setText("History").setIcon(R.drawable.ic_sort_24dp))
            3 ->                 //Stock Promotion
                tabLayout!!.addTab(tabLayout!!.newTab().setText("Promotion").setIcon(R.drawable.ic_sort_24dp))
        }

        tabLayout!!.addTab(tabLayout!!.newTab().setText("Sorting").setIcon(R.drawable.ic_sort_by_alpha_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Group").setIcon(R.drawable.ic_group_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Category").setIcon(R.drawable.ic_category_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Brand").setIcon(R.drawable.ic_brand_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Package").setIcon(R.drawable.ic_package_24dp))

        // onTabReselected repeats onTabSelected, so tapping the current tab again reopens its
        // screen.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    // The customer screen is started without a result, so nothing it changes comes
                    // back here.
                    0 -> {
                        //Call Activity Customer Info
                        val intent = Intent(this@AddToCartActivity, CustomerInfoActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("trans", trans)
                        // The whole line list is sent under the key "transDtl".
                        intent.putExtra("transDtl", transDtlList)
                        startActivity(intent)
                    }
                    1 -> {
                        //Call Activity Select Filter Stock
                        //only disable tab 1
                        if (isRefreshTab) {
                            val intentFilter = Intent(this@AddToCartActivity, FilterActivity::class.java)
                            intentFilter.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intentFilter.putExtra("filterByID", filterType)
                            startActivityForResult(intentFilter, END_FILTERING_REQUEST)
                        }
                    }
                    2 -> {
                        val intentSorting = Intent(this@AddToCartActivity, SortingActivity::class.java)
                        intentSorting.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intentSorting.putExtra("sortByID", sortingType)
                        startActivityForResult(intentSorting, END_SORTING_REQUEST)
                    }
                    3 -> {
                        //Call Activity Select Group Stock
                        val intentGroup = Intent(this@AddToCartActivity, GroupActivity::class.java)
                        intentGroup.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intentGroup, END_GROUP_REQUEST)
                    }
                    4 -> {
                        //Call Activity Select Category Stock
                        val intentCategory = Intent(this@AddToCartActivity, CategoryActivity::class.java)
                        intentCategory.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intentCategory, END_CATEGORY_REQUEST)
                    }
                    5 -> {
                        //Call Activity Select Brand Stock
                        val intentBrand = Intent(this@AddToCartActivity, BrandActivity::class.java)
                        intentBrand.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intentBrand, END_BRAND_REQUEST)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Handles the same positions as onTabSelected.
            override fun onTabReselected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        //Call Activity Customer Info
                        val intent = Intent(this@AddToCartActivity, CustomerInfoActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("trans", trans)
                        intent.putExtra("transDtl", transDtlList)
                        startActivity(intent)
                    }
                    1 -> {
                        //Call Activity Select Filter Stock
                        //only disable tab 1
                        if (isRefreshTab) {
                            val intentFilter = Intent(this@AddToCartActivity, FilterActivity::class.java)
                            intentFilter.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intentFilter.putExtra("filterByID", filterType)
                            startActivityForResult(intentFilter, END_FILTERING_REQUEST)
                        }
                    }
                    2 -> {
                        val intentSorting = Intent(this@AddToCartActivity, SortingActivity::class.java)
                        intentSorting.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intentSorting.putExtra("sortByID", sortingType)
                        startActivityForResult(intentSorting, END_SORTING_REQUEST)
                    }
                    3 -> {
                        //Call Activity Select Group Stock
                        val intentGroup = Intent(this@AddToCartActivity, GroupActivity::class.java)
                        intentGroup.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intentGroup, END_GROUP_REQUEST)
                    }
                    4 -> {
                        //Call Activity Select Category Stock
                        val intentCategory = Intent(this@AddToCartActivity, CategoryActivity::class.java)
                        intentCategory.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intentCategory, END_CATEGORY_REQUEST)
                    }
                    5 -> {
                        //Call Activity Select Brand Stock
                        val intentBrand = Intent(this@AddToCartActivity, BrandActivity::class.java)
                        intentBrand.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intentBrand, END_BRAND_REQUEST)
                    }
                }
            }
        })
    }

    /**
     * Changes only the text of tab 1 to match filterType. The flag is cleared during the rename
     * and set back afterwards.
     */
    private fun reloadOrderTab() {
        isRefreshTab = false

        val newNavTab = tabLayout!!.getTabAt(1)
        when (filterType) {
            1 ->                 //All Stock
                newNavTab!!.text = "All"
            2 ->                 //Stock History
                newNavTab!!.text = "History"
            3 ->                 //Stock Promotion
                newNavTab!!.text = "Promotion"
        }

        isRefreshTab = true
    }

    /**
     * Creates a cart line from the stock at its ref_price with the given quantity, and applies tax
     * codes, price rules and line amounts. It then inserts the line, adds it to `transDtlList`,
     * recomputes and saves the header, and syncs the payment. It returns the line with its
     * database id.
     */
    fun addNewItem(stk: Stock, qty: Double): TransDtl {
        //Prep Auto Date
        var currentDate = ""
        // API 26 and above use java.time, older devices use SimpleDateFormat. Both produce the
        // same yyyy-MM-dd text for delivery_date.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val dateTime = LocalDateTime.now()
            val pattern = "yyyy-MM-dd"
            currentDate = dateTime.format(DateTimeFormatter.ofPattern(pattern))
        } else {
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val currentTime = Date()
            currentDate = sdf.format(currentTime)
        }

        var transDtl = TransDtl()
        //New Value Add To Cart
        transDtl.trans_id = trans.id
        transDtl.stock_id = stk.id
        transDtl.stock_code = stk.stock_code
        transDtl.description = stk.description
        transDtl.description2 = stk.description2
        transDtl.description3 = stk.description3
        transDtl.uom = stk.uom
        transDtl.rate = stk.rate
        transDtl.unit_price = stk.ref_price
        transDtl.quantity = qty
        transDtl.disc_pattern = ""
        transDtl.disc_amt = 0.00
        transDtl.disc_total_amt = 0.00

        //Prep Calc
        transDtl.sub_total = transDtl.unit_price * transDtl.quantity
        transDtl.tax_amt = 0.00
        transDtl.tax_inc_amt = transDtl.sub_total + transDtl.tax_amt
        transDtl.tax_code = ""
        transDtl.tax_rate = "0"
        transDtl.is_tax_inclusive = 0
        transDtl.project = ""
        transDtl.location = trans.location
        transDtl.seq = 0
        transDtl.delivery_date = currentDate
        transDtl.printable = 0
        transDtl.barcode = stk.barcode
        transDtl.stock_group = stk.stock_group
        transDtl.stock_category = stk.stock_category
        // Regular lines use type 1; addFOCItem uses type 2 for its zero-price lines.
        transDtl.type = 1
        transDtl.img_path = stk.img_path
        transDtl.remark_dtl1 = stk.remark1
        transDtl.remark_dtl2 = stk.remark2

        //Checking Tax Setup
        for (cpi in compInfoList) {
            if (cpi.is_tax == 1 && isTaxDate) {
                when {
                    trans.cust_tax_code == "ST" -> {
                        transDtl.tax_code = stk.tax_code
                        transDtl.tax_rate = stk.tax_rate
                    }
                    trans.cust_tax_code == "STE" -> {
                        transDtl.tax_code = trans.cust_tax_code
                        transDtl.tax_rate = trans.cust_tax_rate
                    }
                    else -> {

                    }
                }
            } else if (cpi.is_tax == 0 && isTaxDate) {
                transDtl.tax_code = ""
                transDtl.tax_rate = ""
            } else {
                transDtl.tax_code = ""
                transDtl.tax_rate = "0"
            }
            break
        }

        //Checking Price Rules Setup
        when {
            // Runs before calculateTransDetail so discount and tax are worked out from the final
            // unit price.
            isPriceRule && priceRuleList.size > 0 -> transDtl = transManager.getFinalPrice(trans, transDtl, priceRuleList)
        }

        //Calculate New Transaction Detail
        transDtl = calculateTransDetail(transDtl)

        //Insert Data Into Database
        val autoID = dbManager.insertIntoTransDtl(transDtl)

        transDtl.id = autoID
        transDtlList.add(transDtl)

        //Recalculate Transaction Header
        calculateTrans()
        // calculateTrans replaces `trans` with the recomputed header, which is then saved.
        dbManager.updateTransAmount(trans)

        //Checking KO Payment if available
        checkAndUpdatePayAmount()

        //Reload Adapter
        addCartAdapter!!.reloadTransDtl(transDtlList, false)

        return transDtl
    }

    /**
     * With isAdd true, idxDtl must be a valid index into `transDtlList`, because that existing
     * line is sent for editing. The result comes back under END_VIEW_DTL_REQUEST.
     */
    fun viewDetail(stk: Stock, idxDtl: Int, isAdd: Boolean) {
        //Clear Focus
        if (currentFocus != null) {
            currentFocus!!.clearFocus()
        }

        val intent = Intent(this@AddToCartActivity, CartDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", trans)
        intent.putExtra("stock", stk)
        intent.putExtra("isAdd", isAdd)
        intent.putExtra("idxDtl", idxDtl)
        intent.putExtra("isFromAddCart", true)
        intent.putExtra("imgPathURL", imgPathURL)

        intent.putExtra("compInfo", compInfo)

        if (isAdd) {
            if (transDtlList.size > 0) intent.putExtra("transDtl", transDtlList[idxDtl])
        }
        startActivityForResult(intent, END_VIEW_DTL_REQUEST)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    /**
     * Started without a result, so the price-info screen cannot change the cart.
     */
    fun viewPriceInfo(stk: Stock) {
        //Clear Focus
        if (currentFocus != null) {
            currentFocus!!.clearFocus()
        }

        val intent = Intent(this, PriceInfoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", trans)
        intent.putExtra("stock", stk)
        intent.putExtra("compInfo", compInfo)
        startActivity(intent)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    fun dismissPriceInfo(){
        priceInfoDialog?.dismiss()
    }

    /**
     * idx must be a valid index. An empty list skips the delete, but the totals are still
     * recomputed, saved and synced to the payment.
     */
    fun deleteDtlFromCart(idx: Int) {
        if (transDtlList.size > 0) {
            val transDtl = transDtlList[idx]

            //Delete From DB
            dbManager.deleteFromTransDtl(transDtl)

            //Delete From List
            transDtlList.removeAt(idx)

            //Reload Adapter
            addCartAdapter!!.reloadTransDtl(transDtlList, false)
            // notifyDataSetChanged is posted to the RecyclerView's queue, so it runs after the
            // current event and layout pass instead of during them.
            addCartRecView!!.post(object : Runnable {
                override fun run() {
                    addCartAdapter!!.notifyDataSetChanged()
                }
            })

        }

        //Recalculate Transaction
        calculateTrans()

        //Update To DB
        dbManager.updateTransAmount(trans)

        //Checking KO Payment if available
        checkAndUpdatePayAmount()
    }

    /**
     * Adds a zero-price line of type 2 with the caller's remark in remark_dtl1. It uses the same
     * tax lookup but skips price rules, calculateTransDetail and the header recalculation, so all
     * its amounts stay at zero.
     */
    private fun addFOCItem(stk: Stock, qty: Double, remark: String) {
        //Prep Auto Date
        var currentDate = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val dateTime = LocalDateTime.now()
            val pattern = "yyyy-MM-dd"
            currentDate = dateTime.format(DateTimeFormatter.ofPattern(pattern))
        } else {
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val currentTime = Date()
            currentDate = sdf.format(currentTime)
        }

        //New Value Add To Cart
        val transDtl = TransDtl()
        transDtl.trans_id = trans.id
        transDtl.stock_id = stk.id
        transDtl.stock_code = stk.stock_code
        transDtl.description = stk.description
        transDtl.description2 = stk.description2
        transDtl.description3 = stk.description3
        transDtl.uom = stk.uom
        transDtl.rate = stk.rate
        transDtl.unit_price = 0.00
        transDtl.quantity = qty
        transDtl.disc_pattern = ""
        transDtl.disc_amt = 0.00
        transDtl.disc_total_amt = 0.00

        //Prep Calc
        transDtl.sub_total = 0.00
        transDtl.tax_amt = 0.00
        transDtl.tax_inc_amt = 0.00
        transDtl.tax_code = ""
        transDtl.tax_rate = "0"
        transDtl.is_tax_inclusive = 0
        transDtl.project = ""
        transDtl.location = trans.location
        transDtl.seq = 0
        transDtl.delivery_date = currentDate
        transDtl.printable = 0
        transDtl.barcode = stk.barcode
        transDtl.stock_group = stk.stock_group
        transDtl.stock_category = stk.stock_category
        transDtl.type = 2
        transDtl.img_path = stk.img_path
        transDtl.remark_dtl1 = remark
        transDtl.remark_dtl2 = stk.remark2

        //Checking Tax Setup
        for (cpi in compInfoList) {
            if (cpi.is_tax == 1 && isTaxDate) {
                when {
                    trans.cust_tax_code == "ST" -> {
                        transDtl.tax_code = stk.tax_code
                        transDtl.tax_rate = stk.tax_rate
                    }
                    trans.cust_tax_code == "STE" -> {
                        transDtl.tax_code = trans.cust_tax_code
                        transDtl.tax_rate = trans.cust_tax_rate
                    }
                    else -> {

                    }
                }
            } else if (cpi.is_tax == 0 && isTaxDate) {
                transDtl.tax_code = ""
                transDtl.tax_rate = ""
            } else {
                transDtl.tax_code = ""
                transDtl.tax_rate = "0"
            }
            break
        }

        //Insert Data Into Database
        val autoID = dbManager.insertIntoTransDtl(transDtl)
        transDtl.id = autoID
        transDtlList.add(transDtl)

        updateCartBadge()

        //Reload Adapter
        addCartAdapter!!.reloadTransDtl(transDtlList, false)
    }

    /**
     * Recomputes the line amounts before inserting it. Badge, header totals, payment sync and
     * adapter reload then follow in the same order as in addNewItem.
     */
    private fun insertNewFromCartDtl(dtl: TransDtl) {
        val cartDtl = calculateTransDetail(dtl)

        val autoID = dbManager.insertIntoTransDtl(cartDtl)
        cartDtl.id = autoID
        transDtlList.add(cartDtl)

        updateCartBadge()

        calculateTrans()
        dbManager.updateTransAmount(trans)

        //Checking KO Payment if available
        checkAndUpdatePayAmount()

        //Reload Adapter
        addCartAdapter!!.reloadTransDtl(transDtlList, true)
    }

    /**
     * Writes the edited line to the database first. calculateTransHdrAndDtl then recomputes its
     * amounts, replaces entry idx, and refreshes the totals.
     */
    private fun updateItemFromCartDtl(dtl: TransDtl, idx: Int) {
        dbManager.updateTransDtl(dtl)
        calculateTransHdrAndDtl(dtl, idx)

        //Reload Adapter
        addCartAdapter!!.reloadTransDtl(transDtlList, true)
    }

    /**
     * idx comes from the detail screen's result. It must still match this line's position in
     * `transDtlList`.
     */
    private fun deleteItemFromCart(dtl: TransDtl, idx: Int) {
        dbManager.deleteFromTransDtl(dtl)
        transDtlList.removeAt(idx)

        updateCartBadge()

        calculateTrans()
        dbManager.updateTransAmount(trans)

        //Checking KO Payment if available
        checkAndUpdatePayAmount()

        //Reload Adapter
        addCartAdapter!!.reloadTransDtl(transDtlList, true)
    }

    /**
     * Only for trans_type 4, and only the first payment. It sets the payment's temp_payment row
     * and its temp_payment_dtl rows to the new header total. An empty payList changes nothing.
     */
    private fun checkAndUpdatePayAmount() {
        when {
            trans.trans_type == 4 -> {
                for (payment in payList) {
                    //update payment
                    payment.total_amt = trans.total_amt

                    val cv = ContentValues()
                    cv.put("total_amt", trans.total_amt)
                    dbManager.updateTableRow("temp_payment", cv, "id = ?", payment.id.toString())

                    val cv2 = ContentValues()
                    cv2.put("ko_total_amt", trans.total_amt)
                    cv2.put("ko_pay_amt", trans.total_amt)
                    dbManager.updateTableRow("temp_payment_dtl", cv2, "trans_id = ?", payment.id.toString())
                    break
                }
            }
        }
    }

    /**
     * Only the first rule is checked, because of the break. If its name is "Price Tag" and its seq
     * is 1, the final price is fetched and unit_price is rounded to compInfo.price_decimal. If the
     * formatted text does not parse, the unrounded price is kept. Returns the possibly replaced
     * line object.
     */
    fun checkPriceRule(dtl: TransDtl): TransDtl {
        var dtl = dtl
        if (isPriceRule && priceRuleList.size > 0) {
            for (pr in priceRuleList) {
                if (pr.name == "Price Tag") {
                    when (pr.seq) {
                        1 -> {
                            dtl = transManager.getFinalPrice(trans, dtl, priceRuleList)
                            val decimalPts = transManager.priceFormatDouble(compInfo.price_decimal, dtl.unit_price).toDoubleOrNull()
                            decimalPts?.let {
                                dtl.unit_price = it
                            }
                        }
                    }
                }
                break
            }
        }

        return dtl
    }

    /**
     * Returns true at the first setting whose id and value both match. An empty list gives false.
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
     * idx must be a valid index. The recomputed line replaces entry idx before its amounts are
     * saved, so the header total below includes the new figures.
     */
    fun calculateTransHdrAndDtl(dtl: TransDtl, idx: Int) {
        transDtlList[idx] = calculateTransDetail(dtl)
        dbManager.updateTransDtlAmount(transDtlList[idx])

        calculateTrans()
        dbManager.updateTransAmount(trans)

        //Checking KO Payment if available
        checkAndUpdatePayAmount()
    }

    /**
     * The header totals are derived entirely from `transDtlList`, so update the list before
     * calling this.
     */
    private fun calculateTrans() {
        trans = transManager.calculateTransTotal(trans, transDtlList)
    }

    /**
     * Applies discount to get sub_total, then computes tax on that sub_total, then adds the two.
     * For example, if calculateTaxAmt returns 6.0 for a sub_total of 100.0, tax_inc_amt becomes
     * 106.0.
     */
    private fun calculateTransDetail(dtl: TransDtl): TransDtl {
        var transDtlPrep = transManager.calculateSubTotalWithDisc(dtl)
        transDtlPrep.tax_amt = transManager.calculateTaxAmt(transDtlPrep.sub_total, transDtlPrep.tax_rate)
        transDtlPrep.tax_inc_amt = transDtlPrep.sub_total + transDtlPrep.tax_amt

        return transDtlPrep
    }


    /*
    *   Badge Setup
    * */
    private fun setupBadge() {
        // textCartItemCount stays null until onCreateOptionsMenu runs; earlier calls do nothing,
        // and the menu setup calls this again. A count of 0 hides the badge; any other count shows
        // the number.
        if (textCartItemCount != null) {
            if (mCartItemCount == 0) {
                if (textCartItemCount!!.visibility != View.GONE) {
                    textCartItemCount!!.visibility = View.GONE
                }
            } else {
                textCartItemCount!!.text = mCartItemCount.toString()
                if (textCartItemCount!!.visibility != View.VISIBLE) {
                    textCartItemCount!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Counts every line, including the zero-price lines from addFOCItem.
     */
    fun updateCartBadge() {
        mCartItemCount = transDtlList.size
        setupBadge()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.cart_menu, menu)

        val menuItem = menu.findItem(R.id.action_cart)
        val actionView = MenuItemCompat.getActionView(menuItem)
        // The badge is found inside the cart item's custom action view.
        textCartItemCount = actionView.findViewById<View>(R.id.cart_badge) as TextView

        setupBadge()

        // A custom action view does not pass its clicks to the menu, so the click is forwarded to
        // onOptionsItemSelected by hand.
        actionView.setOnClickListener { onOptionsItemSelected(menuItem) }

        val searchItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView!!.queryHint = "Search"
        // The search view exists only after this method runs.
        searchView!!.setOnQueryTextListener(AddToCartQueryListener(this))

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_change_layout -> {
                // Toggles between 1 and 2 columns. The icon is changed to show the layout that the
                // next tap will switch to.
                if (addCartLayout != null && addCartLayout!!.spanCount == 1) { //is Set for 1 Row
                    if (addCartLayout != null) addCartLayout!!.spanCount = 2
                    item.setIcon(R.drawable.ic_list_white_24dp)
                } else {
                    if (addCartLayout != null) addCartLayout!!.spanCount = 1
                    item.setIcon(R.drawable.ic_grid_white_24dp)
                }

                // Rebinds every item so each can redraw for the new column count.
                if (addCartAdapter != null) addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.itemCount)
            }
            R.id.action_cart -> {
                // Outside edit mode the cart listing opens for a result (handled under
                // END_SUMMARY_REQUEST). In edit mode the current transaction goes straight back to
                // the caller.
                if (currentFocus != null) currentFocus!!.clearFocus()
                //Cart List
                if (!isEditMode) {
                    val intentCart = Intent(this, CartListingActivity::class.java)
                    intentCart.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intentCart.putExtra("trans", trans)
                    intentCart.putExtra("isFromHome", isFromHome)
                    startActivityForResult(intentCart, END_SUMMARY_REQUEST)
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                } else {
                    val goBackIntent = Intent().apply {
                        putExtra("trans", trans)
                        putExtra("payList", payList)
                    }
                    setResult(Activity.RESULT_OK, goBackIntent)
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Outside edit mode, a confirmed discard deletes the temporary rows. For trans_type 4 this
     * starts with the first payment; then the transaction and its lines are removed by trans.id.
     * In edit mode nothing is deleted and the state is returned to the caller.
     */
    override fun onBackPressed() {
        if (!isEditMode) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Discard Transaction")
            builder.setMessage("Do you want to exit without save transaction?")
                .setCancelable(false)
                .setPositiveButton("Discard") { _, _ ->
                    //Delete Temp Data If Need To
                    if (trans.trans_type == 4) {
                        for (payment in payList) {
                            // The payment detail rows are tied to the payment by trans_id =
                            // payment.id, matching checkAndUpdatePayAmount.
                            dbManager.deleteDataFromTable("temp_payment", "WHERE id = ${payment.id}")
                            dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = ${payment.id}")
                            break
                        }
                    }

                    dbManager.deleteDataFromTable("temp_trans", "WHERE id = ${trans.id}")
                    dbManager.deleteDataFromTable("temp_trans_dtl", "WHERE trans_id = ${trans.id}")

                    Toast.makeText(this, "Your previous transaction has been discarded", Toast.LENGTH_SHORT).show()

                    super.onBackPressed()
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                .setNegativeButton("Cancel", BackPressedCancelListener)
            val alert = builder.create()
            alert.show()
        } else {
            val goBackIntent = Intent().apply {
                putExtra("trans", trans)
                putExtra("payList", payList)
            }
            setResult(Activity.RESULT_OK, goBackIntent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }

    }

    /**
     * The toolbar's up arrow takes the same route as the back key, including the discard dialog.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The returned clauses expect the stock table to carry the alias `stk` in the query. Any value
     * outside 1 to 8 sorts by code ascending.
     */
    internal fun generateStockSorting(type: Int) = when (type) {
        1 -> "ORDER BY stk.stock_code ASC"
        2 -> "ORDER BY stk.stock_code DESC"
        3 -> "ORDER BY stk.description ASC"
        4 -> "ORDER BY stk.description DESC"
        5 -> "ORDER BY stk.description2 ASC"
        6 -> "ORDER BY stk.description2 DESC"
        7 -> "ORDER BY stk.created_at DESC"
        8 -> "ORDER BY stk.created_at ASC"
        else -> "ORDER BY stk.stock_code ASC"
    }

    /**
     * Uses the same numbers as generateStockSorting, so the label matches the order used. Both
     * maps must change together.
     */
    private fun generateStockSortingTitle(type: Int) = when (type) {
        1 -> "Sort By Code A-Z"
        2 -> "Sort By Code Z-A"
        3 -> "Sort By Desc 1 A-Z"
        4 -> "Sort By Desc 1 Z-A"
        5 -> "Sort By Desc 2 A-Z"
        6 -> "Sort By Desc 2 Z-A"
        7 -> "Sort By Latest Stock"
        8 -> "Sort By Oldest Stock"
        else -> "Sort By Code A-Z"
    }
}

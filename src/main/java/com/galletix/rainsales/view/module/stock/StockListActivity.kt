/*
 * Shows the locally stored stock items in a RecyclerView that can switch between one and two
 * columns, with tabs that open sorting, group, category and brand pickers and a search box in the
 * toolbar. onCreate gets the database, translation and preference helpers, binds the views, then
 * loads stock and user settings on the IO dispatcher behind a progress dialog before it builds the
 * adapter. Picker results arrive in onActivityResult, which records the chosen filter, rewrites
 * the filter label and calls reloadStockList to requery with a SQL filter fragment and an ORDER BY
 * clause from generateStockSorting. The sort choice is saved in the MyPref preferences, while the
 * filter starts empty on each launch. All coroutines run in uiScope, which onDestroy cancels.
 */
package com.galletix.rainsales.view.module.stock

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.adapter.StockListAdapter
import com.galletix.rainsales.view.decoration.GridItemDecoration
import com.galletix.rainsales.view.tab.order.brand.BrandActivity
import com.galletix.rainsales.view.tab.order.category.CategoryActivity
import com.galletix.rainsales.view.tab.order.group.GroupActivity
import com.galletix.rainsales.view.tab.order.sorting.SortingActivity
import com.galletix.rainsales.view.tab.END_BRAND_REQUEST
import com.galletix.rainsales.view.tab.END_CATEGORY_REQUEST
import com.galletix.rainsales.view.tab.END_GROUP_REQUEST
import com.galletix.rainsales.view.tab.END_SORTING_REQUEST

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StockListActivity : AppCompatActivity() {

    private var tabLayout: TabLayout? = null
    private var stkListRecView: RecyclerView? = null
    private var filterTxtView: TextView? = null
    /**
     * Stays null until the first load in getDataFromDB finishes, and reloadStockList and the
     * search listener dereference it with !!, so they rely on that load having completed.
     */
    var stkListAdapter: StockListAdapter? = null
    private var stkListLayout:GridLayoutManager? = null

    lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager
    private lateinit var myPref: SharedPreferences
    /**
     * Sort code from 1 to 8, shared by generateStockSorting and generateStockSortingTitle; it is
     * restored from preferences in initData and replaced by the sorting picker's result.
     */
    var sortingType = 1
    /**
     * onActivityResult clears the other two when one of these three is set, so at most one filter
     * is non-empty at a time.
     */
    private var selectedGroup:String = ""
    private var selectedCategory:String = ""
    private var selectedBrand:String = ""

    private var imgPathURL:String = ""
    var searchView: SearchView? = null
    /**
     * Replaced as a whole by each load rather than updated in place, so the adapter is handed the
     * new list again after each reload.
     */
    var stockList = arrayListOf<Stock>()
    var userHasSettingList = arrayListOf<UserHasSetting>()
    private var compInfoList = arrayListOf<CompanyInfo>()
    private var compInfo: CompanyInfo = CompanyInfo()
    private var isBoldItemCode = false
    private val uiJob = Job()
    /**
     * Runs on the main thread and is tied to uiJob, so cancelling uiJob stops every load and
     * pending search started here.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + uiJob)
    /**
     * Holds only the most recent dialog, the one onDestroy dismisses.
     */
    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)

        // Shown until the first load finishes and updateToolBarTitle adds the item count.
        title = "Stock List"

        // Order matters: initData needs dbManager and myPref from initObject and filterTxtView
        // from initView.
        initObject()
        initView()
        initData()
        setupTab()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each picker reports back with RESULT_OK; any other result code leaves the list and
        // filter unchanged.
        if(requestCode == END_GROUP_REQUEST) { //Group
            if(resultCode == Activity.RESULT_OK) {
                selectedGroup = data!!.getStringExtra("group") ?: ""
                val title = generateStockSortingTitle(sortingType)
                // Picking a group clears category and brand, so a later sort change reapplies only
                // the group.
                selectedCategory = ""
                selectedBrand = ""

                if (selectedGroup.isNotEmpty()) {
                    filterTxtView!!.text = "$title, Filter Group > $selectedGroup"
                    reloadStockList(2, selectedGroup, sortingType)
                } else {
                    filterTxtView!!.text = "$title, No Filter"
                    reloadStockList(1, selectedGroup, sortingType)
                }
            }
        } else if(requestCode == END_CATEGORY_REQUEST) { //Category
            if(resultCode == Activity.RESULT_OK) {
                selectedCategory = data!!.getStringExtra("category") ?: ""
                val title = generateStockSortingTitle(sortingType)
                // Same pattern as the group branch: the category replaces any group or brand
                // filter.
                selectedGroup = ""
                selectedBrand = ""

                if (selectedCategory.isNotEmpty()) {
                    filterTxtView!!.text = "$title, Filter Category > $selectedCategory"
                    reloadStockList(3, selectedCategory, sortingType)
                } else {
                    filterTxtView!!.text = "$title, No Filter"
                    reloadStockList(1, selectedCategory, sortingType)
                }
            }
        } else if(requestCode == END_SORTING_REQUEST) { //Stock Sorting
            if(resultCode == Activity.RESULT_OK) {
                // Falls back to 1, code A-Z, if the picker sent no sortByID.
                sortingType = data!!.getIntExtra("sortByID", 1)
                // Saved under sortingType so initData restores the same order on the next launch;
                // commit writes synchronously before the list is reloaded.
                val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putInt("sortingType", sortingType)
                editor.commit()

                val title = generateStockSortingTitle(sortingType)

                // A sort change keeps the current group, category or brand filter and checks group first.
                // The filter text is rebuilt with the new sort title.
                if (selectedGroup.isNotEmpty()) {
                    filterTxtView!!.text = "$title, Filter Group > $selectedGroup"
                    reloadStockList(2, selectedGroup, sortingType)
                } else if (selectedCategory.isNotEmpty()) {
                    filterTxtView!!.text = "$title, Filter Category > $selectedCategory"
                    reloadStockList(3, selectedCategory, sortingType)
                } else if (selectedBrand.isNotEmpty()) {
                    filterTxtView!!.text = "$title, Filter Brand > $selectedBrand"
                    reloadStockList(4, selectedBrand, sortingType)
                } else {
                    filterTxtView!!.text = "$title, No Filter "
                    reloadStockList(1, "", sortingType)
                }
            }
        } else if(requestCode == END_BRAND_REQUEST) { //Brand
            if(resultCode == Activity.RESULT_OK) {
                selectedBrand = data!!.getStringExtra("brand") ?: ""
                val title = generateStockSortingTitle(sortingType)
                // Same pattern again: the brand replaces any group or category filter.
                selectedGroup = ""
                selectedCategory = ""

                if (selectedBrand.isNotEmpty()) {
                    filterTxtView!!.text = "$title, Filter Brand > $selectedBrand"
                    reloadStockList(4, selectedBrand, sortingType)
                } else {
                    filterTxtView!!.text = "$title, No Filter"
                    reloadStockList(1, selectedBrand, sortingType)
                }
            }
        }
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initData() {
        // Empty when no image URL has been stored; the value goes to the adapter and to the detail
        // screen unchanged.
        imgPathURL = myPref.getString("imageURL", "")!!
        sortingType = myPref.getInt("sortingType", 1)
        isBoldItemCode = myPref.getBoolean("boldItemCodeSetting", false)
        compInfoList = dbManager.getCompanyInfo()

        // Keeps the last row returned; with no rows compInfo stays the default CompanyInfo().
        for(com in compInfoList) {
            compInfo = com
        }

        // The load runs asynchronously, so the label below is set before any stock is shown, and
        // every launch starts with no filter.
        getDataFromDB()
        val title = generateStockSortingTitle(sortingType)
        filterTxtView!!.text = "$title, No Filter"
    }

    private fun initView() {
        tabLayout = findViewById(R.id.stkListTabLayout)
        stkListRecView = findViewById(R.id.stkListRecView)
        filterTxtView = findViewById(R.id.filterTxtView)
    }

    /**
     * Called once, after the first load; the adapter receives the data and display settings it
     * uses here.
     */
    fun initRecycleView() {
        // One span gives a list; onOptionsItemSelected switches it between 1 and 2 to make a grid.
        stkListLayout = GridLayoutManager(this, 1)
        stkListRecView!!.layoutManager = stkListLayout
        stkListRecView!!.addItemDecoration(GridItemDecoration(10, 2))
        stkListAdapter = StockListAdapter(stkListLayout)
        stkListRecView!!.adapter = stkListAdapter
        stkListAdapter!!.setStockList(stockList)
        stkListAdapter!!.isBoldItemCode = isBoldItemCode
        stkListAdapter!!.imgPathURL = imgPathURL
        stkListAdapter!!.transManager = transManager
        stkListAdapter!!.compInfo = compInfo
        stkListAdapter!!.userHasSettingList = userHasSettingList
    }

    fun updateToolBarTitle() {
        // Counts the whole loaded list, not the search-filtered rows; for 25 items it reads "Stock
        // List (25)".
        title = "Stock List (" + stockList.size.toString() + ")"
    }

    private fun getDataFromDB() = uiScope.launch {
        val pg = ProgressDialog(this@StockListActivity)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage("Loading....")
        pg.show()
        loadingDialog = pg
        // Suspends on the main thread for 100 ms, which lets the dialog draw before the database
        // work starts.
        delay(100)

        // Both queries run off the main thread; the results are assigned before the code below
        // runs back on Main.
        withContext(Dispatchers.IO) {
            // An empty filter loads all stock, ordered by the saved sort.
            stockList = dbManager.getAllStock("", generateStockSorting(sortingType))
            userHasSettingList = dbManager.getUserHasSetting()
        }

        initRecycleView()
        updateToolBarTitle()
        pg.dismiss()
    }

    /**
     * type 1 applies no filter, 2 filters by stock_group, 3 by stock_category and 4 by brand; for
     * example type 3 with "Drinks" adds " AND stock_category = 'Drinks'" in front of the ORDER BY
     * clause.
     */
    private fun reloadStockList(type:Int, filter:String, sorting:Int) {
        // Double single quotes so the value stays inside the SQL string literal
        val safeFilter = filter.replace("'", "''")
        var filterSql = ""
        if(type == 2) {
            filterSql = " AND stock_group = '" + safeFilter + "'"
        } else if(type == 3) {
            filterSql = " AND stock_category = '" + safeFilter + "'"
        } else if(type == 4) {
            filterSql = " AND stock_brand = '" + safeFilter + "'"
        }

        val sortingSql = generateStockSorting(sorting)

        // Built and shown on the calling thread before the coroutine starts, so the user can't
        // pick again while the query runs.
        val pg = ProgressDialog(this)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage("Loading....")
        pg.show()
        loadingDialog = pg

        uiScope.launch {
            withContext(Dispatchers.IO) {
                stockList = dbManager.getAllStock(filterSql, sortingSql)
            }

            stkListAdapter!!.setStockList(stockList)
            stkListAdapter!!.notifyDataSetChanged()

            // Submitting the current query again calls onQueryTextSubmit, which reapplies the
            // search text to the reloaded list.
            searchView?.let {
                if(it.query.isNotEmpty()) {
                    it.setQuery(it.query,true)
                }
            }
            updateToolBarTitle()
            pg.dismiss()
        }
    }

    /**
     * The search job still waiting, kept so the next keystroke can cancel it.
     */
    var queryTextChangedJob: Job? = null
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stocklist_menu, menu)
        // The search field is the action view of the menu's action_search item.
        searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_search)) as SearchView
        searchView!!.setQueryHint("Search")
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Debounce: typing "a" then "ab" within 300 ms cancels the job for "a", so only
                // "ab" is filtered.
                queryTextChangedJob?.cancel()
                queryTextChangedJob = uiScope.launch {
                    delay(300)
                    stkListAdapter!!.getFilter().filter(newText)
                    Log.d("devuser", newText)
                }
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // A submit filters at once, with no delay, and is also how reloadStockList
                // reapplies the query.
                stkListAdapter!!.getFilter().filter(query)
                return false
            }

        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if(id == R.id.action_change_layout) {
            // Switches between one column and two and shows the icon for the other mode; if the
            // layout is not built yet, only the icon changes.
            if(stkListLayout != null && stkListLayout!!.spanCount == 1) {
                stkListLayout!!.spanCount = 2
                item.setIcon(R.drawable.ic_list_white_24dp)
            } else {
                stkListLayout?.spanCount = 1
                item.setIcon(R.drawable.ic_grid_white_24dp)
            }

            if(stkListAdapter != null)
                // Asks the adapter to rebind every current item after the span change.
                stkListAdapter!!.notifyItemRangeChanged(0, stkListAdapter!!.itemCount)
        }
        // The super call also covers items this method does not handle.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the detail screen for one stock, passing the image base URL and company info with it;
     * SINGLE_TOP reuses the screen if it is already on top.
     */
    fun viewDetail(stk: Stock) {
        val intent = Intent(this, StockDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("stock",stk)
        intent.putExtra("imgPathURL", imgPathURL)
        intent.putExtra("compInfo", compInfo)
        startActivity(intent)

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    private fun setupTab() {
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Sorting").setIcon(R.drawable.ic_sort_by_alpha_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Group").setIcon(R.drawable.ic_group_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Category").setIcon(R.drawable.ic_category_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Brand").setIcon(R.drawable.ic_brand_24dp))
        // Position 4 has no branch in either listener, so this tab opens nothing.
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Package").setIcon(R.drawable.ic_package_24dp))

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselection opens the same pickers as selection, so tapping the tab that is already
            // selected still works; the first tab is selected as soon as it is added.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                val pos = tab!!.position
                when(pos) {
                    0->{
                        val intent = Intent(this@StockListActivity, SortingActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // The picker gets the current sort code so it can show it as chosen.
                        intent.putExtra("sortByID", sortingType)
                        startActivityForResult(intent, END_SORTING_REQUEST)
                    }
                    1->{
                        val intent = Intent(this@StockListActivity, GroupActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intent, END_GROUP_REQUEST)
                    }
                    2->{
                        val intent = Intent(this@StockListActivity, CategoryActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intent, END_CATEGORY_REQUEST)
                    }
                    3->{
                        val intent = Intent(this@StockListActivity, BrandActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intent, END_BRAND_REQUEST)
                    }
                }
            }

            // Each picker is started for result, and its request code picks the branch in
            // onActivityResult.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val pos = tab!!.position
                when(pos) {
                    0->{
                        val intent = Intent(this@StockListActivity, SortingActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("sortByID", sortingType)
                        startActivityForResult(intent, END_SORTING_REQUEST)
                    }
                    1->{
                        val intent = Intent(this@StockListActivity, GroupActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intent, END_GROUP_REQUEST)
                    }
                    2->{
                        val intent = Intent(this@StockListActivity, CategoryActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intent, END_CATEGORY_REQUEST)
                    }
                    3->{
                        val intent = Intent(this@StockListActivity, BrandActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(intent, END_BRAND_REQUEST)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
    }

    override fun onBackPressed() {
        // The slide_enter and slide_exit animations replace the default exit transition.
        this.finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up button takes the same exit path as the back button.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Stops any load or search still pending, and dismisses the last dialog so it does not
        // outlive the window.
        uiJob.cancel()
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Returns only an ORDER BY clause, which getAllStock receives; for example 7 gives newest
     * created_at first, and any code outside 1 to 8 falls back to code ascending.
     */
    fun generateStockSorting(type:Int) : String {
        var sql = "ORDER BY stk.stock_code ASC"

        when(type) {
            1 -> { sql = "ORDER BY stk.stock_code ASC" }
            2 -> { sql = "ORDER BY stk.stock_code DESC" }
            3 -> { sql = "ORDER BY stk.description ASC" }
            4 -> { sql = "ORDER BY stk.description DESC" }
            5 -> { sql = "ORDER BY stk.description2 ASC" }
            6 -> { sql = "ORDER BY stk.description2 DESC" }
            7 -> { sql = "ORDER BY stk.created_at DESC" }
            8 -> { sql = "ORDER BY stk.created_at ASC" }
        }

        return sql
    }

    /**
     * Uses the same codes as generateStockSorting, so the label matches the order; any code
     * outside 1 to 8 also reads "Sort By Code A-Z".
     */
    private fun generateStockSortingTitle(type:Int) : String {
        var desc = "Sort By Code A-Z"

        when(type) {
            1 -> { desc = "Sort By Code A-Z" }
            2 -> { desc = "Sort By Code Z-A" }
            3 -> { desc = "Sort By Desc 1 A-Z" }
            4 -> { desc = "Sort By Desc 1 Z-A" }
            5 -> { desc = "Sort By Desc 2 A-Z" }
            6 -> { desc = "Sort By Desc 2 Z-A" }
            7 -> { desc = "Sort By Latest Stock" }
            8 -> { desc = "Sort By Oldest Stock" }
        }

        return desc
    }
}

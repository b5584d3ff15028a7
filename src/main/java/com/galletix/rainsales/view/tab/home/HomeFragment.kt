/*
 * Builds the home screen: it opens the database, API and settings helpers, reads the session from
 * the "MyPref" preferences, fills the section, dashboard and promotion lists, and hands them to
 * adapters nested inside one vertical RecyclerView. When the preferences mark the launch as coming
 * from login, it resets four display settings and, if online, starts a full cloud sync. The
 * options menu offers the same full sync, plus stock-only and sales-history syncs, each launched
 * on the main dispatcher. Sync results arrive as a status string in apiManager.syncResult, which
 * is shown as a message before the activity restarts or returns to login.
 */
package com.galletix.rainsales.view.tab.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.SectionDataModel
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.TransType
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.adapter.HomeDashDataAdapter
import com.galletix.rainsales.view.adapter.HomeModuleDataAdapter
import com.galletix.rainsales.view.adapter.HomeRecViewDataAdapter
import com.galletix.rainsales.view.adapter.HomeRecentUseDataAdapter

import java.security.NoSuchAlgorithmException

import javax.net.ssl.SSLContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    /**
     * Filled in initObject; every later step reads it, so nothing may touch it before
     * onActivityCreated has run.
     */
    private lateinit var dbManager: DatabaseManager
    private lateinit var homeDataAdapter: HomeRecViewDataAdapter
    private lateinit var recentUseAdapter: HomeRecentUseDataAdapter
    private lateinit var dashDataAdapter: HomeDashDataAdapter
    private lateinit var moduleAdapter: HomeModuleDataAdapter
    /**
     * Internal rather than private, so other code in the same module can reach the API and
     * settings helpers through the fragment.
     */
    internal lateinit var apiManager: APIManager
    internal lateinit var settingManager: SettingManager
    /**
     * Created when the fragment itself is constructed and passed this fragment; each syncStep
     * method below works on this one shared instance.
     */
    private val syncAll = SyncAllDataFromCloud(this)

    /**
     * Empty until initData reads the stored token, which is also pushed into apiManager before any
     * sync can run.
     */
    private var accessToken: String = ""
    private var username: String = ""
    /**
     * Defaults to phone until checkIsPhoneOrTablet runs in initData.
     */
    private var isPhone: Boolean = true

    /**
     * Kept from onCreateView so initView can find the RecyclerView after the activity is created.
     */
    private var rootView: View? = null

    private var sectionDataList: ArrayList<SectionDataModel> = ArrayList()
    /**
     * Cleared and refilled in place by getDashboardList, so this same list object is the one
     * handed to the adapters in setupAdapter.
     */
    private var dashBoardList: ArrayList<String> = ArrayList()
    private var transTypeList: ArrayList<TransType> = ArrayList()
    private var promotionList: ArrayList<Stock> = ArrayList()

    companion object {
        // Takes no arguments; the session values come from shared preferences, not from a fragment
        // bundle.
        @JvmStatic
        fun newInstance() = HomeFragment()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the values written by onSaveInstanceState, but onActivityCreated then reloads
        // username, token and isPhone from preferences through initData.
        if (savedInstanceState != null) {
            accessToken = savedInstanceState.getString("accessToken")!!
            username = savedInstanceState.getString("username")!!
            isPhone = savedInstanceState.getBoolean("isPhone")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The order matters: initData uses the helpers from initObject, setupAdapter needs the
        // lists and flags from initData, and initView attaches the finished homeDataAdapter.
        initObject()
        initData()
        setupAdapter()
        initView()

        val activityData = activity?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val isFromLogin = activityData?.getBoolean("fromLogin", false)
        // The login flag is read but not cleared here, so it stays set for every later creation of
        // this fragment until other code resets it.
        if (isFromLogin!!){
            initDefaultValue()
            if (isOnline()){
                // The sync runs on the main dispatcher, so it can show dialogs straight away.
                GlobalScope.launch(Dispatchers.Main) { syncAllDataFromCloudBody() }
            } else {
                Toast.makeText(activity!!, "No internet connection", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("accessToken", accessToken)
        outState.putString("username", username)
        outState.putBoolean("isPhone", isPhone)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called, and the sync menu would not appear.
        setHasOptionsMenu(true)
        val view =  inflater.inflate(R.layout.fragment_home, container, false)
        rootView = view
        return view
    }

    private fun initObject(){
        dbManager = DatabaseManager.getInstance(activity!!)
        apiManager = APIManager(activity!!)
        settingManager = SettingManager.getInstance(activity!!)
        // Runs before any network request, so the TLS setup is done before a sync can start.
        initializeSSLContext(activity!!)
    }

    private fun initData(){
        val activityData = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Falls back to "-" as the username and to an empty token when the keys are missing.
        username = activityData.getString("username", "-")!!
        accessToken = activityData.getString("accessToken", "")!!
        apiManager.setAccessToken(accessToken)

        // The company id set here scopes every dashboard count and every sync call that passes
        // dbManager.compID; a missing key gives 0.
        dbManager.compID = activityData.getInt("companyID", 0)
        isPhone = checkIsPhoneOrTablet()

        // Loaded before the adapters are built, because setupAdapter hands this exact list to both
        // the home and recent-use adapters.
        transTypeList = dbManager.getAllTransType()
        getSectionList()
        getDashboardList()
        getStockList()
    }

    private fun initView(){
        (rootView!!.findViewById<View>(R.id.mainHomeRecView) as RecyclerView).apply {
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = homeDataAdapter
        }
    }

    private fun initializeSSLContext(mContext: Context) {
        // Only asks for a TLSv1.2 context and drops the result; a NoSuchAlgorithmException is
        // caught and ignored.
        try {
            SSLContext.getInstance("TLSv1.2")
        } catch (e: NoSuchAlgorithmException) {
        }

        try {
            // Asks Google Play services to update the security provider if needed; both Play
            // services exceptions are caught and ignored, so setup carries on without them.
            ProviderInstaller.installIfNeeded(mContext)
        } catch (e: GooglePlayServicesRepairableException) {
        } catch (e: GooglePlayServicesNotAvailableException) {
        }
    }

    /**
     * Called only on the login path, and each call overwrites any earlier values of these four
     * display flags; apply writes them in the background.
     */
    private fun initDefaultValue(){
        val activityData = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = activityData.edit()

        editor.putBoolean("boldItemCodeSetting", false)
        editor.putBoolean("showItemCostSetting", false)
        editor.putBoolean("showItemRmk1Setting", true)
        editor.putBoolean("showItemRmk2Setting", true)
        editor.apply()
    }

    private fun setupAdapter(){
        // The home adapter gets the fragment's own list objects and the current username and
        // isPhone, so initData must already have run.
        homeDataAdapter = HomeRecViewDataAdapter(activity!!, sectionDataList)
        homeDataAdapter.apply {
            this.username = this@HomeFragment.username
            this.isPhone = this@HomeFragment.isPhone
            this.transTypeList = this@HomeFragment.transTypeList
            this.dashBoardList = this@HomeFragment.dashBoardList
        }

        recentUseAdapter = HomeRecentUseDataAdapter(activity!!)
        recentUseAdapter.transTypeList = this.transTypeList
        // The recent-use, dashboard and module adapters are made here and attached to the home
        // adapter, which reaches them through these properties.
        homeDataAdapter.recentUseAdapter = this.recentUseAdapter

        dashDataAdapter = HomeDashDataAdapter(activity!!, username)
        dashDataAdapter.dashBoardList = this.dashBoardList
        homeDataAdapter.dashDataAdapter = this.dashDataAdapter

        moduleAdapter = HomeModuleDataAdapter(activity!!, this.promotionList)
        homeDataAdapter.moduleDataAdapter = this.moduleAdapter
    }

    private fun getDashboardList(){
        dashBoardList.clear()

        // Each index fills one fixed slot: 0 company name, 1 last sync date, 2 temp_trans row
        // count, 3 sales total, 4 customer count, 5 stock count; the adapters depend on this
        // order.
        for (i in 0..5){
            when (i) {
                0 -> {
                    // Name of the currently selected company, or empty if not found
                    var companyName = ""
                    for (company in dbManager.getAllCompany()) {
                        if (company.id == dbManager.compID) {
                            companyName = company.company_name
                            break
                        }
                    }
                    dashBoardList.add(companyName)
                }

                1 -> {
                    val activityData = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    // Shows "-" until a last sync date has been stored.
                    val lastSyncDate = activityData.getString("lastSyncDate", "-")
                    dashBoardList.add(lastSyncDate)
                }

                2 -> {
                    val condition = "WHERE company_id = ${dbManager.compID}"
                    val totalCount = dbManager.getTableCount("temp_trans", condition)
                    dashBoardList.add(totalCount)
                }

                3 -> {
                    // Only rows that are not cancelled count toward the sales total.
                    val condition = "WHERE company_id = ${dbManager.compID} AND is_cancelled = 0"
                    val totalPrice = dbManager.getDoubleFromTable("SUM(total_amt) as totalAmt", "temp_trans", condition)
                    // The real total shows only when the price_hide setting check passes; e.g. a
                    // sum of 1234.5 becomes "RM 1234.50", otherwise the slot always shows "RM
                    // 0.00".
                    if (settingManager.checkCustSetting(Settings.price_hide.sID, "0")){
                        dashBoardList.add(String.format("RM %.2f", totalPrice))
                    } else {
                        dashBoardList.add("RM 0.00")
                    }
                }

                4 -> {
                    val condition = "WHERE company_id = ${dbManager.compID}"
                    val totalCount = dbManager.getTableCount("customer", condition)
                    dashBoardList.add(totalCount)
                }

                5 -> {
                    val condition = "WHERE company_id = ${dbManager.compID}"
                    val totalCount = dbManager.getTableCount("stock", condition)
                    dashBoardList.add(totalCount)
                }
            }
        }
    }

    private fun getSectionList(){
        // Clears the list, then appends five placeholder sections titled "Section 1" to "Section 5".
        sectionDataList.clear()
        for (i in 1..5){
            val sectionModel = SectionDataModel().apply {
                headerTitle = "Section $i"
            }
            sectionDataList.add(sectionModel)
        }
    }

    private fun getStockList(){
        // Fills ten identical placeholder stocks for the promotion module.
        promotionList.clear()
        for (i in 0 until 10){
            val sectionStock = Stock().apply {
                stock_code = "A001"
                description = "A Test Item Desc"
            }
            promotionList.add(sectionStock)
        }
    }

    private fun checkIsPhoneOrTablet(): Boolean {
        val dm = DisplayMetrics()
        val windowManager = activity!!.windowManager
        windowManager.defaultDisplay.getMetrics(dm)

        // Width and height in inches come from pixels divided by the physical dots per inch on
        // each axis.
        val x = dm.widthPixels / dm.xdpi
        val y = dm.heightPixels / dm.ydpi

        // Screen diagonal in inches below 6.9 counts as a phone
        return Math.sqrt((x * x + y * y).toDouble()) < 6.9
    }

    fun updateRecentUseAdapter(){
        // Rereads every trans type from the database each time and passes them to the home
        // adapter, which forwards them to its recent-use part.
        val allTransType = dbManager.getAllTransType()
        homeDataAdapter.updateRecentUseAdapter(allTransType)
    }

    fun updateDashAdapter() {
        // Rebuilds all six dashboard slots in the shared list before passing that list on, so the
        // counts match the database at call time.
        getDashboardList()
        homeDataAdapter.updateDashAdapter(dashBoardList)
    }

    private fun isOnline(): Boolean {
        val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network, and that case counts as offline.
        val activeNetworkInfo = cm.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    private fun syncAllDataFromCloud() {
        GlobalScope.launch(Dispatchers.Main) {

            // Cannot be cancelled, so the user waits until every request below has finished.
            val pdialog = ProgressDialog(activity!!)
            pdialog.setTitle("All Data Synchronization")
            pdialog.setMessage("Please Wait...")
            pdialog.setCancelable(false)
            pdialog.show()

            // Each request runs off the main thread and is awaited before the next starts: stock,
            // company, settings, GST, then customers.
            async(Dispatchers.Default) {
                val stockDeferred = apiManager.getStockDataFromServerAsync(accessToken)
                stockDeferred.await()

                val companyDeferred = apiManager.getCompanyDataFromServerAsync(accessToken)
                companyDeferred.await()

                val settingDeferred = apiManager.getSettingDataFromServerAsync(accessToken, dbManager.compID)
                settingDeferred.await()

                val gstDeferred = apiManager.getGSTDataFromServerAsync()
                gstDeferred.await()

                val customerDeferred = apiManager.getCustomerDataFromServerAsync(accessToken, dbManager.compID)
                customerDeferred.await()

                // Trans headers are fetched only when the earlier steps left the status at "200";
                // e.g. after a "401" the sales history is skipped.
                if (apiManager.syncResult == "200"){
                    val headerDeferred = apiManager.getTransHeaderDataFromServerAsync(accessToken, dbManager.compID, 0, "")
                    headerDeferred.await()
                }
            }.await()

            // Runs back on the main dispatcher after all requests finish, and stamps the sync date
            // even when the status is not "200".
            dbManager.insertLastSyncDate()
            pdialog.dismiss()

            val result = apiManager.syncResult
            // Known codes map to fixed text; any other status, such as "404", is shown as the raw
            // string.
            val msg = when(result){
                "200" -> "Please reload application to view new change."
                "420" -> "Connection error, please try again."
                "401" -> "Your account session has expired, please log in again."
                "500" -> "Internal server error, please try again."
                else -> result
            }

            AlertDialog.Builder(activity!!)
                    .setTitle("Information")
                    .setMessage(msg)
                    .setPositiveButton("OK", {dialog, which ->
                        if (result == "401"){
                            val intent = Intent(activity!!, LoginActivity::class.java)
                            val editor = activity?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)?.edit()
                            editor?.putInt("isLogin", 0)
                            editor?.apply()

                            startActivity(intent)
                            activity?.finish()
                        } else {
                            val intent = activity?.intent
                            activity?.finish()
                            startActivity(intent)
                        }
                    })
                    .create().show()
        }
    }

    private fun syncStock() {
        GlobalScope.launch(Dispatchers.Main) {

            val pdialog = ProgressDialog(activity!!)
            pdialog.setTitle("Stock Data Synchronization")
            pdialog.setMessage("Please Wait...")
            pdialog.setCancelable(false)
            pdialog.show()

            // Runs only the stock request; the dialog and the handling of the result are the same
            // as in the full sync.
            async(Dispatchers.Default) {
                val stockDeferred = apiManager.getStockDataFromServerAsync(accessToken)
                stockDeferred.await()
            }.await()

            pdialog.dismiss()

            val result = apiManager.syncResult
            val msg = when(result){
                "200" -> "Please reload application to view new change."
                "420" -> "Connection error, please try again."
                "401" -> "Your account session has expired, please log in again."
                "500" -> "Internal server error, please try again."
                else -> result
            }

            AlertDialog.Builder(activity!!)
                    .setTitle("Information")
                    .setMessage(msg)
                    .setPositiveButton("OK", {dialog, which ->
                        if (result == "401"){
                            val intent = Intent(activity!!, LoginActivity::class.java)
                            val editor = activity?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)?.edit()
                            editor?.putInt("isLogin", 0)
                            editor?.apply()

                            startActivity(intent)
                            activity?.finish()
                        } else {
                            val intent = activity?.intent
                            activity?.finish()
                            startActivity(intent)
                        }
                    })
                    .create().show()
        }
    }

    private fun syncSalesHistoryFromServer() {
        GlobalScope.launch (Dispatchers.Main) {

            val pdialog = ProgressDialog(activity!!)
            pdialog.setTitle("Sales History Data Synchronization")
            pdialog.setMessage("Please Wait...")
            pdialog.setCancelable(false)
            pdialog.show()

            // Fetches trans headers from offset 0 with an empty filter string for the current
            // company.
            async(Dispatchers.Default) {
                val headerDeferred = apiManager.getTransHeaderDataFromServerAsync(accessToken, dbManager.compID, 0, "")
                headerDeferred.await()
            }.await()

            pdialog.dismiss()

            val result = apiManager.syncResult
            val msg = when(result){
                "200" -> "Please reload application to view new change."
                "420" -> "Connection error, please try again."
                "401" -> "Your account session has expired, please log in again."
                "500" -> "Internal server error, please try again."
                else -> result
            }

            AlertDialog.Builder(activity!!)
                    .setTitle("Information")
                    .setMessage(msg)
                    .setPositiveButton("OK", {dialog, which ->
                        if (result == "401"){
                            val intent = Intent(activity!!, LoginActivity::class.java)
                            val editor = activity?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)?.edit()
                            editor?.putInt("isLogin", 0)
                            editor?.apply()

                            startActivity(intent)
                            activity?.finish()
                        } else {
                            val intent = activity?.intent
                            activity?.finish()
                            startActivity(intent)
                        }
                    })
                    .create().show()
        }
    }

    /**
     * Each step runs its block inside coroutineScope, so it returns only after every child
     * coroutine that block starts has finished; all steps share syncAll.
     */
    internal suspend fun syncStep1() = coroutineScope(IsActiveSync(syncAll))
    internal suspend fun syncStep2() = coroutineScope(CompanyInfoSync(syncAll))
    internal suspend fun syncStep3() = coroutineScope(CustSync(syncAll))
    internal suspend fun syncStep4() = coroutineScope(StkOnlySync(syncAll))
    internal suspend fun syncStep5() = coroutineScope(StkUomOnlySync(syncAll))
    internal suspend fun syncStep6() = coroutineScope(StkMiscOnlySync(syncAll))
    internal suspend fun syncStep7() = coroutineScope(StkImgSync(syncAll))
    internal suspend fun syncStep8() = coroutineScope(StkPriceTagSync(syncAll))
    internal suspend fun syncStep10() = coroutineScope(SalesHistSync(syncAll))
    internal suspend fun syncStep11() = coroutineScope(SalesHistDtlSync(syncAll))

    /**
     * Each of these calls the matching stock routine directly, with no extra scope around it.
     */
    internal suspend fun syncStockStep1() = syncStockActive()
    internal suspend fun syncStockStep2() = syncStockOnly()
    internal suspend fun syncStockStep3() = syncStockUomOnly()
    internal suspend fun syncStockStep4() = syncStockMiscOnly()
    internal suspend fun syncStockStep5() = syncStockImg()
    internal suspend fun syncStockStep6() = syncStockPriceTag()
    /**
     * Builds a new listener bound to this fragment on each call.
     */
    internal fun syncStockCloseListener() = SyncStockCancelListener(this)

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.homefragment_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.action_sync_data -> {
                // When offline the item is still consumed (true), so no other handler sees it.
                if (!isOnline()){
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                }

                // Clears any earlier status so the next sync's result is not mixed with an old
                // one.
                apiManager.setSyncResult("")
                val items = arrayOf("Sync All Data", "Sync Stock Data", "Sync Sales History", "Cancel")
                val builder = AlertDialog.Builder(activity)
                builder.apply {
                    setTitle("Cloud Data Synchronization")
                    setItems(items, { dialog, item ->
                        when(item){
                            0 -> { GlobalScope.launch(Dispatchers.Main) { syncAllDataFromCloudBody() } }  //Sync All Data
                            1 -> { GlobalScope.launch(Dispatchers.Main) { runSyncStock() } } //Sync Stock Data
                            2 -> { GlobalScope.launch(Dispatchers.Main) { syncSalesHistory() } } //Sync Sales History
                            3 -> { dialog.cancel() } //Cancel
                        }
                    })
                }
                builder.create().show()
                // Returns true once the dialog is shown; the chosen sync then runs on its own.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

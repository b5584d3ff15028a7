/*
 * Shows the settings tab as one RecyclerView list built from fixed title arrays, and acts on a row
 * tap by matching the row's title. onCreateView runs initObject, initView and initData in that
 * order: it creates the API client, database manager and Picasso loader, then the adapter, then
 * loads the stored session, builds the list and counts history. The catalog download shares
 * downloadedCount, totalImgCount and isDownloadingImg between the Picasso callbacks and the
 * adapter, which shows a percentage and blocks a second start. Reset Data chains two coroutines
 * (transaction history, then DO history, then a recount), and logout from the options menu wipes
 * local data only after the server confirms.
 */
package com.galletix.rainsales.view.tab.setting

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.ListOfSection
import com.galletix.rainsales.model.SectionChild
import com.galletix.rainsales.model.SectionHeader
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.tab.setting.configuration.ConfigurationActivity
import com.galletix.rainsales.view.tab.setting.printersetting.PrinterSettingActivity
import com.galletix.rainsales.view.tab.setting.transhistory.TransHistoryActivity
import com.galletix.rainsales.view.tab.setting.transnumber.TransNumberActivity
import com.galletix.rainsales.view.tab.setting.version.VersionActivity
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The inner SettingAdapter reads this fragment's fields directly, so any change to the list,
 * counters or username needs notifyDataSetChanged before it shows.
 */
class SettingFragment : TabFragment() {

    /**
     * Built once in initObject and released in onDestroy; both places check isInitialized because
     * it is lateinit.
     */
    internal lateinit var imgDownloader: Picasso
    internal lateinit var apiManager: APIManager
    private lateinit var myPref: SharedPreferences

    /**
     * The Picasso callbacks update these three. downloadedCount counts finished loads, failed ones
     * included, and totalImgCount is the database's count. isDownloadingImg stays true until the
     * two meet, and while it is true the row's click only shows a "still downloading" dialog.
     */
    var downloadedCount = 0
    var totalImgCount = 0
    var isDownloadingImg = false

    /**
     * The section titles also act as keys: generateSectionList matches them in its when and
     * onBindViewHolder hides the "User" header, so renaming one here needs the same change in both
     * places.
     */
    private val settingSectionList = arrayOf("User", "Transaction", "General", "Catalog")
    private val settingUserList = arrayOf("Username")
    private val settingTransList = arrayOf("Transaction History")
    /**
     * The adapter matches row titles literally, both for the detail text and for the click branch,
     * so a title here must be spelled exactly as in onBindViewHolder.
     */
    private val settingGenList = arrayOf("Version", "Configuration", "Transaction Number", "Printer Setting", "About Us", "Contact Us", "Help Center", "Reset Data")
    private val settingCatList = arrayOf("Download Catalog")

    /**
     * A flat list of SectionHeader and SectionChild items in display order; adapter positions
     * index straight into it.
     */
    private var listSectionArrayList = ArrayList<ListOfSection>()

    internal lateinit var settingAdapter: SettingAdapter

    private var username = ""
    private var accessToken = ""
    internal lateinit var dbManager: DatabaseManager

    /**
     * Kept as text so the adapter can bind it as it is; it stays empty until reloadHistoryCount
     * first runs.
     */
    private var transHistoryCount = ""
    // Picasso keeps its targets only weakly
    private val imgTargets = ArrayList<Target>()

    /**
     * The order matters: initData uses apiManager, dbManager and settingAdapter, which are
     * lateinit, so initObject and initView must run first or the first access throws.
     * setHasOptionsMenu makes the host call onCreateOptionsMenu for the logout item.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)

        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        initObject()

        initView(view)
        initData()


        return view
    }

    /**
     * Creates the collaborators every later method relies on; it needs the fragment attached
     * because it unwraps context and activity with !!.
     */
    private fun initObject(){
        apiManager = APIManager(context!!)
        dbManager = DatabaseManager.getInstance(context!!)
        myPref = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

        // The guard means a second run of onCreateView reuses the existing loader instead of
        // building a new one.
        if (!::imgDownloader.isInitialized) {
            // 500000000 is the disk cache size, in bytes, given to the OkHttp downloader.
            imgDownloader = Picasso.Builder(activity!!)
                .downloader(OkHttp3Downloader(activity!!, 500000000))
                .build()
        }
    }

    private fun initView(view: View){
        settingAdapter = SettingAdapter()

        val mRecyclerView = view.findViewById<View>(R.id.settingRecView) as RecyclerView
        val mLayoutManager = LinearLayoutManager(context)
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.adapter = settingAdapter
    }

    /**
     * Reads the stored session from MyPref; a missing key falls back to the getString default, so
     * the !! does not throw there.
     */
    private fun initData(){
        val sharedPref = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)!!
        username = sharedPref.getString("username", "")!!
        accessToken = sharedPref.getString("accessToken", "")!!
        apiManager.setAccessToken(accessToken)

        generateSectionList()
        reloadHistoryCount()
    }

    /**
     * Sums the trans rows and the payment rows for the current company, leaving out payments with
     * trans_type 4. For example, 5 trans rows and 3 such payments give "8". It runs at start and
     * again after the DO history reset.
     */
    fun reloadHistoryCount(){

        val cntMainTrans = dbManager.getTableCount("trans", "WHERE company_id = " + dbManager.getCompID())
        val cntPayment = dbManager.getTableCount("payment", "WHERE company_id = " + dbManager.getCompID() + " AND trans_type <> 4")

        transHistoryCount = (cntMainTrans.toInt() + cntPayment.toInt()).toString()
        // Rebinds the rows so the "Transaction History" detail shows the new count.
        settingAdapter.notifyDataSetChanged()
    }

    /**
     * Each section adds its header and then its child rows: 2 items for User, 2 for Transaction, 9
     * for General and 2 for Catalog, 15 in all. Clearing first keeps a second call from
     * duplicating them.
     */
    private fun generateSectionList(){
        listSectionArrayList.clear()

        settingSectionList.forEachIndexed { _, sectionName ->
            val sectionHeader = SectionHeader()
            sectionHeader.setHeader(sectionName)
            listSectionArrayList.add(sectionHeader)

            // A section name with no branch here would get a header with no rows under it.
            when (sectionName){
                "User" -> {
                    settingUserList.forEachIndexed { _, title ->
                        val child = SectionChild()
                        child.setChild(title, "")
                        // type 1 marks the user row
                        child.type = 1
                        listSectionArrayList.add(child)
                    }
                }

                "Transaction" -> {
                    settingTransList.forEachIndexed { _, tranTitle ->
                        val child = SectionChild()
                        child.setChild(tranTitle, "")
                        listSectionArrayList.add(child)
                    }
                }
                "General" -> {
                    settingGenList.forEachIndexed { _, title ->
                        val child = SectionChild()
                        child.setChild(title, "")
                        listSectionArrayList.add(child)
                    }
                }
                "Catalog" -> {
                    settingCatList.forEachIndexed { _, title ->
                        val child = SectionChild()
                        child.setChild(title, "")
                        listSectionArrayList.add(child)
                    }
                }
            }
        }

        // Posts the refresh to the UI thread, where the adapter must be notified.
        activity!!.runOnUiThread {
            settingAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Checks connectivity and asks for confirmation. On Ok it resets the counters and starts one
     * Picasso load for each image row. Each callback adds one to downloadedCount and recomputes
     * isDownloadingImg: with totalImgCount 4, the flag is still true after the third callback (3 <
     * 4) and false after the fourth.
     */
    internal fun downloadCatalog(){

        if (!isOnline()){
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }

        val alertDialogBuilder = AlertDialog.Builder(activity as Context)
        alertDialogBuilder.setTitle("Download Image")
        alertDialogBuilder.setMessage("Do you want to download image?").setCancelable(false)
            .setPositiveButton("Ok") { dialog, id ->
                dialog.cancel()

                isDownloadingImg = true

                // Get total image count
                totalImgCount = dbManager.getTotalImgCount(accessToken)
                // Reset before the loads start so the percentage begins from zero on a
                // re-download.
                downloadedCount = 0

                createImageBuilder()
                val cursor = dbManager.getImages(accessToken)
                // Moves to the first row before reading; the count check below covers an empty
                // result, and the !! throws if getImages returns null.
                cursor!!.moveToFirst()

                if (cursor.count > 0) {
                    do {
                        // Column 3 of each row is appended to apiManager.MAIN_DIR to form the
                        // image URL.
                        val pathUrl = apiManager.MAIN_DIR + cursor.getString(3)
                        // Each target is also added to imgTargets, so it stays reachable until its
                        // callback runs.
                        imgDownloader.load(pathUrl).into(object : Target {
                            override fun onBitmapLoaded(bitmap: Bitmap, arg1: Picasso.LoadedFrom) {
                                // Success and failure both count toward completion, so a failed
                                // image still moves the percentage forward and lets the download
                                // finish.
                                downloadedCount += 1
                                isDownloadingImg = downloadedCount < totalImgCount
                                activity!!.runOnUiThread {
                                    settingAdapter.notifyDataSetChanged()
                                }
                            }

                            override fun onBitmapFailed(arg0: Exception, arg1: Drawable?) {
                                downloadedCount += 1
                                isDownloadingImg = downloadedCount < totalImgCount

                                activity!!.runOnUiThread {
                                    settingAdapter.notifyDataSetChanged()
                                }
                            }

                            override fun onPrepareLoad(arg0: Drawable?) {
                            }
                        }.also { imgTargets.add(it) })
                    } while (cursor.moveToNext())
                } else {
                    // With no image rows the flag is cleared at once, so the row is not left in
                    // the downloading state.
                    isDownloadingImg = false
                }
                // Closing here is fine because every URL has already been read; the loads go on
                // asynchronously.
                cursor.close()

            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

        val alertDialogAndroid = alertDialogBuilder.create()
        alertDialogAndroid.show()
    }

    private fun createImageBuilder(){

    }

    /**
     * Shuts down the Picasso instance built in initObject; the check covers the case where it was
     * never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::imgDownloader.isInitialized) {
            imgDownloader.shutdown()
        }
    }

    /**
     * This is the first of two chained steps. A 400 shows a toast and stops, and a 401 finishes
     * the activity. Any other code, not only 200, wipes the local transaction history and goes on
     * to resetDOHistoryData.
     */
    internal fun resetHistoryData(){
        GlobalScope.launch(Dispatchers.Main) {
            val reqRes = apiManager.getTransactionHistoryData(accessToken, "")

            if (reqRes.response == 400){
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
            } else if (reqRes.response == 401){
                activity!!.finish()
            } else { // 200
                dbManager.resetHistoryData()
                resetDOHistoryData()
            }
        }
    }

    /**
     * This is the second step, reached only after the transaction reset succeeds. It handles 400
     * and 401 the same way; otherwise it wipes the DO history and recounts, so the row shows the
     * reduced total.
     */
    private fun resetDOHistoryData(){
        GlobalScope.launch(Dispatchers.Main) {
            val reqRes = apiManager.getDOHistoryData(accessToken, "")

            if (reqRes.response == 400){
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
            } else if (reqRes.response == 401){
                activity!!.finish()
            } else { // 200
                dbManager.resetDOHistoryData()
                reloadHistoryCount()
            }
        }
    }

    /**
     * activeNetworkInfo is null when there is no network, and a network that is not connected also
     * counts as offline.
     */
    private fun isOnline(): Boolean {
        val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.settingfragment_menu, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Logout needs a connection and an empty temp_trans table, then a Yes in the dialog. Any other
     * menu item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item!!.itemId) {
            R.id.action_logout -> {
                if (!isOnline()){
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                }

                // Any row in temp_trans blocks logout, in line with the message about pending
                // transactions.
                if (dbManager.getTableCount("temp_trans", "").toInt() > 0){
                    Toast.makeText(context, "Please send out all the pending transactions before logout", Toast.LENGTH_SHORT).show()
                    return true
                }

                val alertDialogBuilder = AlertDialog.Builder(activity as Context)
                alertDialogBuilder.setMessage("Are you sure you want to logout?").setCancelable(false)
                    .setPositiveButton("Yes") { _, _ -> userAccountLogout() }
                    .setNegativeButton("No") { dialog, _ -> dialog.cancel() }

                val alertDialogAndroid = alertDialogBuilder.create()
                alertDialogAndroid.show()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun userAccountLogout(){
        GlobalScope.launch(Dispatchers.Main) {
            val isSuccess = apiManager.logoutUser(accessToken)

            if (isSuccess){
                // Local tables and the session in MyPref are wiped only after the server confirms
                // the logout. On failure nothing is cleared and the user stays signed in.
                dbManager.resetAllTableData()
                // commit writes synchronously, so the cleared session is saved before the login
                // screen starts.
                activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().clear().commit()
                val logout = Intent(context, LoginActivity::class.java)
                // Finishing removes the settings screen from the back stack, so Back from the
                // login screen does not return to it.
                activity!!.finish()
                startActivity(logout)
                activity!!.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out)
            } else {
                Toast.makeText(context, "Server error, unable to logout", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * An inner class, so it reads the list, counters, username and click helpers from the fragment
     * directly.
     */
    inner class SettingAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        /**
         * Created with the adapter in initView, while the fragment is attached and context is set.
         */
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            return listSectionArrayList.size
        }

        /**
         * Maps each item to a layout: a header gives LAYOUT_HEADER, a child with type 1 gives
         * LAYOUT_USER_ROW, and any other child gives LAYOUT_ROW.
         */
        override fun getItemViewType(position: Int): Int {
            var viewType = 0

            if (listSectionArrayList[position].isHeader){
                viewType = LAYOUT_HEADER
            } else {
                val sectionChild = listSectionArrayList[position].type

                if (sectionChild == 1){
                    viewType = LAYOUT_USER_ROW
                } else {
                    viewType =LAYOUT_ROW
                }
            }

            return viewType
        }

        /**
         * Any view type other than the header and user row falls to the plain list row layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var viewHolder: RecyclerView.ViewHolder? = null
            when (viewType){
                LAYOUT_HEADER -> {
                    val view = inflater.inflate(R.layout.setting_header_row, parent, false)
                    viewHolder = SettingViewHolderHeader(view)
                }

                LAYOUT_USER_ROW -> {
                    val view = inflater.inflate(R.layout.setting_user_row, parent, false)
                    viewHolder = SettingUserViewHolder(view)
                }

                else -> {
                    val view = inflater.inflate(R.layout.setting_list_row, parent, false)
                    viewHolder = SettingViewHolder(view)
                }
            }

            return viewHolder!!
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder.itemViewType){
                LAYOUT_HEADER -> {
                    val mySectionHolder = holder as SettingViewHolderHeader
                    val sectionModel = listSectionArrayList[position] as SectionHeader
                    mySectionHolder.tvHeader.text = sectionModel.name
                    // Visibility is set back to VISIBLE because a recycled holder may have been
                    // hidden for the "User" header.
                    mySectionHolder.tvHeader.visibility = View.VISIBLE

                    when (sectionModel.name){
                        "User" -> {
                            mySectionHolder.tvHeader.text = ""
                            // The User section's header is hidden, so the user row shows with no
                            // title above it.
                            mySectionHolder.tvHeader.visibility = View.GONE
                        }
                    }
                }

                LAYOUT_USER_ROW -> {
                    val viewHolder = holder as SettingUserViewHolder

                    viewHolder.usernameTxtView.text = username
                    viewHolder.versionTxtView.text = "Reward Point : 0"
                }

                else -> {
                    val viewHolder = holder as SettingViewHolder

                    val sectionChild = listSectionArrayList[position] as SectionChild
                    viewHolder.settingTitleTxtView.text = sectionChild.name

                    // The detail text is chosen by title, and every branch sets it, so a recycled
                    // view never keeps another row's detail.
                    when(sectionChild.name){
                        "Download Catalog" -> {
                            if (downloadedCount > 0 && totalImgCount > 0){
                                // For example, 37 done of 120 gives "30.83 %". %% prints a literal
                                // percent sign, and the default locale sets the decimal separator.
                                viewHolder.settingDtlTxtView.text = String.format("%.2f %%", downloadedCount.toDouble() / totalImgCount.toDouble() * 100)
                            } else {
                                viewHolder.settingDtlTxtView.text = ""
                            }
                        }
                        "Transaction History" -> {
                            viewHolder.settingDtlTxtView.text = transHistoryCount
                        }
                        "Version" -> {
                            viewHolder.settingDtlTxtView.text = "1.0.5"
                        }
                        else -> {
                            viewHolder.settingDtlTxtView.text = ""
                        }
                    }

                    // The listener is replaced on each bind and captures the sectionChild bound at
                    // this position.
                    viewHolder.vm.setOnClickListener {

                        when (sectionChild.name){
                            "Download Catalog" -> {

                                // The checks run in order: a download in progress only shows a
                                // dialog, then connectivity, then whether the counters match.
                                if (isDownloadingImg){
                                    val alertDialogBuilder = AlertDialog.Builder(activity as Context)
                                    alertDialogBuilder.setTitle("Downloading Image")
                                    alertDialogBuilder.setMessage("Image is still downloading").setCancelable(false)
                                        .setPositiveButton("OK") { dialog, _ -> dialog.cancel() }

                                    val alertDialogAndroid = alertDialogBuilder.create()
                                    alertDialogAndroid.show()
                                } else {
                                    if (!isOnline()){
                                        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                                        return@setOnClickListener
                                    }

                                    // When the counts match, for example after 120 of 120, the
                                    // user must confirm before downloadCatalog runs again;
                                    // downloadCatalog checks connectivity a second time itself.
                                    if (totalImgCount == downloadedCount){
                                        val alertDialogBuilder = AlertDialog.Builder(activity as Context)
                                        alertDialogBuilder.setTitle("Image Download Completed")
                                        alertDialogBuilder.setMessage("Do you want to re-download image?").setCancelable(false)
                                            .setPositiveButton("Ok") { dialog, _ ->
                                                dialog.cancel()

                                                downloadCatalog()
                                            }
                                            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

                                        val alertDialogAndroid = alertDialogBuilder.create()
                                        alertDialogAndroid.show()
                                    } else {
                                        downloadCatalog()
                                    }
                                }
                            }

                            "Transaction History" -> {
                                val t = Intent(activity, TransHistoryActivity::class.java)
                                // SINGLE_TOP reuses the activity if it is already on top instead
                                // of stacking another copy.
                                t.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                activity!!.startActivity(t)
                                activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }

                            "Version" -> {
                                val t = Intent(activity, VersionActivity::class.java)
                                t.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                activity!!.startActivity(t)
                                activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            }

                            "Configuration" -> startActivity(Intent(activity, ConfigurationActivity::class.java))
                            "Transaction Number" -> startActivity(Intent(activity, TransNumberActivity::class.java))
                            "Printer Setting" -> startActivity(Intent(activity, PrinterSettingActivity::class.java))

                            "Reset Data" -> {
                                val alertDialogBuilder = AlertDialog.Builder(activity as Context)
                                alertDialogBuilder.setTitle("Reset Data")
                                alertDialogBuilder.setMessage("Are you sure ? This will delete all transaction history data").setCancelable(false)
                                    .setPositiveButton("Ok") { dialog, _ ->
                                        dialog.cancel()

                                        resetHistoryData()
                                    }
                                    .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

                                val alertDialogAndroid = alertDialogBuilder.create()
                                alertDialogAndroid.show()
                            }
                        }

                    }
                }
            }

        }

    }

    /**
     * Holds the section title view that onBindViewHolder fills or hides.
     */
    inner class SettingViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvHeader: TextView = itemView.findViewById<View>(R.id.tvHeader) as TextView
    }

    /**
     * Holds the two text views of the user row, which has no click handler.
     */
    class SettingUserViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var usernameTxtView = vm.findViewById<TextView>(R.id.usernameTxtView) as TextView
        var versionTxtView = vm.findViewById<TextView>(R.id.versionTxtView) as TextView
    }

    /**
     * vm is kept so onBindViewHolder can attach the click listener to the whole row.
     */
    class SettingViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var settingTitleTxtView = vm.findViewById<TextView>(R.id.settingTitleTxtView) as TextView
        var settingDtlTxtView = vm.findViewById<TextView>(R.id.settingDtlTxtView) as TextView
    }

    /**
     * View type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder; all
     * three must use the same values.
     */
    companion object {
        private const val LAYOUT_HEADER = 0
        private const val LAYOUT_ROW = 1
        private const val LAYOUT_USER_ROW = 2
    }

}

/*
 * Shows a sales summary for a chosen company and date range: agents' totals as a list, plus one
 * pager page per transaction type with that type's summed total. onCreate sets the range to the
 * first of this month through today and calls loadReport, whose API callback stores all rows in
 * allDataArr. The callback then builds the company tab values once, rebuilds the trans type list
 * that the pager shares, and filters rows for the first page. Company and date tab selections,
 * built once in setupTab, reload with new arguments. Pager swipes only refilter filteredDataArr,
 * which backs the RecyclerView.
 */
package com.galletix.rainsales.view.tab.report.summary

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.rd.PageIndicatorView
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.SummaryReport
import com.galletix.rainsales.utils.APIManager
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.IO
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SummaryReportActivity : AppCompatActivity() {
    /**
     * Holds the most recent loadReport coroutine so onDestroy can cancel it; each new load
     * replaces the reference without cancelling the previous one.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    private var dateTabLayout: TabLayout? = null
    private var companyTabLayout: TabLayout? = null
    lateinit var rv: RecyclerView
    lateinit var apiManager: APIManager
    private lateinit var view_pager: ViewPager
    private lateinit var pageIndicatorView: PageIndicatorView

    private lateinit var adapter : SummaryReportAdapter

    /**
     * Company ids as strings, in tab order: "0" first, shown as ALL, then each company id in the
     * order it first appeared in the first load's rows.
     */
    var comFilterTitleArr = ArrayList<String>()
    var comSelectedIndex = 0
    var dateFilterTitleArr = ArrayList<String>()
    var dateSelectedIndex = 1 //month
    private var dateFrom = 0.0
    private var dateTo = 0.0
    /**
     * Every row from the latest load; filteredDataArr holds only the rows whose trans_type matches
     * the current pager page.
     */
    var allDataArr = ArrayList<SummaryReport>()
    var filteredDataArr = ArrayList<SummaryReport>()
    /**
     * The same list object is passed to TransPagerAdapter, so clearing and refilling it here
     * changes the pager's page count once notifyDataSetChanged is called.
     */
    var transTypeArr = ArrayList<Int>()

    private var dbManager: DatabaseManager = DatabaseManager.getInstance(this)

    private var accessToken: String = ""
    private val headerMap = HashMap<String, String>()


    /**
     * The order matters: initData needs the apiManager from initObject, and initView must assign
     * rv and view_pager before loadReport's callback touches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary_report)
        title = "Summary Report"
        initObject()
        initData()
        initView()

        // Both ranges are truncated to midnight and stored in seconds as Double (ms / 1000.0, so
        // 1500 ms gives 1.5). dateFrom is midnight on day 1 of this month and dateTo is midnight
        // today, matching the "This Month" tab that dateSelectedIndex starts on.
        val c = Calendar.getInstance()
        val cTo = Calendar.getInstance()
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.clear(Calendar.MINUTE)
        c.clear(Calendar.SECOND)
        c.clear(Calendar.MILLISECOND)
        dateFrom = c.timeInMillis / 1000.0

        cTo.set(Calendar.HOUR_OF_DAY, 0)
        cTo.clear(Calendar.MINUTE)
        cTo.clear(Calendar.SECOND)
        cTo.clear(Calendar.MILLISECOND)
        dateTo = cTo.timeInMillis / 1000.0

        // Company id 0 is the value the ALL tab sends, so this first load covers all companies and
        // is the one that fills comFilterTitleArr.
        loadReport(0, dateFrom, dateTo)
    }

    private fun initObject() {
        apiManager = APIManager(this)
    }

    private fun initData(){
        // The token defaults to an empty string when none is stored, and it is handed to
        // apiManager before any request is made.
        accessToken = getSharedPreferences(
                "MyPref",
                Context.MODE_PRIVATE
        ).getString("accessToken", "")
        apiManager.setAccessToken(accessToken)
        headerMap["authorization"] = "Bearer $accessToken"

        dateFilterTitleArr.add("Today")
        dateFilterTitleArr.add("This Month")
    }

    private fun initView() {
        companyTabLayout = findViewById(R.id.companyTabLayout)
        dateTabLayout = findViewById(R.id.dateTabLayout)
        view_pager = findViewById(R.id.view_pager)
        view_pager.adapter = TransPagerAdapter(transTypeArr)
        // Keeps up to three pages on each side of the current one alive instead of destroying
        // them.
        view_pager.offscreenPageLimit = 3
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Swiping refilters only the local rows; it makes no network call. For example, with
            // transTypeArr [2, 1], page 1 keeps only rows of type 1. Notifying the pager rebuilds
            // its pages, because getItemPosition returns POSITION_NONE.
            override fun onPageSelected(position: Int) {
                filteredDataArr = allDataArr.filter { it.trans_type == transTypeArr[position] } as ArrayList<SummaryReport>
                view_pager.adapter!!.notifyDataSetChanged()
                rv.adapter!!.notifyDataSetChanged()
            }

        })
        pageIndicatorView = findViewById(R.id.pageIndicatorView)

        adapter = SummaryReportAdapter()
        rv = findViewById(R.id.summaryRptRecView)
        val layoutManager = LinearLayoutManager(this)
        rv.layoutManager = layoutManager
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
    }

    inner class SummaryReportAdapter : RecyclerView.Adapter<SummaryReportViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryReportViewHolder {
            val view =  LayoutInflater.from(parent.context).inflate(R.layout.list_summary_report_row, parent, false)
            return SummaryReportViewHolder(view)
        }

        /**
         * The click listener is replaced on each bind and captures this row's report. It passes
         * the currently selected company id string, the date tab title and the current range on to
         * the detail screen.
         */
        override fun onBindViewHolder(holder: SummaryReportViewHolder, position: Int) {
            val report = filteredDataArr[position]
            holder.agentTxtView.text = report.agent
            holder.amountTxtView.text = "RM " + report.total
            holder.vm.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    val intent = Intent(this@SummaryReportActivity, SummaryReportDtlActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("agent", report.agent)
                    intent.putExtra("compID", comFilterTitleArr[comSelectedIndex])
                    intent.putExtra("date", dateFilterTitleArr[dateSelectedIndex])
                    intent.putExtra("dateFrom", dateFrom)
                    intent.putExtra("dateTo", dateTo)
                    this@SummaryReportActivity.startActivity(intent)
                }
            })
        }

        override fun getItemCount(): Int {
            return filteredDataArr.size
        }
    }

    class SummaryReportViewHolder(var vm: View) : RecyclerView.ViewHolder(vm){
        var agentTxtView: TextView = vm.findViewById<View>(R.id.agentTxtView) as TextView
        var amountTxtView: TextView = vm.findViewById<View>(R.id.amountTxtView) as TextView
    }

    /**
     * Cancels the pending load and dismisses its dialog so that neither outlives the activity.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Shows a non-cancellable progress dialog, then fetches rows for comp_id (0 for all companies)
     * between dateF and dateT, both given in seconds.
     */
    private fun loadReport( comp_id: Int, dateF: Double, dateT: Double ) {
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val pDialog = ProgressDialog(this@SummaryReportActivity)
            loadDialog = pDialog
            pDialog.setCancelable(false)
            pDialog.setCanceledOnTouchOutside(false)
            pDialog.setTitle("Loading....")
            pDialog.setMessage("Loading Summary Sales...")
            pDialog.show()
            withContext(Dispatchers.IO) {
                // The result is applied on the UI thread, and it replaces allDataArr outright
                // rather than adding to it.
                apiManager.getSummarySalesFromAPI(comp_id, dateF, dateT){ result -> runOnUiThread {
                    allDataArr = result
                    // The company list is built only from the first load, which the ALL tab makes.
                    // Later loads for a single company therefore keep every tab. For example, rows
                    // with company ids 5, 3, 5 give ["0", "5", "3"].
                    if (comFilterTitleArr.size == 0) {
                        comFilterTitleArr.add("0")
                        // To filter company id
                        val groupedItemCom = LinkedHashMap<Int, ArrayList<SummaryReport>>()
                        for (element in allDataArr) {
                            groupedItemCom.getOrPut(element.company_id) { arrayListOf() }.add(element)
                        }
                        for (element in groupedItemCom.entries){
                            comFilterTitleArr.add(element.key.toString())
                        }
                    }

                    //load trans type tab
                    transTypeArr.clear()
                    // A LinkedHashMap keeps trans types in the order they first appear. Rows of
                    // types 2, 1, 2 give transTypeArr [2, 1], so page 0 shows type 2.
                    val groupedItemTransType = LinkedHashMap<Int, ArrayList<SummaryReport>>()
                    for (element in allDataArr) {
                        groupedItemTransType.getOrPut(element.trans_type) { arrayListOf() }.add(element)
                    }
                    for (element in groupedItemTransType.keys){
                        transTypeArr.add(element)
                    }

                    // The first page is shown after a load, so this takes the first trans type. An
                    // empty result leaves transTypeArr empty, and the filter then has no row to
                    // test, so index 0 is never read.
                    filteredDataArr = allDataArr.filter { it.trans_type == transTypeArr[0] } as ArrayList<SummaryReport>

                    // filteredDataArr was built for transTypeArr[0], so the pager is moved to page
                    // 0 with no animation to match it. setupTab runs first so that the tabs exist
                    // once data has arrived.
                    runOnUiThread {
                        setupTab()
                        view_pager.adapter!!.notifyDataSetChanged()
                        view_pager.setCurrentItem(0, false)
                        rv.adapter!!.notifyDataSetChanged() //OK notify data set changes here
                    }

                } }
            }
            // Runs after the withContext block returns.
            pDialog.dismiss()
        }
    }

    /**
     * Each tab row is built only when it has no tabs yet, so its listener is attached once. Tabs
     * are added before the listener exists, so selecting tabs during setup does not start a load.
     */
    internal fun setupTab(){
        if (companyTabLayout!!.tabCount == 0){
            for (com in comFilterTitleArr) {
                if (com == "0"){
                    companyTabLayout!!.addTab(companyTabLayout!!.newTab().setText("ALL"))
                }else {
                    // Looks up the display name by id in the local company table; the id string
                    // comes from the API rows.
                    val compniesName = dbManager.getStringFromTable("company_name", "company", "WHERE id = '$com'")
                    companyTabLayout!!.addTab(companyTabLayout!!.newTab().setText(compniesName))
                }
            }
            companyTabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Tabs were added in comFilterTitleArr order, so the tab position indexes
                    // straight into it. The ALL tab yields "0", which toInt turns into comp_id 0.
                    comSelectedIndex = tab.position
                    val comSel = comFilterTitleArr[comSelectedIndex]
                    loadReport(comSel.toInt(), dateFrom, dateTo)
                }
            })
        }

        if(dateTabLayout!!.tabCount == 0){
            for (date in dateFilterTitleArr) {
                dateTabLayout!!.addTab(dateTabLayout!!.newTab().setText(date))
            }
            // Selects "This Month" to match the range that onCreate loaded.
            dateTabLayout!!.getTabAt(dateSelectedIndex)!!.select()
            dateTabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabSelected(tab: TabLayout.Tab) {

                    dateSelectedIndex = tab.position
                    val c = Calendar.getInstance()
                    // Only positions 0 and 1 exist, one for each entry added in initData.
                    when (tab.position) {
                        0 -> {
                            // for today
                            c.set(Calendar.HOUR_OF_DAY, 0)
                            c.clear(Calendar.MINUTE)
                            c.clear(Calendar.SECOND)
                            c.clear(Calendar.MILLISECOND)
                            dateFrom = c.timeInMillis / 1000.0
                            dateTo = c.timeInMillis / 1000.0
                            // get data list again
                            val comSel = comFilterTitleArr[comSelectedIndex]
                            loadReport(comSel.toInt(), dateFrom, dateTo)
                        }
                        1 -> {
                            // Truncating first makes dateTo midnight today. Moving the same
                            // calendar to day 1 then gives dateFrom, so the range matches the one
                            // onCreate sets.
                            c.clear(Calendar.MINUTE)
                            c.clear(Calendar.SECOND)
                            c.clear(Calendar.MILLISECOND)
                            c.set(Calendar.HOUR_OF_DAY, 0)
                            dateTo = c.timeInMillis / 1000.0

                            c.set(Calendar.DAY_OF_MONTH, 1)
                            c.set(Calendar.HOUR_OF_DAY, 0)
                            dateFrom = c.timeInMillis / 1000.0
                            // get data list again
                            val comSel = comFilterTitleArr[comSelectedIndex]
                            loadReport(comSel.toInt(), dateFrom, dateTo)
                        }
                    }
                }
            })
        }
    }

    /**
     * After finishing, the slide animations replace the default exit transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(
                R.anim.slide_enter,
                R.anim.slide_exit)
    }

    /**
     * Routes the toolbar's up button through the same finish and animation path as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class TransPagerAdapter(val list: ArrayList<Int>) : PagerAdapter() {
        /**
         * instantiateItem returns the page view itself as the key object, so identity is enough to
         * match them.
         */
        override fun isViewFromObject(v: View, `object`: Any): Boolean {
            return v === `object` as View
        }

        override fun getCount(): Int {
            return list.size
        }

        /**
         * Builds each page fresh, naming it from the local trans_type table by id and summing each
         * matching row's total as a Double. For example, 12.5 + 7.25 is shown as "RM 19.75".
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            lateinit var v: View
            val infalter = LayoutInflater.from(container.context)
            v = infalter.inflate(R.layout.activity_summary_report_view_pager, container, false)
            val txtTransType = v.findViewById<TextView>(R.id.txtTransType)
            val txtAmt = v.findViewById<TextView>(R.id.txtAmt)
            val linear_layout = v.findViewById<LinearLayout>(R.id.view_pager_linear_layout)
            linear_layout.setBackgroundColor(Color.parseColor("#51B78E"))  //set background color

            val id = list[position]
            txtTransType.text = dbManager.getStringFromTable("trans_type", "trans_type", "WHERE id = '$id'")

            // The total comes from the rows in allDataArr that have this page's trans type.
            val textTotal = allDataArr.filter { it.trans_type == id }.map { it.total.toDouble() }.sum()
            val prc = String.format("RM %.2f", textTotal)
            txtAmt.text = prc

            container.addView(v)
            return v
        }

        /** DESTROY ADDED VIEWS FROM CONTAINER  */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View?)
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and re-create every page, so
         * labels and totals are recomputed from the current allDataArr and transTypeArr.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

    }



}

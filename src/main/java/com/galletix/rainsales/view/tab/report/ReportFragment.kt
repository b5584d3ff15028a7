/*
 * Shows the stored report catalogue as a sectioned list: each section becomes a header row,
 * followed by one row per module. A tap on a row opens the matching report screen. Loading reads
 * the sections on an IO dispatcher, then flattens reportSectionArrayList into listSectionArrayList
 * on the main thread; the inner adapter reads only that flat list. Pull-to-refresh first checks
 * connectivity, then runs the API manager's report call, rereads the database and rebuilds the
 * same flat list. Both paths hide the list while they work and stop early if the fragment's view
 * is gone before the rebuild.
 */
package com.galletix.rainsales.view.tab.report

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.ListOfSection
import com.galletix.rainsales.model.ReportSection
import com.galletix.rainsales.model.SectionChild
import com.galletix.rainsales.model.SectionHeader
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.report.aging.AgingReportActivity
import com.galletix.rainsales.view.tab.report.customreport.CustomReportActivity
import com.galletix.rainsales.view.tab.report.outstandingso.OutstandingSOActivity
import com.galletix.rainsales.view.tab.report.salesdo.SalesDOActivity
import com.galletix.rainsales.view.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.rainsales.view.tab.report.salesiv.SalesIVActivity
import com.galletix.rainsales.view.tab.report.summary.SummaryReportActivity

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportFragment : Fragment() {

    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var reportRecView: RecyclerView
    private lateinit var spinner: ProgressBar
    private lateinit var reportCustomAdapter: ReportCustomAdapter

    /**
     * Raw sections from DatabaseManager; each read replaces this reference outright rather than
     * merging into it.
     */
    private var reportSectionArrayList = ArrayList<ReportSection>()
    /**
     * Flat display list of headers and children in screen order; it is cleared and refilled in
     * place, so the adapter keeps reading the same object.
     */
    private var listSectionArrayList = ArrayList<ListOfSection>()
    private lateinit var myPref: SharedPreferences
    private lateinit var apiManager: APIManager
    private lateinit var dbManager: DatabaseManager

    companion object {
        /**
         * View type codes from getItemViewType; onCreateViewHolder and onBindViewHolder treat any
         * value other than LAYOUT_HEADER as a child row.
         */
        private const val LAYOUT_HEADER = 0
        private const val LAYOUT_ROW = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_report, container, false)

        // initView must come before initData and initListener, because both touch the lateinit
        // views and adapter it assigns.
        initObject()
        initView(rootView)
        initData()
        initListener()

        return rootView
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(context!!)
        apiManager = APIManager(context!!)
        myPref = context!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val token = myPref.getString("accessToken", "")
        // The token is read once here; a token stored later reaches apiManager only when the view
        // is created again.
        apiManager.accessToken = token
    }

    private fun initView(view: View) {
        reportRecView = view.findViewById(R.id.reportRecView)
        spinner = view.findViewById(R.id.progressBar)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)

        reportCustomAdapter = ReportCustomAdapter()
        reportRecView.run {
            adapter = reportCustomAdapter
            layoutManager = LinearLayoutManager(this@ReportFragment.context)
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        }

        // The refresh indicator uses the primary color; getColor here is the overload without a
        // theme argument.
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
    }

    private fun initListener() {
        swipeRefresh.setOnRefreshListener {
            refreshAction()
        }
    }

    private fun initData() {
        loadReportData()
    }

    /**
     * With show true the list is hidden and the spinner shown, and false does the reverse.
     * Visibility is set before each fade starts and set again in onAnimationEnd, so the final
     * state always matches show.
     */
    fun showProgress(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            reportRecView.visibility = if (show) View.GONE else View.VISIBLE
            reportRecView.animate()
                    .setDuration(shortAnimTime)
                    .alpha((if (show) 0 else 1).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            reportRecView.visibility = if (show) View.GONE else View.VISIBLE
                        }
                    })

            spinner.visibility = if (show) View.VISIBLE else View.GONE
            spinner.animate()
                    .setDuration(shortAnimTime)
                    .alpha((if (show) 1 else 0).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            spinner.visibility = if (show) View.VISIBLE else View.GONE
                        }
                    })
        } else {
            // Below the animator API level there is no fade; visibility simply switches.
            spinner.visibility = if (show) View.VISIBLE else View.GONE
            reportRecView.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * Does the list half of showProgress but leaves the spinner alone, because during a refresh
     * SwipeRefreshLayout shows its own indicator.
     */
    fun hideRecView(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            reportRecView.visibility = if (show) View.GONE else View.VISIBLE
            reportRecView.animate()
                    .setDuration(shortAnimTime)
                    .alpha((if (show) 0 else 1).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            reportRecView.visibility = if (show) View.GONE else View.VISIBLE
                        }
                    })
        } else {
            reportRecView.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * Data
     */
    fun loadReportData() {
        // The coroutine starts on the main thread and moves only the database read to IO. After
        // withContext returns, the new reportSectionArrayList is read back on main for the
        // rebuild.
        GlobalScope.launch(Dispatchers.Main) {
            showProgress(true)
            withContext(Dispatchers.IO) {
                getReportListFromDB()
            }
            // GlobalScope is not tied to the fragment, so the read can finish after the view is
            // destroyed; returning here keeps the adapter and spinner of a dead view untouched.
            if (view == null) return@launch
            generateSectionList()
            showProgress(false)
        }
    }

    fun getReportListFromDB() {
        // Only swaps the reference; nothing is shown until generateSectionList flattens it.
        reportSectionArrayList = dbManager.getReportSection()
    }

    /**
     * Example: sections [A: x, y], [B: none], ["null": z] become [Header A, Child x, Child y,
     * Header B]. B keeps its header with no rows, and the "null" section is dropped together with
     * z.
     */
    fun generateSectionList() {
        listSectionArrayList.clear()
        for (i in reportSectionArrayList.indices) {
            val sectionName = reportSectionArrayList[i].name

            // A name that is empty or the literal text "null" drops the whole section, modules
            // included.
            if (sectionName.isNotEmpty() && sectionName != "null") {
                val sectionHeader = SectionHeader()
                sectionHeader.setHeader(sectionName)
                listSectionArrayList.add(sectionHeader)

                if (reportSectionArrayList[i].moduleList.size > 0) {
                    for (reportModule in reportSectionArrayList[i].moduleList) {
                        val sectionChild = SectionChild()
                        // The child keeps sub_module as its shown name and udf as a fallback link;
                        // the click handler picks the target screen from these two values.
                        sectionChild.setChild(reportModule.sub_module, reportModule.udf)
                        listSectionArrayList.add(sectionChild)
                    }
                }
            }
        }
        // Both callers, loadReportData and syncReport, run this on the main thread.
        reportCustomAdapter.notifyDataSetChanged()
    }

    /**
     * Refresh Data
     */
    private fun refreshAction() {
        // Clearing isRefreshing is needed here, because otherwise the pull indicator keeps
        // spinning with no sync running.
        if (!isOnline()) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
            swipeRefresh.isRefreshing = false
            return
        }
        syncReport()
        // This runs as soon as the coroutine is launched, not after the API call inside it
        // completes.
        apiManager.syncResult = ""
    }

    private fun syncReport() {
        GlobalScope.launch(Dispatchers.Main) {
            hideRecView(true)
            withContext(Dispatchers.IO) {
                // The two IO blocks run in sequence, so the database is reread only after
                // getReportFromAPI returns.
                apiManager.getReportFromAPI()
            }
            withContext(Dispatchers.IO) {
                getReportListFromDB()
            }
            if (view == null) return@launch
            generateSectionList()

            // Clearing the indicator after the rebuild also reopens row taps, which the click
            // handler ignores while isRefreshing is true.
            swipeRefresh.isRefreshing = false
            hideRecView(false)
        }
    }

    private fun isOnline(): Boolean {
        // activity!! throws if the fragment is detached when a refresh is pulled.
        val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    /**
     * Adapter
     */
    inner class ReportCustomAdapter : RecyclerView.Adapter<ViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@ReportFragment.context)

        override fun getItemViewType(position: Int): Int {
            val listItem = listSectionArrayList[position]
            // The row kind comes from the item's isHeader flag, not from its class; the bind casts
            // below depend on the two agreeing.
            return if ((listItem as ListOfSection).isHeader) LAYOUT_HEADER
            else LAYOUT_ROW

        }

        override fun getItemCount(): Int {
            return listSectionArrayList.size

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val holder: ViewHolder
            val v: View

            if (viewType == LAYOUT_HEADER) {
                v = this.inflater.inflate(R.layout.section_header, parent, false)
                holder = MyViewHolderHeader(v)

            } else {
                v = this.inflater.inflate(R.layout.section_child, parent, false)
                holder = MyViewHolderChild(v)
            }

            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            if (holder.itemViewType == LAYOUT_HEADER) {
                // The casts hold only because generateSectionList puts SectionHeader objects where
                // isHeader is true and SectionChild objects everywhere else.
                val viewHolder = holder as MyViewHolderHeader

                val headerItem = listSectionArrayList[position] as SectionHeader
                viewHolder.tvHeader.text = headerItem.name
            } else {
                val viewHolder = holder as MyViewHolderChild

                val sectionChild = listSectionArrayList[position] as SectionChild
                viewHolder.titleTxtView.text = sectionChild.name

                val message = sectionChild.name
                // The listener is set again on every bind, so a recycled row always acts on the
                // item now at its position, not on the one it showed before.
                holder.itemView.setOnClickListener { view ->

                    if (swipeRefresh.isRefreshing) {
                        return@setOnClickListener
                    }

                    Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()

                    // The match uses the shown name. Each known name opens a fixed screen and
                    // returns; "Aging Report" and "Aging" both open the aging screen. Any other
                    // name falls through to the udf check below.
                    when (sectionChild.name) {
                        "Summary Report" -> {
                            val intent = Intent(activity, SummaryReportActivity::class.java)
                            // With FLAG_ACTIVITY_SINGLE_TOP, a second tap does not start another
                            // copy of the report screen if it is already on top.
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Delivery Order Report" -> {
                            val intent = Intent(activity, SalesDOActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Sales Invoice Report" -> {
                            val intent = Intent(activity, SalesIVActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Aging Report", "Aging" -> {
                            val intent = Intent(activity, AgingReportActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Outstanding SO Report" -> {
                            val intent = Intent(activity, OutstandingSOActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Sales Enquiry" -> {
                            val intent = Intent(activity, SalesEnquiryActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                    }

                    // An unmatched row with a udf that is neither empty nor the text "null" opens
                    // the custom report and passes udf as "udfLink". Any other row gets a dialog
                    // that cannot be cancelled and closes only through Ok.
                    if (sectionChild.udf.isNotEmpty() && sectionChild.udf != "null") {
                        val intent = Intent(activity, CustomReportActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("udfLink", sectionChild.udf)
                        activity!!.startActivity(intent)
                        activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    } else {
                        val builder = AlertDialog.Builder(this@ReportFragment.context!!)
                        builder.setTitle("Report")
                        builder.setMessage("Please subscribe to view this report")
                                .setCancelable(false)
                                .setNegativeButton("Ok") { dialog, _ -> dialog.cancel() }

                        val alert = builder.create()
                        alert.show()
                    }
                }
            }
        }

        /**
         * Caches the tvHeader lookup once per inflated header row, so binding does not search the
         * view tree again.
         */
        inner class MyViewHolderHeader(view: View) : ViewHolder(view) {
            var tvHeader: TextView

            init {
                tvHeader = view.findViewById(R.id.tvHeader)
            }
        }

        /**
         * Caches the title view once per inflated child row; onBindViewHolder sets its text and
         * attaches the click handler to the whole itemView.
         */
        inner class MyViewHolderChild(view: View) : ViewHolder(view) {
            var titleTxtView: TextView

            init {
                titleTxtView = view.findViewById(R.id.titleTxtView)
            }
        }
    }
}

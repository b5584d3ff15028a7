/*
 * Collects report filters (customer, item, group, category, agent) for a report screen and returns
 * them as SQL fragments. A fixed five-row list shows the current value of each filter, and tapping
 * a row opens a picker screen for a result. onActivityResult writes the picked value into the
 * matching filter field, using clickIndex to tell which row was opened, and then redraws the list.
 * When Apply is pressed, btnApplyOnClick turns the filter fields into a WHERE clause and an ORDER
 * BY clause that depend on viewFrom. It returns them to the caller as RESULT_OK extras.
 */
package com.galletix.rainsales.view.tab.report.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.view.adapter.ReportCustFilter
import com.galletix.rainsales.view.tab.report.customer.ReportCustActivity
import com.galletix.rainsales.view.tab.END_REPORT_CUST_REQUEST
import com.galletix.rainsales.view.tab.END_REPORT_FILTER_DTL_REQUEST

class ReportFilterActivity: AppCompatActivity() {
    /**
     * Supplies the company id that scopes every query built here, both in the WHERE clause
     * returned on Apply and in the picker queries sent to the detail screen.
     */
    var dbManager: DatabaseManager = DatabaseManager.getInstance(this)

    /**
     * Report type taken from the launching intent; it decides table aliases, picker queries and
     * ordering. Values checked are "Sales Enquiry", "Sales Invoice Report", "DO", "CN" and
     * "Outstanding SO".
     */
    private var viewFrom: String = ""
    // Row of the filter list whose detail screen was opened last
    private var clickIndex: Int = 0

    /**
     * Each filter holds the picker's result text, which may be several values joined by ", ". An
     * empty string means the filter is not set.
     */
    private var custFilter: String = ""
    private var itemFilter: String = ""
    private var groupFilter: String = ""
    private var categoryFilter: String = ""
    private var dateFilter: String = ""
    private var agentFilter: String = ""

    private lateinit var adapter: ReportFilterAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_filter)
        this.title = "Filter"

        initView()
        initData()

        // Restoring after initView is harmless because the adapter binds from these fields on its
        // next layout pass. clickIndex is restored too, so a picker result that arrives after the
        // activity is recreated still reaches the right filter.
        if (savedInstanceState != null) {
            clickIndex = savedInstanceState.getInt("clickIndex", 0)
            custFilter = savedInstanceState.getString("custFilter", "")
            itemFilter = savedInstanceState.getString("itemFilter", "")
            groupFilter = savedInstanceState.getString("groupFilter", "")
            categoryFilter = savedInstanceState.getString("categoryFilter", "")
            agentFilter = savedInstanceState.getString("agentFilter", "")
        }
    }

    /**
     * viewFrom is not saved here because initData reads it again from the intent on every
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("clickIndex", clickIndex)
        outState.putString("custFilter", custFilter)
        outState.putString("itemFilter", itemFilter)
        outState.putString("groupFilter", groupFilter)
        outState.putString("categoryFilter", categoryFilter)
        outState.putString("agentFilter", agentFilter)
    }

    private fun initData() {
        // The caller must put a "viewFrom" extra in the intent, since every later branch compares
        // against this value.
        viewFrom = intent.getStringExtra("viewFrom")
    }

    private fun initView() {
        adapter = ReportFilterAdapter()

        val reportFilterRecView = findViewById<RecyclerView>(R.id.reportFilterRecView)
        reportFilterRecView.layoutManager = LinearLayoutManager(this)
        reportFilterRecView.itemAnimator = DefaultItemAnimator()
        reportFilterRecView.adapter = this.adapter

        findViewById<Button>(R.id.btnApply).setOnClickListener { btnApplyOnClick() }
    }

    /**
     * Builds the base clause from the report type and then appends one AND condition per filter
     * that has a single value. For example, with company id 5, viewFrom "DO" and custFilter
     * "O'Neil", whereQuery becomes "WHERE h.company_id = 5 AND h.cust_code = 'O''Neil'".
     */
    private fun btnApplyOnClick() {
        val intent = Intent()
        var whereQuery = ""
        var filterCount = 0

        // Invoice-based reports also drop detail lines whose quantity is not above zero. Any
        // viewFrom other than the four named here gets the so alias used by "Outstanding SO".
        if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report") {
            whereQuery = "WHERE d.quantity > 0 AND h.company_id = ${dbManager.getCompID()}"
        } else if (viewFrom == "DO" || viewFrom == "CN") {
            whereQuery = "WHERE h.company_id = ${dbManager.getCompID()}"
        } else {
            whereQuery = "WHERE so.company_id = ${dbManager.getCompID()}"
        }

        // A condition is only added when exactly one value is selected; quotes are doubled for SQL literals
        if (custFilter.length > 0) {
            // filterCount counts every non-empty filter, even one holding several values that adds
            // no condition. For example, "A, B" splits into two parts, so it is counted but not
            // applied.
            filterCount++
            val filter = custFilter.split(", ").toTypedArray()
            if (filter.size == 1) {
                // Header/detail reports filter on the h and d aliases, while "Outstanding SO" uses
                // the so alias. Any other viewFrom appends nothing for this filter.
                if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report" || viewFrom == "DO" || viewFrom == "CN") {
                    whereQuery += " AND h.cust_code = '${filter[0].replace("'", "''")}'"
                } else if (viewFrom == "Outstanding SO") {
                    whereQuery += " AND so.cust_code = '${filter[0].replace("'", "''")}'"
                }
            }
        }

        if (itemFilter.length > 0) {
            filterCount++
            val filter = itemFilter.split(", ").toTypedArray()
            if (filter.size == 1) {
                if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report" || viewFrom == "DO" || viewFrom == "CN") {
                    whereQuery += " AND d.stock_code = '${filter[0].replace("'", "''")}'"
                } else if (viewFrom == "Outstanding SO") {
                    whereQuery += " AND so.stock_code = '${filter[0].replace("'", "''")}'"
                }
            }
        }

        if (groupFilter.length > 0) {
            filterCount++
            val filter = groupFilter.split(", ").toTypedArray()
            if (filter.size == 1) {
                // Group and category conditions use the s alias for every report type, unlike the
                // customer, item and agent conditions, which switch alias by viewFrom.
                whereQuery += " AND s.stock_group = '${filter[0].replace("'", "''")}'"
            }
        }

        if (categoryFilter.length > 0) {
            filterCount++
            val filter = categoryFilter.split(", ").toTypedArray()
            if (filter.size == 1) {
                whereQuery += " AND s.stock_category = '${filter[0].replace("'", "''")}'"
            }
        }

        if (agentFilter.length > 0) {
            filterCount++
            val filter = agentFilter.split(", ").toTypedArray()
            if (filter.size == 1) {
                if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report" || viewFrom == "DO" || viewFrom == "CN") {
                    whereQuery += " AND h.agent = '${filter[0].replace("'", "''")}'"
                } else if (viewFrom == "Outstanding SO") {
                    whereQuery += " AND so.agent = '${filter[0].replace("'", "''")}'"
                }
            }
        }

        // The orderBy value depends only on viewFrom: newest transaction number first for
        // header/detail reports, newest created_at first for outstanding SO, each capped at 200
        // rows. When viewFrom matches neither group, no extras are put and the caller receives an
        // empty result intent.
        if (filterCount == 0) {
            if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report" || viewFrom == "DO" || viewFrom == "CN") {
                intent.putExtra("whereQuery", whereQuery)
                intent.putExtra("orderBy", "ORDER BY h.trans_no DESC LIMIT 200")
            } else if (viewFrom == "Outstanding SO") {
                intent.putExtra("whereQuery", whereQuery)
                intent.putExtra("orderBy", "ORDER BY so.created_at DESC LIMIT 200")
            }
        } else {
            if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report" || viewFrom == "DO" || viewFrom == "CN") {
                intent.putExtra("whereQuery", whereQuery)
                intent.putExtra("orderBy", "ORDER BY h.trans_no DESC LIMIT 200")
            } else if (viewFrom == "Outstanding SO") {
                intent.putExtra("whereQuery", whereQuery)
                intent.putExtra("orderBy", "ORDER BY so.created_at DESC LIMIT 200")
            }
        }

        // The transition is applied after finish so that the slide animation replaces the default
        // close animation.
        setResult(Activity.RESULT_OK, intent)
        finish()
        this@ReportFilterActivity.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Handles two kinds of result. The customer picker returns a serialized Customer, of which
     * only cust_code is kept. The generic detail picker returns a "value" string that is routed by
     * the row recorded in clickIndex.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == END_REPORT_CUST_REQUEST && resultCode == Activity.RESULT_OK) {
            // Only the customer code is kept, so the Customer row shows the code rather than the
            // name, and btnApplyOnClick matches it as a single value against cust_code.
            custFilter = (data!!.getSerializableExtra("cust") as Customer).cust_code
            adapter.notifyDataSetChanged()
        }
        if (requestCode == END_REPORT_FILTER_DTL_REQUEST && resultCode == Activity.RESULT_OK) {
            // These indexes must match the row positions in ReportFilterAdapter.onBindViewHolder,
            // or a picked value would land in the wrong filter.
            when (clickIndex) {
                0 -> {
                    custFilter = data!!.getStringExtra("value")
                }
                1 ->
                {
                    itemFilter = data!!.getStringExtra("value")
                }
                2 ->
                {
                    groupFilter = data!!.getStringExtra("value")
                }
                3 ->
                {
                    categoryFilter = data!!.getStringExtra("value")
                }
                4 ->
                {
                    agentFilter = data!!.getStringExtra("value")
                }
            }

            // The whole list is redrawn because only five fixed rows exist, and any of them may
            // have changed.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Closes the screen without calling setResult, so the caller gets no filter extras from a back
     * press.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        this@ReportFilterActivity.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar's up arrow takes the same path as the back key, including the slide animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Caches the title and value views of one filter row, and keeps the row view so the adapter
     * can attach a click listener to the whole row.
     */
    class ReportFilterViewHolder (vm: View) : RecyclerView.ViewHolder(vm) {
        var titleTxtView: TextView = vm.findViewById(R.id.titleTxtView)
        var valueTxtView: TextView = vm.findViewById(R.id.valueTxtView)
        var vm: View = vm
    }

    /**
     * An inner class, so it reads the activity's filter fields and viewFrom directly when binding,
     * and it writes clickIndex when a row is clicked.
     */
    inner class ReportFilterAdapter() : RecyclerView.Adapter<ReportFilterViewHolder>() {
        var filter: ReportCustFilter? = null

        override fun getItemCount(): Int {
            // Always five rows, one for each filter in a fixed order: customer, item, group,
            // category, agent.
            return 5
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportFilterViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_report_filter_row, parent, false)
            return ReportFilterViewHolder(vm = v)
        }

        override fun onBindViewHolder(holder: ReportFilterViewHolder, position: Int) {
            when (position) {
                0 -> {
                    holder.titleTxtView.text = "Customer"
                    holder.valueTxtView.text = custFilter
                }
                1 ->
                {
                    holder.titleTxtView.text = "Item"
                    holder.valueTxtView.text = itemFilter
                }
                2 ->
                {
                    holder.titleTxtView.text = "Group"
                    holder.valueTxtView.text = groupFilter
                }
                3 ->
                {
                    holder.titleTxtView.text = "Category"
                    holder.valueTxtView.text = categoryFilter
                }
                4 ->
                {
                    holder.titleTxtView.text = "Agent"
                    holder.valueTxtView.text = agentFilter
                }
            }

            // The listener captures position at bind time. This holds because the list never
            // inserts, removes or moves rows.
            holder.vm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Recorded before either screen is launched, so onActivityResult can send the
                    // detail picker's value to this row's filter.
                    clickIndex = position

                    // The report customer picker lists the customers of the report's own history.
                    if (position == 0 && viewFrom != "CN") {
                        val custIntent = Intent(this@ReportFilterActivity, ReportCustActivity::class.java)
                        // reportType tells the customer picker which history to list: 0 for DO, 2
                        // for outstanding SO and 1 for every other report type. "CN" never gets
                        // here because it takes the generic picker below.
                        custIntent.putExtra("reportType", when (viewFrom) { "DO" -> 0; "Outstanding SO" -> 2; else -> 1 })
                        startActivityForResult(custIntent, END_REPORT_CUST_REQUEST)
                        this@ReportFilterActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                        return
                    }
                    val intent = Intent(this@ReportFilterActivity, ReportFilterDtlActivity::class.java)
                    // With SINGLE_TOP, if the detail picker is already at the top of the task,
                    // that instance is reused instead of a second one being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("viewFrom", viewFrom)
                    // Each branch sends a two-column query, a code and a display text, together
                    // with the picker's title. Unlike the WHERE clause built on Apply, these
                    // queries compare company_id with '%d' inside quotes for customer, item and
                    // agent, and without quotes for group and category.
                    when (position) {
                        0 -> {
                            var custQuery = ""
                            // Only the "CN" case and report types other than "DO" and "Outstanding
                            // SO" reach this customer query. The other branches are kept, but that
                            // earlier path handles them.
                            if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report") {
                                custQuery = "SELECT DISTINCT s.cust_code, c.cust_name FROM sales_inv_history s INNER JOIN customer c ON s.cust_code = c.cust_code WHERE s.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else if (viewFrom == "DO") {
                                custQuery = "SELECT DISTINCT s.cust_code, c.cust_name FROM sales_do_history s INNER JOIN customer c ON s.cust_code = c.cust_code WHERE s.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else if (viewFrom == "CN") {
                                custQuery = "SELECT DISTINCT s.cust_code, c.cust_name FROM sales_cn_history s INNER JOIN customer c ON s.cust_code = c.cust_code WHERE s.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else {
                                custQuery = "SELECT DISTINCT so.cust_code, so.cust_name FROM sales_outstanding_so so INNER JOIN customer c ON so.cust_code = c.cust_code WHERE so.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            }
                            intent.putExtra("query", custQuery)
                            intent.putExtra("barTitle", "Customer")
                        }
                        1 -> {
                            var itemQuery = ""
                            // Items are limited to those that appear in the report's own detail
                            // lines for this company, and blank stock codes are excluded. DO
                            // detail rows are joined on trans_id, while invoice and CN rows are
                            // joined on trans_no.
                            if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report") {
                                itemQuery = "SELECT DISTINCT d.stock_code, s.description FROM sales_inv_history_dtl d INNER JOIN sales_inv_history h ON d.trans_no = h.trans_no INNER JOIN stock s ON d.stock_code = s.stock_code WHERE d.stock_code != '' AND h.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else if (viewFrom == "DO") {
                                itemQuery = "SELECT DISTINCT d.stock_code, s.description FROM sales_do_history_dtl d INNER JOIN sales_do_history h ON d.trans_id = h.trans_id INNER JOIN stock s ON d.stock_code = s.stock_code WHERE d.stock_code != '' AND h.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else if (viewFrom == "CN") {
                                itemQuery = "SELECT DISTINCT d.stock_code, s.description FROM sales_cn_history_detail d INNER JOIN sales_cn_history h ON d.trans_no = h.trans_no INNER JOIN stock s ON d.stock_code = s.stock_code WHERE d.stock_code != '' AND h.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else {
                                itemQuery = "SELECT DISTINCT so.stock_code, so.description FROM sales_outstanding_so so INNER JOIN stock s ON so.stock_code = s.stock_code WHERE so.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            }
                            intent.putExtra("query", itemQuery)
                            intent.putExtra("barTitle", "Item")
                        }
                        2 -> {
                            // Group and category pickers list every master row for the company,
                            // whether or not it appears in the report's data.
                            val groupQuery = "SELECT stock_group, description from stock_group WHERE company_id = %d".format(
                                dbManager.getCompID()
                            )
                            intent.putExtra("query", groupQuery)
                            intent.putExtra("barTitle", "Group")
                        }
                        3 -> {
                            val categoryQuery = "SELECT stock_category, description from stock_category WHERE company_id = %d".format(
                                dbManager.getCompID()
                            )
                            intent.putExtra("query", categoryQuery)
                            intent.putExtra("barTitle", "Category")
                        }
                        4 -> {
                            var agentQuery = ""
                            // Agent is selected twice so the agent code fills both the code column
                            // and the text column the picker expects.
                            if (viewFrom == "Sales Enquiry" || viewFrom == "Sales Invoice Report") {
                                agentQuery = "SELECT DISTINCT h.agent, h.agent FROM sales_inv_history_dtl d INNER JOIN sales_inv_history h ON d.trans_no = h.trans_no INNER JOIN stock s ON d.stock_code = s.stock_code WHERE d.stock_code != '' AND h.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else if (viewFrom == "DO") {
                                agentQuery = "SELECT DISTINCT h.agent, h.agent FROM sales_do_history_dtl d INNER JOIN sales_do_history h ON d.trans_id = h.trans_id INNER JOIN stock s ON d.stock_code = s.stock_code WHERE d.stock_code != '' AND h.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else if (viewFrom == "CN") {
                                agentQuery = "SELECT DISTINCT h.agent, h.agent FROM sales_cn_history_detail d INNER JOIN sales_cn_history h ON d.trans_no = h.trans_no INNER JOIN stock s ON d.stock_code = s.stock_code WHERE d.stock_code != '' AND h.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            } else {
                                agentQuery = "SELECT DISTINCT so.agent, so.agent FROM sales_outstanding_so so INNER JOIN stock s ON so.stock_code = s.stock_code WHERE so.company_id = '%d'".format(
                                    dbManager.getCompID()
                                )
                            }
                            intent.putExtra("query", agentQuery)
                            intent.putExtra("barTitle", "Agent")
                        }
                    }
                    // The result comes back through onActivityResult under
                    // END_REPORT_FILTER_DTL_REQUEST and is routed by clickIndex.
                    startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)

                    this@ReportFilterActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
            })
        }
    }
}

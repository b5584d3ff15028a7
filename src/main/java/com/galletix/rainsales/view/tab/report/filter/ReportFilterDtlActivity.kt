/*
 * Shows a searchable list of rows loaded from a query string passed in the launching intent, and
 * returns the chosen row's value to the caller. onCreate builds the list and adapter, reads the
 * intent extras, then loads the rows into arr. The adapter reads arr on every bind and count.
 * Typing in the search field hands the text to a ReportFilter built over arr, and setFilterList
 * swaps arr and redraws. Tapping a row sets RESULT_OK with that row's "h" value as the "value"
 * extra, while back and up close the screen with the same slide animation.
 */
package com.galletix.rainsales.view.tab.report.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager

import java.util.ArrayList
import java.util.HashMap

class ReportFilterDtlActivity : AppCompatActivity() {

    private val dbManager  = DatabaseManager.getInstance(this)
    private var viewFrom = ""
    private var query = ""
    private var barTitle = ""
    private lateinit var adapter : ReportFilterDtlAdapter
    /**
     * Rows of the current list, where each row must hold String values under "d" (shown as the
     * title) and "h" (the value returned). Being lateinit, it must be assigned before the
     * RecyclerView first asks the adapter for its item count.
     */
    private lateinit var arr: ArrayList<HashMap<Any,Any>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_filter_dtl)
        initView()
        initData()
        title = barTitle
        // Loaded last, after initData has set query. The adapter attached in initView only reads
        // arr when the list is laid out, which happens after onCreate returns.
        arr = dbManager.getReportFilterData(query)
    }

    /**
     * All three extras must be present, because a missing one yields null for a non-null String
     * property.
     */
    private fun initData(){
        val intent  = intent
        viewFrom    = intent.getStringExtra("viewFrom")
        query       = intent.getStringExtra("query")
        barTitle    = intent.getStringExtra("barTitle")
    }

    private fun initView(){
        adapter = ReportFilterDtlAdapter()
        val recView = findViewById<RecyclerView>(R.id.reportFilterDtlRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_cust_menu,menu)

        val searchView = MenuItemCompat.getActionView(
            menu.findItem(R.id.action_cust_search)) as SearchView

        searchView.queryHint = "Search $barTitle"

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke refilters the list, and returning false leaves the SearchView's
                // default handling in place.
                adapter.getFilter().filter(newText)
                return false
            }

        })

        return true
    }

    inner class ReportFilterDtlAdapter: RecyclerView.Adapter<ReportFilterDtlViewHolder>() {
        var filter: ReportFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportFilterDtlViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_report_filter_dtl_row,parent,false)

            return ReportFilterDtlViewHolder(view)
        }

        override fun onBindViewHolder(holder: ReportFilterDtlViewHolder, position: Int) {
            holder.titleTxtView.text = arr[position]["d"] as String
            holder.valueTxtView.text = arr[position]["h"] as String

            // position is captured at bind time, so the click returns the "h" of whatever row sits
            // at that index in arr when this holder was bound.
            holder.vm.setOnClickListener {

                val intent = Intent()
                intent.putExtra("value",arr[position]["h"] as String)
                setResult(Activity.RESULT_OK,intent)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
        }

        override fun getItemCount(): Int {
            return arr.size
        }

        // Created lazily on first search over the current list
        fun getFilter(): Filter {
            if(filter == null) {
                // Built once with the list arr holds at that moment and reused for every later
                // search; setFilterList does not rebuild it.
                filter = ReportFilter(arr, this)
            }

            return filter!!
        }

        /**
         * Replaces the activity's arr field and redraws every row, so onBindViewHolder and
         * getItemCount both see the new rows.
         */
        fun setFilterList(tempList: ArrayList<HashMap<Any,Any>>){
            arr = tempList
            notifyDataSetChanged()
        }
    }

    class ReportFilterDtlViewHolder(vm:View): RecyclerView.ViewHolder(vm){
        var titleTxtView: TextView = vm.findViewById(R.id.titleTxtView)
        var valueTxtView : TextView = vm.findViewById(R.id.valueTxtView)
        var vm : View = vm
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }
    /**
     * Sends the toolbar up arrow through onBackPressed, so both ways out leave with the same slide
     * animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}

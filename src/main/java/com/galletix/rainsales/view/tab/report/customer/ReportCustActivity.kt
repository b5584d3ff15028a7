/*
 * Shows a searchable list of customers for a report and returns the customer the user taps to the
 * calling activity. onCreate reads the report type from the intent. A coroutine then shows a
 * progress dialog and loads the matching customer list from DatabaseManager on the IO dispatcher.
 * Back on the main thread, it hands the list to the adapter and puts the count in the title.
 * Typing in the action-bar search view feeds the adapter's filter, and tapping a row sets
 * RESULT_OK with that customer and finishes. onDestroy cancels the load and dismisses its dialog.
 */
package com.galletix.rainsales.view.tab.report.customer

import android.app.Activity
import android.app.ProgressDialog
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.view.adapter.ReportCustFilter

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportCustActivity : AppCompatActivity() {

    /**
     * Report type from the intent extra "reportType": 0, 1 and 2 each pick a list in loadCustList,
     * and any other value leaves custList as the empty list, so the title reads "Customer List
     * (0)".
     */
    var reporType = 0
    var dbManager = DatabaseManager.getInstance(this)
    var custList = ArrayList<Customer>()
    private lateinit var adapter: ReportCustAdapter
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_cust)
        title = "Customer List"
        // initView must run first because reloadDataInRecView uses the lateinit adapter, and
        // initData must come before loadCustList so the query sees the requested type.
        initView()
        initData()
        loadCustList()

    }

    private fun initData() {
        val incomingIntent = intent
        reporType = incomingIntent.getIntExtra("reportType", 0)
    }

    private fun initView() {
        adapter = ReportCustAdapter()
        val recView = findViewById<RecyclerView>(R.id.reportCustRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter
    }

    private fun loadCustList() {
        // The job and dialog are kept in fields so onDestroy can cancel and dismiss them; if the
        // job is cancelled while the query runs, the code after withContext never resumes.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            // show loading panel
            val pDialog = ProgressDialog(this@ReportCustActivity)
            pDialog.setCancelable(false)
            pDialog.setCanceledOnTouchOutside(false)
            pDialog.setMessage("Loading....")
            pDialog.show()
            loadDialog = pDialog

            // get the customer list from database
            withContext(Dispatchers.IO) {
                // pick the list according to the requested report type
                when (reporType) {
                    0 -> {
                        custList = dbManager.getCustListSalesDo()
                    }
                    1 -> {
                        custList = dbManager.custListSalesInv
                    }
                    2 -> {
                        custList = dbManager.getCustListOutstdSO()
                    }
                }
            }

            // reload the recycler view
            reloadDataInRecView()

            // dismiss the loading panel
            pDialog.dismiss()
        }
    }

    fun reloadDataInRecView() {
        // The adapter keeps this same list object, not a copy; for example, 12 customers give the
        // title "Customer List (12)".
        adapter.setCustomerList(custList)
        // update the title
        title = "Customer List (" + custList.size + ")"
    }


    /**
     * Declared inner so that row clicks can call the activity's setResult and finish.
     */
    inner class ReportCustAdapter : RecyclerView.Adapter<ReportCustViewHolder>() {

        private var custList = ArrayList<Customer>()
        var filter: ReportCustFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportCustViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_report_cust_row, parent, false)
            return ReportCustViewHolder(v)
        }

        override fun onBindViewHolder(holder: ReportCustViewHolder, position: Int) {
            val obj_customer = custList[position]
            // Rows are numbered from 1: position 0 shows "1. name (name2) " when name2 is set, and
            // "1. name" otherwise.
            val i = position + 1
            holder.custNameTxtView.text = i.toString() + ". " + obj_customer.cust_name
            if (obj_customer.cust_name2.isNotEmpty()) {
                holder.custNameTxtView.text = i.toString() + ". " + obj_customer.cust_name + " (" + obj_customer.cust_name2 + ") "
            }
            holder.custCodeTxtView.text = obj_customer.cust_code
            val msg = "You choose " + obj_customer.cust_name

            holder.vm.setOnClickListener { view ->
                Toast.makeText(view.context, msg, Toast.LENGTH_SHORT).show()

                val intent = Intent()
                // The caller reads the tapped customer from the "cust" extra of the RESULT_OK
                // intent.
                intent.putExtra("cust", obj_customer)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        fun getFilter(): Filter {
            // The filter is built once, from the list held at the first call; a later
            // setCustomerList does not rebuild it.
            if (filter == null) {
                filter = ReportCustFilter(custList,
                        this)
            }
            return filter!!
        }

        override fun getItemCount(): Int {
            return custList.size
        }

        fun setCustomerList(tempList: ArrayList<Customer>) {
            custList = tempList
            notifyDataSetChanged()
        }
    }

    class ReportCustViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {

        /**
         * vm is the row's root view, so the whole row takes the click; the adapter never sets
         * custImg.
         */
        var custImg: ImageView = vm.findViewById<View>(R.id.custImg) as ImageView
        var custNameTxtView: TextView = vm.findViewById<View>(R.id.custNameTxtView) as TextView
        var custCodeTxtView: TextView = vm.findViewById<View>(R.id.custCodeTxtView) as TextView

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.report_cust_menu, menu)
        val item = menu.findItem(R.id.action_cust_search)
        val searchView = MenuItemCompat.getActionView(item) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String): Boolean {
                // Each change in the query text is passed to the filter; returning false leaves
                // the default handling to SearchView.
                adapter.getFilter().filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        // The dialog is dismissed here because a cancelled load never reaches its own dismiss
        // call.
        loadDialog?.dismiss()
        loadDialog = null
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves like the back button.
        onBackPressed()
        return true
    }
}

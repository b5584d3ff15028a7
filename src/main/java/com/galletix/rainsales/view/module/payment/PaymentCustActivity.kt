/*
 * Shows a searchable list of customers with outstanding amounts read from the database, and opens
 * a payment screen for the tapped customer. onCreate builds the RecyclerView and adapter first,
 * then starts a coroutine that shows a modal progress dialog, reads the list on the IO dispatcher
 * and hands it to the adapter on the main thread. The search box passes every query change to the
 * adapter's filter. onDestroy cancels the load job and dismisses the dialog so neither outlives
 * the activity.
 */
package com.galletix.rainsales.view.module.payment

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
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CustPaymentKnockOff
import com.galletix.rainsales.view.adapter.PaymentCustFilter
import com.galletix.rainsales.view.tab.END_PAY_REQUEST

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentCustActivity : AppCompatActivity() {
    /**
     * Holds the loading coroutine so onDestroy can cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Kept as a field as well as a local so onDestroy can dismiss it if the activity ends while
     * loading.
     */
    private var loadDialog: ProgressDialog? = null

    /**
     * Assigned in initView, which must run before initData because the load finishes by calling
     * reloadDataInRecView.
     */
    private lateinit var adapter: PaymentCustAdapter
    private var dbManager: DatabaseManager = DatabaseManager.getInstance(this)
    private var custList: ArrayList<CustPaymentKnockOff> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_cust)

        setTitle("Payment Customer")

        // Order matters: initData's coroutine uses the adapter that initView creates.
        initView()
        initData()

    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    private fun initData() {
        // Launched on Main so the dialog and the list refresh run on the UI thread; only the query
        // moves to IO.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val pd = ProgressDialog(this@PaymentCustActivity)
            loadDialog = pd
            // Not cancelable, so the list can't be used until the load finishes.
            pd.setCancelable(false)
            pd.setCanceledOnTouchOutside(false)
            pd.setMessage("Loading....")
            pd.show()

            // Load customers off the main thread, then refresh the list on the main thread
            withContext(Dispatchers.IO) {
                custList = dbManager.getCustPaymentKnockOff()
            }
            // If the job was cancelled during the query, withContext throws when it resumes and
            // these lines are skipped, so onDestroy dismisses the dialog instead.
            reloadDataInRecView()
            pd.dismiss()
        }
    }

    private fun initView() {
        adapter = PaymentCustAdapter()

        val rv = findViewById<RecyclerView>(R.id.paymentCustRecView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
    }

    fun reloadDataInRecView() {
        adapter.setCustomerList(custList)
        // With 12 customers loaded the title reads "Payment Customer (12)".
        setTitle("Payment Customer (" + custList.size + ")")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.payment_cust_menu, menu)
        val searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_cust_search)) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke refilters, and returning false leaves the default handling to
                // the SearchView.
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
        // No item is handled here, so every selection falls through to super.
        when (item.itemId) {

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps the row's text views so binding skips repeated lookups; vm is kept to attach the click
     * listener.
     */
    class PaymentCustViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var custNameTxtView: TextView = vm.findViewById(R.id.custNameTxtView) as TextView
        var custCodeTxtView: TextView = vm.findViewById(R.id.custCodeTxtView) as TextView
        var custAmtTxtView: TextView = vm.findViewById(R.id.custAmtTxtView) as TextView
    }

    /**
     * Inner so the click handler can start the payment screen from the outer activity.
     */
    inner class PaymentCustAdapter : RecyclerView.Adapter<PaymentCustViewHolder>() {

        var filter: PaymentCustFilter? = null
        /**
         * Separate from the activity's field with the same name; getItemCount and onBindViewHolder
         * read this list.
         */
        private var custList: ArrayList<CustPaymentKnockOff> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentCustViewHolder {
            var view = LayoutInflater.from(parent.context).inflate(R.layout.list_payment_cust_row, parent, false)

            return PaymentCustViewHolder(view)
        }

        override fun onBindViewHolder(holder: PaymentCustViewHolder, position: Int) {
            val detail = custList[position]

            // Numbering follows the displayed position, so position 0 shows "1. " plus the name.
            holder.custNameTxtView.text = "${position + 1}. ${detail.cust_name}"
            holder.custCodeTxtView.text = detail.cust_code
            // An outstanding amount of 1234.5 shows as "RM 1234.50".
            holder.custAmtTxtView.text = String.format("RM %.2f", detail.outstanding_amt)

            val msg = "You choose ${detail.cust_name}"
            // The listener is replaced on every bind, so a recycled row always opens the customer
            // it currently shows.
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, msg, Toast.LENGTH_SHORT).show()

                val intent = Intent(this@PaymentCustActivity, PaymentActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("isNew", true)
                intent.putExtra("custInfo", detail)
                // The request code END_PAY_REQUEST tags the result that comes back from the
                // payment screen.
                startActivityForResult(intent, END_PAY_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }

        fun getFilter(): Filter {
            if (filter == null) {
                // Built only once, from the list held at the first call, and reused afterwards.
                filter = PaymentCustFilter(custList, this)
            }
            return filter!!
        }

        override fun getItemCount(): Int {
            return custList.size
        }

        fun setCustomerList(tempList: ArrayList<CustPaymentKnockOff>) {
            // The list is not copied: the adapter shares the caller's reference.
            custList = tempList
            notifyDataSetChanged()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
        // Applies the exit animation once the activity is finishing.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the toolbar's up arrow through the same back handling, so both paths use the same
        // exit animation.
        onBackPressed()
        return true
    }


}

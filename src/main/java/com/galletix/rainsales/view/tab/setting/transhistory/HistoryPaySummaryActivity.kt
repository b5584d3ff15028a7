/*
 * Shows one payment's header fields and the list of its detail rows on a read-only screen.
 * onCreate binds the views, takes the Payment from the launching intent and fills the header right
 * away. A coroutine on the main thread then shows a non-cancellable progress dialog and loads the
 * detail rows on the IO dispatcher. After that it refreshes the list and the header. The inner
 * adapter reads payDtlList straight from the activity, so replacing that list and calling
 * reloadDataInRecView must happen together on the main thread. onDestroy cancels the load job and
 * dismisses the dialog so neither lives on after the screen closes.
 */
package com.galletix.rainsales.view.tab.setting.transhistory

import android.app.ProgressDialog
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
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PaymentDtl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryPaySummaryActivity : AppCompatActivity() {

    private lateinit var adapter: HistoryPaySummaryAdapter
    internal var payHdr: Payment = Payment()
    /**
     * The load coroutine replaces this whole list rather than changing it. The adapter reads the
     * field on every bind, so rows show the new data only after notifyDataSetChanged.
     */
    internal var payDtlList: ArrayList<PaymentDtl> = ArrayList()
    /**
     * Kept so onDestroy can cancel the load, because a GlobalScope coroutine is not tied to the
     * activity's lifecycle.
     */
    private var loadJob: Job? = null
    /**
     * Held outside the coroutine so onDestroy can dismiss a dialog that is still showing if the
     * screen closes mid-load.
     */
    private var loadDialog: ProgressDialog? = null

    internal lateinit var dbManager: DatabaseManager

    private lateinit var custInfoBtn: Button
    private lateinit var payAmtTxtView: TextView
    private lateinit var unappAmtTxtView: TextView
    private lateinit var recordTxtView: TextView
    private lateinit var refNoTxtView: TextView
    private lateinit var refDateTxtView: TextView
    private lateinit var payMethodTxtView: TextView
    private lateinit var descTxtView: TextView
    private lateinit var remarkTxtView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_pay_summary)
        title = "Payment History"

        // Order matters: initView must bind the views before initData and setupView write to them,
        // and dbManager must exist before the load queries it.
        initObject()
        initView()
        initData()
        // Fills the header from the intent's Payment at once, so it shows before the detail rows
        // arrive; the load calls it again afterwards.
        setupView()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        val intent = intent
        // The launching intent must carry the Payment under the key "payHdr"; its id selects which
        // detail rows are loaded.
        payHdr = intent.extras.get("payHdr") as Payment

        // Runs on the main dispatcher so the dialog and views can be touched directly; only the
        // database query moves to IO.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@HistoryPaySummaryActivity)
            loadDialog = dialog
            dialog.setCancelable(false) // cannot b canceled
            dialog.setCanceledOnTouchOutside(false) // cannot be canceled
            dialog.setMessage("Loading....")
            dialog.show()

            // withContext suspends until the query returns, so the steps after it see the new
            // list. If loadJob is cancelled, the coroutine stops here before touching the UI.
            withContext(Dispatchers.IO) {
                payDtlList = dbManager.getAllPaymentDtl("payment_dtl", payHdr.id)
            }

            reloadDataInRecView()
            setupView()
            // Dismissed only after the list and header are refreshed, so the user cannot see a
            // half-filled screen.
            dialog.dismiss()
        }
    }

    private fun initView() {
        custInfoBtn = findViewById<Button>(R.id.custInfoBtn)
        payAmtTxtView = findViewById<TextView>(R.id.payAmtTxtView)
        unappAmtTxtView = findViewById<TextView>(R.id.unappAmtTxtView)
        recordTxtView = findViewById<TextView>(R.id.recordTxtView)
        refNoTxtView = findViewById<TextView>(R.id.refNoTxtView)
        refDateTxtView = findViewById<TextView>(R.id.refDateTxtView)
        payMethodTxtView = findViewById<TextView>(R.id.payMethodTxtView)
        descTxtView = findViewById<TextView>(R.id.descTxtView)
        remarkTxtView = findViewById<TextView>(R.id.remarkTxtView)

        adapter = HistoryPaySummaryAdapter()

        val recView = findViewById<RecyclerView>(R.id.paymentListRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter
    }

    /**
     * Writes only header fields from payHdr. Amounts use two decimals, so a total_amt of 12.5
     * shows as 12.50.
     */
    internal fun setupView() {
        // Puts the customer name above the customer code on a second line of the button.
        custInfoBtn.text = payHdr.cust_name + "\n" + payHdr.cust_code
        payAmtTxtView.text = String.format("%.2f", payHdr.total_amt)
        unappAmtTxtView.text = String.format("%.2f", payHdr.unapplied_amt)
        payMethodTxtView.text = payHdr.payment_method
        refNoTxtView.text = payHdr.cheque_number
        refDateTxtView.text = payHdr.cheque_date
        descTxtView.text = payHdr.description
        remarkTxtView.text = payHdr.remark1

    }

    /**
     * Must run after payDtlList is replaced. For example, 3 loaded rows show "3 Record(s)".
     */
    internal fun reloadDataInRecView(){
        adapter.notifyDataSetChanged()
        recordTxtView.text = "${payDtlList.size} Record(s)"
    }

    override fun onDestroy() {
        // Stops a load still in progress so it does not update views or show a dialog after the
        // activity is gone.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    // back button
    override fun onBackPressed() {
        // Sets the slide animations for closing this screen.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * Treats the toolbar's up arrow the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class HistoryPaySummaryAdapter : RecyclerView.Adapter<HistoryPaySummaryViewHolder>() {
        private val thisActivity = this@HistoryPaySummaryActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryPaySummaryViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_payment_row, parent, false)
            return HistoryPaySummaryViewHolder(v)
        }

        override fun onBindViewHolder(holder: HistoryPaySummaryViewHolder, position: Int) {
            // The position indexes payDtlList directly; this holds because getItemCount returns
            // that same list's size.
            val dtl = thisActivity.payDtlList[position]

            val doc_term = dtl.doc_term
            // Numbering is 1-based: position 0 with trans no A1 and term T shows "1. A1 (T)".
            holder.transNoTxtView.text = (position + 1).toString() + ". " + dtl.ko_trans_no + " ($doc_term)"
            holder.transDateTxtView.text = dtl.ko_created_at
            holder.transOutstdTxtView.text = String.format("RM %.2f", dtl.ko_total_amt)
            holder.transPayAmtTxtView.text = String.format("RM %.2f", dtl.ko_pay_amt)
            holder.transOutstdBalTxtView.text = String.format("RM %.2f", dtl.ko_outstanding_amt)
            // Clears any drawables on the paid-amount text, so a reused row shows none.
            holder.transPayAmtTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        }

        override fun getItemCount(): Int {
            return thisActivity.payDtlList.size
        }
    }

    /**
     * Looks up each row's subviews once per holder, so binding does not search the layout again.
     */
    class HistoryPaySummaryViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var transNoTxtView: TextView = vm.findViewById<View>(R.id.transNoTxtView) as TextView
        var transDateTxtView: TextView = vm.findViewById<View>(R.id.transDateTxtView) as TextView
        var transOutstdTxtView: TextView = vm.findViewById<View>(R.id.transOutstdTxtView) as TextView
        var transPayAmtTxtView: TextView = vm.findViewById<View>(R.id.transPayAmtTxtView) as TextView
        var transOutstdBalTxtView: TextView = vm.findViewById<View>(R.id.transOutstdBalTxtView) as TextView
    }
}

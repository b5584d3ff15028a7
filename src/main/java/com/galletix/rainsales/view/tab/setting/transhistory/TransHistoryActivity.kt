/*
 * Shows the stored sales-order and payment history as tabs over one RecyclerView. onCreate builds
 * the tab entries from database counts, adds one tab per entry and loads the list for the first
 * tab. Later tab selections reload through the same two loaders, and both share one adapter and
 * one parent Job. Each loader shows a blocking progress dialog, queries on the IO dispatcher and
 * then refreshes the adapter on the main thread. transTypeID decides both which list is fetched
 * and which list the adapter receives.
 */
package com.galletix.rainsales.view.tab.setting.transhistory

import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransType
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.view.adapter.TransHistoryAdapter

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransHistoryActivity : AppCompatActivity() {

    /**
     * Type id of the tab being shown; 0 means not yet chosen, and setupTransHistoryTab then takes
     * the first entry's id.
     */
    private var transTypeID = 0
    /**
     * Tab positions index this list directly, so its order must match the order in which tabs are
     * added.
     */
    private var transTypeList = ArrayList<TransType>()
    private var selectedTab = 0
    private lateinit var dbManager : DatabaseManager
    private var transList = ArrayList<Trans>()
    private var payList = ArrayList<Payment>()

    private lateinit var settingManager: SettingManager
    private lateinit var tabLayout : TabLayout
    private lateinit var historyAdapter: TransHistoryAdapter
    private lateinit var recView : RecyclerView
    /**
     * Parent of every loading coroutine, so a single cancel in onDestroy stops them all.
     */
    private val loadJob = Job()
    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans_history)
        title = "Transaction History"
        // The order matters: initData needs dbManager from initObject, and setupTransHistoryTab
        // needs tabLayout from initView.
        initObject()
        initData()
        initView()
        setupTransHistoryTab()

        // Type 6 lists payments instead of transactions
        if (transTypeID == 6) {
            getPayList()
        } else {
            getTransList(transTypeID)
        }
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        settingManager = SettingManager.getInstance(this)
    }

    private fun initView() {
        tabLayout = findViewById(R.id.transHistoryTabLayout)
        historyAdapter = TransHistoryAdapter()
        historyAdapter.settingManager = settingManager
        recView = findViewById(R.id.transHistoryRView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = historyAdapter
    }

    private fun initData() {
        val allTransType = dbManager.getAllTransTypeAndCount("trans", 2,
                                                                "Sales Order")
        transTypeList.add(allTransType)
        // The tab label for id 6 reads pay_count, so the count returned for payments is copied
        // into that field.
        transTypeList.add(dbManager.getAllTransTypeAndCount("payment", 6, "Payment").apply { pay_count = trans_count })
    }

    private fun setupTransHistoryTab() {
        for (type in transTypeList) {
            if (transTypeID == 0) {
                transTypeID = type.id
            }
            // A count suffix is added only when the count is above zero, e.g. "Sales Order" with 3
            // records becomes "Sales Order (3)".
            var trans_type = type.trans_type
            if (type.id == 6) {
                if (type.pay_count > 0) {
                    trans_type += " (" + type.pay_count.toString() + ")"
                }
            } else {
                if (type.trans_count > 0) {
                    trans_type += " (" + type.trans_count.toString() + ")"
                }
            }
            // Every branch adds exactly one tab, which keeps tab positions aligned with
            // transTypeList. Id 10 always uses a fixed label with no count.
            when(type.id) {
                1 ->
                    tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_qt))
                2 ->
                    tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_so))
                3 ->
                    tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_iv))
                4 ->
                    tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_cs))
                5 ->
                    tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_cn))
                6 ->
                    tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_or))
                10 ->
                    tabLayout.addTab(tabLayout.newTab().setText("GRN").setIcon(R.drawable.trans_grn))
                else -> {
                    tabLayout.addTab(tabLayout.newTab().setText(trans_type))
                }
            }
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting a tab updates the state but does not reload its list.
            override fun onTabReselected(tab: TabLayout.Tab) {
                val type = transTypeList[tab.position]
                transTypeID = type.id
                selectedTab = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val type = transTypeList[tab.position]
                transTypeID = type.id
                selectedTab = tab.position
                if (transTypeID == 6) {
                    getPayList()
                } else {
                    getTransList(transTypeID)
                }
            }
        })
    }

    private fun getTransList(transTypeID: Int) {
        // This clause is appended to the query's filter, e.g. id 2 gives " AND trans_type = 2".
        val whrSql = " AND trans_type = $transTypeID"

        // The coroutine runs on the main thread so it can show the dialog and touch the adapter.
        // Only the query moves to IO.
        GlobalScope.launch(Dispatchers.Main + loadJob) {
            val dialog = ProgressDialog(this@TransHistoryActivity)
            loadingDialog = dialog
            dialog.apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setMessage("Loading....")
                show()
            }
            // The short pause lets the dialog appear before the query starts.
            delay(150L)

            withContext(Dispatchers.IO) {
                // ORDER BY ID DESC lists the newest rows first. transList is replaced here and
                // read back on the main thread after withContext returns.
                transList = dbManager.getAllTrans("trans", whrSql, " ORDER BY ID DESC")
            }

            reloadHistoryListAdapter()
            dialog.dismiss()
        }
    }

    private fun getPayList() {
        GlobalScope.launch(Dispatchers.Main + loadJob) {
            val dialog = ProgressDialog(this@TransHistoryActivity)
            loadingDialog = dialog
            dialog.apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setMessage("Loading....")
                show()
            }
            delay(300L)

            withContext(Dispatchers.IO) {
                // Payments exclude trans_type 4 and do not depend on the selected tab.
                payList = dbManager.getAllPayment("payment", "AND trans_type <> 4", "ORDER BY ID DESC")
            }

            reloadHistoryListAdapter()
            dialog.dismiss()
        }
    }

    fun reloadHistoryListAdapter() {
        // The adapter is given the type id before its list, so it knows which list it is about to
        // render.
        historyAdapter.transTypeID = transTypeID
        if (transTypeID == 6) {
            historyAdapter.setPayList(payList)
        } else {
            historyAdapter.setTransList(transList)
        }
        historyAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // The job is cancelled first so that no pending load can reach the adapter afterwards.
        // loadingDialog holds only the most recent dialog.
        loadJob.cancel()
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
        // The slide animation is set right after finish so it applies to this activity's exit.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

/*
 * Shows locally held transactions and payments in a tabbed list, and moves records into the main
 * tables once the server has given them new ids. The selected tab's id is kept in transTypeID: the
 * value 6 makes the list, the adapter and the loaders use payList, and any other value makes them
 * use transList. Lists are filled by loader blocks launched on the main dispatcher with this
 * fragment passed in, and the adapter reads the fragment's list fields on every bind. onCreateView
 * must call initObject before initData, because initData needs dbManager and apiManager, and
 * initView before setupOrderTab, because setupOrderTab needs tabLayout. Each update method keeps
 * the same order: set the temp row's status to 3, copy it into the main table, rewrite its ids,
 * then delete the temp rows.
 */
package com.galletix.rainsales.view.tab.order

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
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
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransType
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.utils.MyReceiver
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.view.module.payment.PaymentCustActivity
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.END_PAY_REQUEST

import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Holds the state that the inner adapter and the loaders share: the tab list, the selected type id
 * and the two row lists.
 */
class OrderFragment : Fragment() {

    companion object {
        /**
         * Creates the fragment with transTypeID at 0, which setupOrderTab later replaces with the
         * first tab's id.
         */
        @JvmStatic
        fun newInstance() = OrderFragment()
    }

    private lateinit var recView: RecyclerView

    /**
     * Public and lateinit; initObject sets it in onCreateView, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dbManager: DatabaseManager
    lateinit var apiManager: APIManager
    private lateinit var settingManager: SettingManager
    private lateinit var orderView: View
    private lateinit var orderListAdapter: OrderAdapter
    private lateinit var tabLayout: TabLayout

    /**
     * 6 selects payments and any other value selects transactions of that type; 0 means no tab has
     * been chosen yet.
     */
    var transTypeID = 0
    private var selectedTab = 0
    /**
     * Kept false while reloadOrderTab selects a tab from code, so onTabSelected does not start a
     * second load.
     */
    private var isRefreshTab = true
    /**
     * Index i matches tab position i, which is why the tab listeners can look an entry up by
     * tab.position.
     */
    private var transTypeList = arrayListOf<TransType>()
    /**
     * Replaced as a whole by reloadPaymentOrTransList, so reloadOrderListAdapter has to run after
     * any replacement for the adapter to show it.
     */
    var transList = arrayListOf<Trans>()
    var payList = arrayListOf<Payment>()
    private var myReceiver: BroadcastReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        orderView = inflater.inflate(R.layout.fragment_order, container, false)

        initObject()
        initView()
        initData()
        setupOrderTab()

        // If updateTransID ran before the view was created, its value is kept, because
        // setupOrderTab only fills transTypeID while it is 0.
        if (transTypeID != 6)
            getTransList(transTypeID)
        else
            getPayList()

        return orderView
    }

    private fun initObject() {
        // activity!! throws if the fragment is not attached to an activity.
        dbManager = DatabaseManager.getInstance(activity!!)
        apiManager = APIManager(activity!!)
        settingManager = SettingManager.getInstance(activity!!)
    }

    private fun initData() {
        val sp = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val token = sp.getString("accessToken", "")!!
        // The token is set before any loader is launched, so every request made through apiManager
        // carries it.
        apiManager.setAccessToken(token)

        // Cleared first so that a second onCreateView does not add the entries twice; the two
        // entries become the two tabs, in this order.
        transTypeList.clear()
        var sales_order = dbManager.getAllTransTypeAndCount("temp_trans", 2, "Sales Order")
        transTypeList.add(sales_order)
        // trans_count is copied into pay_count because setupOrderTab and reloadOrderTab read
        // pay_count for the entry with id 6.
        transTypeList.add(dbManager.getAllTransTypeAndCount("temp_payment", 6, "Payment").apply { pay_count = trans_count })
    }

    private fun initView() {
        // Without this call the fragment's menu, and with it onCreateOptionsMenu, would not be
        // used.
        setHasOptionsMenu(true)
        recView = orderView.findViewById(R.id.order_r_view)
        initRecycleView()
        tabLayout = orderView.findViewById(R.id.transTabLayout)
    }

    private fun setupBroadCastReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.galletix.rainsales")
        // Only creates the filter and the receiver instance and stores the receiver in myReceiver.
        myReceiver = MyReceiver()
    }

    private fun setupOrderTab() {
        // Tabs are built only when none exist; after resetTabBar empties the layout, the next call
        // builds them again, otherwise reloadOrderTab only relabels them.
        if (tabLayout.tabCount == 0) {
            for (transType in transTypeList) {
                if (transTypeID == 0)
                    // Only the first entry sets the id, because transTypeID is no longer 0 after
                    // that.
                    transTypeID = transType.id

                // For example, type "Sales Order" with trans_count 3 gives "Sales Order (3)", and
                // a count of 0 leaves the plain name.
                var tabText = transType.trans_type
                if (transType.id == 6) {
                    if (transType.pay_count > 0)
                        tabText = transType.trans_type + " (" + transType.pay_count.toString() + ")"
                } else {
                    if (transType.trans_count > 0)
                        tabText = transType.trans_type + " (" + transType.trans_count.toString() + ")"
                }

                // The id picks the icon; id 10 is always labelled "GRN" whatever its count, and
                // ids not listed get a tab with no icon.
                when(transType.id) {
                    1 -> tabLayout.addTab(tabLayout.newTab().setText(tabText).setIcon(R.drawable.trans_qt))
                    2 -> tabLayout.addTab(tabLayout.newTab().setText(tabText).setIcon(R.drawable.trans_so))
                    3 -> tabLayout.addTab(tabLayout.newTab().setText(tabText).setIcon(R.drawable.trans_iv))
                    4 -> tabLayout.addTab(tabLayout.newTab().setText(tabText).setIcon(R.drawable.trans_cs))
                    5 -> tabLayout.addTab(tabLayout.newTab().setText(tabText).setIcon(R.drawable.trans_cn))
                    6 -> tabLayout.addTab(tabLayout.newTab().setText(tabText).setIcon(R.drawable.trans_or))
                    10 -> tabLayout.addTab(tabLayout.newTab().setText("GRN").setIcon(R.drawable.trans_grn))
                    else -> tabLayout.addTab(tabLayout.newTab().setText(tabText))
                }
            }

            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // Tapping the current tab again updates the state but starts no reload.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    val userObject = transTypeList[tab.position]
                    transTypeID = userObject.id
                    selectedTab = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    val transTypeObject = transTypeList[tab.position]
                    transTypeID = transTypeObject.id
                    selectedTab = tab.position

                    // The choice is saved under "transTypeID" in the same "MyPref" file that holds
                    // the access token.
                    val sp = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    val editor = sp.edit()
                    editor.putInt("transTypeID", transTypeObject.id)
                    editor.apply()

                    // Skipped while reloadOrderTab selects a tab itself, because that method loads
                    // its own data.
                    if (isRefreshTab) {
                        if (transTypeID == 6)
                            getPayList()
                        else
                            getTransList(transTypeID)
                    }
                }
            })
        }
    }

    /**
     * Re-reads the counts, then relabels and selects only the tab whose id equals transTypeID; the
     * other tabs keep their old labels, and if no id matches, no tab is selected.
     */
    fun reloadOrderTab () {
        transTypeList.clear()
        var sales_order = dbManager.getAllTransTypeAndCount("temp_trans", 2, "Sales Order")
        transTypeList.add(sales_order)
        transTypeList.add(dbManager.getAllTransTypeAndCount("temp_payment", 6, "Payment").apply { pay_count = trans_count })
        isRefreshTab = false
        setupOrderTab()
        var tabIndex = 0
        for (transType in transTypeList) {
            if (transType.id == transTypeID) {
                selectedTab = tabIndex
                // Takes tab position and list index to be the same, so the tabs must have been
                // built from this same order of types; !! throws if fewer tabs exist.
                val tab: TabLayout.Tab = tabLayout.getTabAt(selectedTab)!!
                tab.text = transType.trans_type
                if (transType.id == 6) {
                    if (transType.pay_count > 0)
                        tab.text = transType.trans_type + " (" + transType.pay_count.toString() + ")"
                } else {
                    if (transType.trans_count > 0)
                        tab.text = transType.trans_type + " (" + transType.trans_count.toString() + ")"
                }

                // Selecting fires onTabSelected, or onTabReselected if the tab is already
                // selected; either way no load starts, because isRefreshTab is still false.
                tab.select()
                break
            }
            tabIndex++
        }
        isRefreshTab = true
    }

    internal fun getTransList(transTypeID: Int) {
        // The clause starts with AND because it is added to an existing condition; for type 2 it
        // reads " AND trans_type = 2".
        val where = " AND trans_type = $transTypeID"
        // TransListLoader is given as the coroutine block, with this fragment and the filter, and
        // runs on the main thread.
        GlobalScope.launch(Dispatchers.Main, block = TransListLoader(this, where))
    }

    internal fun getPayList() {
        GlobalScope.launch(Dispatchers.Main, block = PayListLoader(this))
    }

    /**
     * Example: local id 15 and server id 1042 make the trans row 15 become 1042 and move trans_dtl
     * rows with trans_id 15 to 1042, and then the temp rows with id 15 are deleted. The copy comes
     * after the status update so that the main row already has status 3, and INSERT ... SELECT *
     * needs the temp and main tables to have the same columns.
     */
    internal fun updateTransactionInfo(transObject: Trans, transID: Long, transNo: String?) {
        // Set temp_trans status to 3
        var contentValues = ContentValues()
        contentValues.put("trans_status_id", 3)
        dbManager.updateTableRow("temp_trans", contentValues, "id = ?", transObject!!.id.toString())

        // Copy temp_trans to main trans
        var query = "INSERT INTO trans SELECT * FROM temp_trans WHERE id = ${transObject!!.id}"
        dbManager.runAnySQLQuery(query)

        // Copy temp_trans_dtl to main trans_dtl
        query = "INSERT INTO trans_dtl SELECT * FROM temp_trans_dtl WHERE trans_id = ${transObject!!.id}"
        dbManager.runAnySQLQuery(query)

        // Update ID and trans_no with server data
        contentValues = ContentValues()
        contentValues.put("id", transID)
        contentValues.put("trans_no", transNo)
        // This matches the local id, so it has to run after the copy and before the temp rows are
        // deleted.
        dbManager.updateTableRow("trans", contentValues, "id = ?", transObject!!.id.toString())

        // Point trans_dtl rows to the server trans ID
        contentValues = ContentValues()
        contentValues.put("trans_id", transID)
        dbManager.updateTableRow("trans_dtl", contentValues, "trans_id = ?", transObject!!.id.toString())

        dbManager.deleteDataFromTable("temp_trans", "WHERE id = ${transObject!!.id}")
        dbManager.deleteDataFromTable("temp_trans_dtl", "WHERE trans_id = ${transObject!!.id}")
    }

    /**
     * Works like updateTransactionInfo for one payment, and also runs the knockoff update before
     * the temp rows are removed.
     */
    internal fun updatePaymentInfo(pay: Payment, transID: Long) {
        // Set temp_payment status to 3
        var contentValues = ContentValues()
        contentValues.put("trans_status_id", 3)
        dbManager.updateTableRow("temp_payment", contentValues, "id = ?", pay!!.id.toString())

        // Copy temp_payment to main payment
        var query = "INSERT INTO payment SELECT * FROM temp_payment WHERE id = ${pay!!.id}"
        dbManager.runAnySQLQuery(query)

        // Copy temp_payment_dtl to main payment_dtl
        query = "INSERT INTO payment_dtl SELECT * FROM temp_payment_dtl WHERE trans_id = ${pay!!.id}"
        dbManager.runAnySQLQuery(query)

        // Update ID with server data
        contentValues = ContentValues()
        contentValues.put("id", transID)
        dbManager.updateTableRow("payment", contentValues, "id = ?", pay!!.id.toString())

        // Point payment_dtl rows to the server payment ID
        contentValues = ContentValues()
        contentValues.put("trans_id", transID)
        dbManager.updateTableRow("payment_dtl", contentValues, "trans_id = ?", pay!!.id.toString())

        // Runs after the main payment row has been given the server id, but passes the local id
        // pay.id.
        dbManager.updateCustomerPaymentKnockoff(pay, pay!!.id)

        dbManager.deleteDataFromTable("temp_payment", "WHERE id = ${pay!!.id}")
        dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = ${pay!!.id}")
    }

    /**
     * For each entry of the server's "payment" array, moves every temp payment tied to the local
     * transaction with that trans_no into payment and payment_dtl, using the entry's payment_id as
     * the new id and serverTransID as the new document id. If several local payments match one
     * entry, they all receive the same server id.
     */
    private fun updatePaymentToHistory(jsonResult: JSONObject, transObject: Trans, serverTransID: Long) {
        if (jsonResult.has("payment")) {
            val paymentArray = jsonResult.getJSONArray("payment")
            if (paymentArray != null) {
                var len = paymentArray.length()
                for (i in 0 until len) {
                    val paymentJsonObject = paymentArray.getJSONObject(i)
                    val invTransNo = paymentJsonObject.optString("trans_no", "")
                    // optLong gives 0 when the entry has no payment_id, and that 0 is then written
                    // as the payment id.
                    val sPaymentID = paymentJsonObject.optLong("payment_id", 0)

                    // Quotes are doubled so the server value stays a string literal
                    val paymentWhere = "AND doc_trans_id = ${transObject.id} AND trans_no = '" + invTransNo.replace("'", "''") + "' "
                    val paymentList = dbManager.getAllPayment("temp_payment", paymentWhere, "ORDER BY ID")
                    if (paymentList != null) {
                        for (payObj in paymentList) {
                            // Set payment status to 3
                            var contentValues = ContentValues()
                            contentValues.put("trans_status_id", 3)
                            dbManager.updateTableRow("temp_payment", contentValues, "id = ?", payObj.id.toString())

                            // Copy temp_payment to main payment
                            var query = "INSERT INTO payment SELECT * FROM temp_payment WHERE id = ${payObj.id}"
                            dbManager.runAnySQLQuery(query)

                            // Copy temp_payment_dtl to main payment_dtl
                            query = "INSERT INTO payment_dtl SELECT * FROM temp_payment_dtl WHERE trans_id = ${payObj.id}"
                            dbManager.runAnySQLQuery(query)

                            // Update ID and doc_trans_id with server data
                            contentValues = ContentValues()
                            contentValues.put("id", sPaymentID)
                            contentValues.put("doc_trans_id", serverTransID)
                            dbManager.updateTableRow("payment", contentValues, "id = ?", payObj.id.toString())

                            // Point payment_dtl rows to the server IDs
                            contentValues = ContentValues()
                            contentValues.put("ko_trans_id", serverTransID)
                            contentValues.put("trans_id", sPaymentID)
                            // Detail rows are found by the local payment id; both the knocked-off
                            // transaction id and the owning payment id are rewritten.
                            dbManager.updateTableRow("payment_dtl", contentValues, "trans_id = ?", payObj.id.toString())

                            dbManager.deleteDataFromTable("temp_payment", "WHERE id = ${payObj!!.id}")
                            dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = ${payObj!!.id}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Relabels the tabs, then queries the database directly rather than through a loader, and
     * refreshes the list.
     */
    fun reloadPaymentOrTransList() {
        reloadOrderTab()
        if (transTypeID != 6)
            transList = dbManager.getAllTrans("", " AND trans_type = $transTypeID", " ORDER BY ID ASC")
        else
            payList = dbManager.getAllPayment("", "", " ORDER BY ID ASC")

        reloadOrderListAdapter()
    }

    /**
     * Only sets the field; no tab is selected and nothing is loaded until setupOrderTab,
     * reloadOrderTab or a load reads the new value.
     */
    fun updateTransID(transID: Int) {
        transTypeID = transID
    }

    /**
     * transTypeID is left as it is, so a rebuild by setupOrderTab keeps the current type instead
     * of taking the first tab's id.
     */
    fun resetTabBar() {
        selectedTab = 0
        tabLayout.removeAllTabs()
    }

    private fun initRecycleView() {
        // The adapter is an inner class, so it reads transList and payList from this fragment each
        // time.
        orderListAdapter = OrderAdapter()
        val mLayoutManager = LinearLayoutManager(context)
        recView.layoutManager = mLayoutManager
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = orderListAdapter
    }

    internal fun reloadOrderListAdapter() {
        orderListAdapter.notifyDataSetChanged()
    }

    private fun isOnline(): Boolean {
        val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        // Returns false when there is no active network and when the active network is not
        // connected.
        return netInfo != null && netInfo.isConnected
    }

    private fun sendDataToServer() {
        var orderDetailArray = ""

        // The send runs as a SendDataLoader block on the main dispatcher, with this fragment and
        // orderDetailArray.
        GlobalScope.launch(Dispatchers.Main, block = SendDataLoader(this, orderDetailArray))
    }

    private fun sendPaymentDataToServer() {
        val userHasCompanyList = dbManager.getAllUserHasCompany()
        var companyID = 0
        for (userHasCompany in userHasCompanyList) {
            // companyID ends as the id of the last row returned, and stays 0 when there are no
            // rows.
            companyID = userHasCompany.id
        }

        val orderDetailArray = ""

        // The two values are wrapped in Ref.IntRef and Ref.ObjectRef holders and passed to the
        // two-argument sendPaymentDataToServer.
        GlobalScope.launch(Dispatchers.Main) { sendPaymentDataToServer(Ref.IntRef().apply { element = companyID }, Ref.ObjectRef<String>().apply { element = orderDetailArray }) }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.orderfragment_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Sending checks, in this order, the connection, then whether the current list has rows, then
     * asks the user to confirm; both menu items return true once handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var onReturn = false

        when (item!!.itemId) {
            R.id.action_send_order -> {

                if (isOnline()) {
                    if (transTypeID != 6) {
                        // Checks transList, the list the adapter shows on a tab other than 6.
                        if (transList.size == 0) {
                            Toast.makeText(context, "No transaction found", Toast.LENGTH_SHORT).show()
                            return true
                        }

                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Send Transaction")
                        builder.setMessage("Do you want to send all transactions?")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { di, i ->
                                    sendDataToServer()
                                }
                                .setNegativeButton("Cancel", OnCancelClickListener)
                        val alertdialog = builder.create()
                        alertdialog.show()
                    } else {
                        if (payList.size == 0) {
                            Toast.makeText(context, "No transaction found", Toast.LENGTH_SHORT).show()
                            return true
                        }

                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Send Transaction")
                        builder.setMessage("Do you want to send all transactions?")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { di, i ->
                                    sendPaymentDataToServer()
                                }
                                .setNegativeButton("Cancel", OnCancelClickListenerAlt)
                        val alertdialog = builder.create()
                        alertdialog.show()
                    }
                } else {
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                }

                onReturn = true
            }
            R.id.action_new_order -> {
                // The payment screen is started through the activity, so its result with
                // END_PAY_REQUEST goes to the activity; the other branch casts the activity to
                // MainActivity and throws ClassCastException under any other host.
                if (transTypeID == 6) activity!!.startActivityForResult(Intent(activity, PaymentCustActivity::class.java), END_PAY_REQUEST) else
                (activity as MainActivity).addNewTrans()
                onReturn = true
            }
            else -> onReturn = super.onOptionsItemSelected(item)
        }

        return onReturn
    }

    /**
     * Chooses between payList and transList through transTypeID at each bind, so after transTypeID
     * changes the matching list must be loaded and notifyDataSetChanged called.
     */
    inner class OrderAdapter : RecyclerView.Adapter<OrderViewHolder>() {
        val orderFrag = this@OrderFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_order_row, parent, false)
            return OrderViewHolder(view)
        }

        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            if (transTypeID == 6) {
                val payObject = orderFrag!!.payList[position]

                // Rows are numbered from 1: position 0 with trans_no "SO1" shows "1. SO1", and an
                // empty trans_no shows "1. -".
                var rowNo = position+1
                if (payObject.trans_no.length > 0)
                    holder!!.transNoTxt.text = rowNo.toString() + ". " + payObject.trans_no
                else
                    holder!!.transNoTxt.text = rowNo.toString() + ". -"

                holder!!.custInfoTxt.text = "(" + payObject.cust_code + ") " + payObject.cust_name

                // The colour is set back to gray on every bind because holders are reused, and a
                // red or orange colour from an earlier row would otherwise remain.
                holder.totalAmtTxt.setTextColor(Color.GRAY)
                // A cancelled row shows "Cancelled" even if it is also confirmed.
                if (payObject.is_cancelled == 1) {
                    holder.totalAmtTxt.text = "Cancelled"
                    holder.totalAmtTxt.setTextColor(Color.RED)
                } else if (payObject.is_confirm == 1) {
                    holder.totalAmtTxt.text = "Confirmed"
                    holder.totalAmtTxt.setTextColor(Color.rgb(255, 165, 0))
                } else {
                    // Formats with two decimals in the default locale; 12.5 shows "Total : 12.50".
                    holder!!.totalAmtTxt.text = "Total : " + String.format("%.2f", payObject.total_amt)
                }
                holder!!.createdAtTxt.text = payObject.created_at

                holder.vm.setOnClickListener(EditPaymentClickListener(this, payObject))
                holder.vm.setOnLongClickListener(PaymentLongClickListener(this, payObject))
            } else {
                val orderObject = orderFrag!!.transList[position]

                var rowNo = position+1
                if (orderObject.trans_no.length > 0)
                    holder!!.transNoTxt.text = rowNo.toString() + ". " + orderObject.trans_no
                else
                    holder!!.transNoTxt.text = rowNo.toString() + ". -"

                holder!!.custInfoTxt.text = "(" + orderObject.cust_code + ") " + orderObject.cust_name

                holder.totalAmtTxt.setTextColor(Color.GRAY)
                if (orderObject.is_cancelled == 1) {
                    holder.totalAmtTxt.text = "Cancelled"
                    holder.totalAmtTxt.setTextColor(Color.RED)
                } else if (orderObject.is_confirm == 1) {
                    holder.totalAmtTxt.text = "Confirmed"
                    holder.totalAmtTxt.setTextColor(Color.rgb(255, 165, 0))
                } else {
                    // The real amount replaces "Total : 0.00" only when checkCustSetting returns
                    // true for price_hide with "0".
                    holder!!.totalAmtTxt.text = "Total : 0.00"
                    if (orderFrag!!.settingManager.checkCustSetting(Settings.price_hide.sID, "0"))
                        holder!!.totalAmtTxt.text = "Total : " + String.format("%.2f", orderObject.total_amt)


                }
                holder!!.createdAtTxt.text = orderObject.created_at

                // Each listener gets the adapter and the row object it was bound with, so a reused
                // holder gets new listeners for its new row.
                holder.vm.setOnClickListener(EditTransClickListener(this, orderObject))
                holder.vm.setOnLongClickListener(TransLongClickListener(this, orderObject))
            }
        }

        /**
         * Uses the same switch on transTypeID as onBindViewHolder, so the count and the bound list
         * always come from the same source.
         */
        override fun getItemCount(): Int {
            if (transTypeID == 6)
                return orderFrag!!.payList.size
            else
                return orderFrag!!.transList.size
        }
    }

    /**
     * Looks up the four text views once per inflated row, so a reused holder does not search for
     * them again when it is bound.
     */
    class OrderViewHolder (vm: View) : RecyclerView.ViewHolder(vm) {
        var vm: View

        var transNoTxt: TextView
        var custInfoTxt: TextView
        var totalAmtTxt: TextView
        var createdAtTxt: TextView
        init {
            this.vm = vm
            transNoTxt = vm.findViewById(R.id.transNoTxt)
            custInfoTxt = vm.findViewById(R.id.custInfoTxt)
            totalAmtTxt = vm.findViewById(R.id.totalAmtTxt)
            createdAtTxt = vm.findViewById(R.id.createdAtTxt)
        }

    }

}

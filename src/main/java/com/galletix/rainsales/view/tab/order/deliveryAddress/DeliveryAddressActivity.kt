/*
 * Lets the user pick one of a customer's delivery branch addresses for the transaction passed in
 * under the "trans" extra. onCreate first gets the database manager, then loads the matching
 * branch rows, then builds the list. The adapter reads the activity's list and transaction
 * directly. Tapping a row copies that branch's contact fields into the transaction, writes them to
 * the matching temp_trans row and returns the updated transaction with RESULT_OK.
 */
package com.galletix.rainsales.view.tab.order.deliveryAddress

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CustomerInfo
import com.galletix.rainsales.model.Trans
import java.io.Serializable

class DeliveryAddressActivity: AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var adapter: DeliveryAddressAdapter
    private lateinit var rv: RecyclerView
    /**
     * Replaced as a whole in initData; the adapter reads this field for both its count and its
     * rows.
     */
    private var dAddressArr = ArrayList<CustomerInfo>()
    /**
     * Replaced by the transaction from the intent; the click handler changes it and sends it back.
     */
    var trans = Trans()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_address)

        title = "Select Delivery Address"

        // initObject must run first: initData uses dbManager, and reading an unset lateinit
        // property throws.
        initObject()
        initData()
        initView()

    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        val intent = this.intent
        trans = intent.extras.get("trans") as Trans
        // Only delivery branches (type 'D') of the transaction's company and customer. cust_code
        // is quoted and escaped, so a code O'Neil becomes 'O''Neil'. company_id is inserted as it
        // stands.
        val filter = "WHERE company_id = "+trans.company_id+" AND cust_code = "+DatabaseUtils.sqlEscapeString(trans.cust_code.toString())+" AND branch_type = 'D'"
        val orderBy = "ORDER BY Seq ASC"
        dAddressArr = dbManager.getCustomerInfo(filter, orderBy)
    }

    private fun initView() {
        adapter = DeliveryAddressAdapter()
        rv = findViewById(R.id.deliveryAddrRecView) as RecyclerView
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
    }

    /**
     * No result is set on this path, so the caller receives RESULT_CANCELED and temp_trans is left
     * as it was.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar Up arrow takes the same path as Back; returning true marks it handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class DeliveryAddressAdapter: RecyclerView.Adapter<DeliveryAddressViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryAddressViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val cellForRow = layoutInflater.inflate(R.layout.list_delivery_address, parent, false)
            return DeliveryAddressViewHolder(cellForRow)
        }

        override fun onBindViewHolder(holder: DeliveryAddressViewHolder, position: Int) {
            val info = dAddressArr[position]

            holder.branchNameTxtView.setText(info.branch_name)
            // The four address lines are joined with single spaces; a null field is printed by
            // String.format as the text "null".
            holder.dAddrTxtView.setText(java.lang.String.format("%s %s %s %s", info.address1, info.address2, info.address3, info.address4))

            // The listener is set again on every bind, so a recycled row always captures the info
            // for its current position.
            holder.vm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(item: View?) {
                    // Copy the chosen branch address into the transaction, save it and return it
                    trans.d_address1 = info.address1
                    trans.d_address2 = info.address2
                    trans.d_address3 = info.address3
                    trans.d_address4 = info.address4
                    trans.d_phone = info.phone1
                    trans.d_fax = info.fax1
                    trans.d_email = info.email
                    trans.d_attention = info.attention

                    val values = ContentValues()
                    values.put("d_address1",trans.d_address1)
                    values.put("d_address2",trans.d_address2)
                    values.put("d_address3",trans.d_address3)
                    values.put("d_address4",trans.d_address4)
                    values.put("d_phone",trans.d_phone)
                    values.put("d_fax",trans.d_fax)
                    values.put("d_email",trans.d_email)
                    values.put("d_attention",trans.d_attention)
                    // Only the eight delivery columns of the temp_trans row whose id matches the
                    // transaction are changed.
                    dbManager.updateTableRow("temp_trans", values,"id = ?", trans.id.toString())

                    val intent = Intent()
                    // The cast selects the Serializable overload of putExtra; the caller reads the
                    // result under the same "trans" key it sent.
                    intent.putExtra("trans", trans as Serializable)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

            })
        }

        /**
         * An empty query result gives an empty list and no rows.
         */
        override fun getItemCount(): Int {
            return dAddressArr.size
        }
    }

    /**
     * Each inflated row looks up its two TextViews once; vm is the row root and also serves as the
     * click target.
     */
    class DeliveryAddressViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
        var branchNameTxtView = vm.findViewById(R.id.branchNameTxtView) as TextView
        var dAddrTxtView = vm.findViewById(R.id.dAddrTxtView) as TextView
    }
}

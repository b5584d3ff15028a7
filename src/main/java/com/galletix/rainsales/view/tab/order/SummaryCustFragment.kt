/*
 * Shows one Trans's customer and delivery details on an order summary screen and saves delivery
 * edits as they are typed. The customer fields are filled once from trans when the view is built.
 * Each of the seven delivery fields gets a TextWatcher that copies its text into trans and writes
 * that one column to the temp_trans row whose id is trans.id. The edit button sends trans to
 * DeliveryAddressActivity; an OK result replaces trans, refills the delivery fields and hands the
 * new object to the hosting CartListingActivity. trans must be assigned before onCreateView,
 * because that is when the fields read it.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.view.tab.order.deliveryAddress.DeliveryAddressActivity
import com.galletix.rainsales.view.tab.END_DELIVERY_ADDRESS_REQUEST

import java.io.Serializable

/**
 * Bundle keys that newInstance writes and onCreate reads back into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SummaryCustFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Assigned in onCreate, which runs before onCreateView, so it is ready before any watcher can
     * fire.
     */
    private lateinit var dbManager: DatabaseManager
    /**
     * Stays null until onCreateView runs, so updateDeliveryInfo and onActivityResult must only run
     * after the view exists, or the !! throws.
     */
    private var summaryCustView: View? = null
    /**
     * Public so the host can set the transaction before the view is built; onActivityResult swaps
     * in the object returned by the address screen.
     */
    var trans = Trans()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // The fragment is attached by the time onCreate runs, so activity is non-null here.
        dbManager = DatabaseManager.getInstance(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        summaryCustView = inflater.inflate(R.layout.fragment_summary_cust, container, false)

        // These customer fields are only filled here and have no watchers, so edits to them do not
        // reach trans or the database.
        summaryCustView!!.findViewById<EditText>(R.id.custCodeEditTxt).setText(trans.cust_code)
        summaryCustView!!.findViewById<EditText>(R.id.custNameEditTxt).setText(trans.cust_name)
        summaryCustView!!.findViewById<EditText>(R.id.custAgentEditTxt).setText(trans.agent)
        summaryCustView!!.findViewById<EditText>(R.id.custTermsEditTxt).setText(trans.term)
        summaryCustView!!.findViewById<EditText>(R.id.custAddress1EditTxt).setText(trans.address1)
        summaryCustView!!.findViewById<EditText>(R.id.custAddress2EditTxt).setText(trans.address2)
        summaryCustView!!.findViewById<EditText>(R.id.custAddress3EditTxt).setText(trans.address3)
        summaryCustView!!.findViewById<EditText>(R.id.custAddress4EditTxt).setText(trans.address4)
        summaryCustView!!.findViewById<EditText>(R.id.custPhoneEditTxt).setText(trans.phone)
        summaryCustView!!.findViewById<EditText>(R.id.custEmailEditTxt).setText(trans.email)
        summaryCustView!!.findViewById<EditText>(R.id.custAttentionEditTxt).setText(trans.attention)

        // Delivery address
        summaryCustView!!.findViewById<Button>(R.id.btnEditDAddress).setOnClickListener {
            val intent = Intent(context, DeliveryAddressActivity::class.java)
            // If a DeliveryAddressActivity is already on top of the task, it is reused instead of
            // a second one being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The cast picks the Serializable overload of putExtra; the screen returns the
            // transaction under the same "trans" key.
            intent.putExtra("trans", trans as java.io.Serializable)
            // Started from the fragment, not the activity, so the result comes back to this
            // fragment's onActivityResult with this request code.
            startActivityForResult(intent, END_DELIVERY_ADDRESS_REQUEST)
        }
        val custDAddress1EditTxt = summaryCustView!!.findViewById<EditText>(R.id.custDAddress1EditTxt)
        // The text is set before the watcher is attached, so this first fill does not trigger a
        // database write.
        custDAddress1EditTxt.setText(trans.d_address1)
        custDAddress1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // onTextChanged fires on every edit, so typing "Main" issues four single-column
                // updates and the row ends with "Main".
                trans.d_address1 = s.toString()

                val values = ContentValues()
                values.put("d_address1", trans.d_address1)
                // Only the d_address1 column of the temp_trans row with the matching id changes;
                // the other columns keep their stored values.
                dbManager!!.updateTableRow("temp_trans",
                        values,
                        "id = ?",
                        trans.id.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Same pattern as the first delivery line, writing d_address2 to the matching row.
        val custDAddress2EditTxt = summaryCustView!!.findViewById<EditText>(R.id.custDAddress2EditTxt)
        custDAddress2EditTxt.setText(trans.d_address2)
        custDAddress2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_address2 = s.toString()

                val values = ContentValues()
                values.put("d_address2", trans.d_address2)
                dbManager!!.updateTableRow("temp_trans",
                        values,
                        "id = ?",
                        trans.id.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Same pattern, writing d_address3.
        val custDAddress3EditTxt = summaryCustView!!.findViewById<EditText>(R.id.custDAddress3EditTxt)
        custDAddress3EditTxt.setText(trans.d_address3)
        custDAddress3EditTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_address3 = s.toString()

                val values = ContentValues()
                values.put("d_address3", trans.d_address3)
                dbManager!!.updateTableRow("temp_trans",
                        values,
                        "id = ?",
                        trans.id.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Same pattern, writing d_address4.
        val custDAddress4EditTxt = summaryCustView!!.findViewById<EditText>(R.id.custDAddress4EditTxt)
        custDAddress4EditTxt.setText(trans.d_address4)
        custDAddress4EditTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_address4 = s.toString()

                val values = ContentValues()
                values.put("d_address4", trans.d_address4)
                dbManager!!.updateTableRow("temp_trans",
                        values,
                        "id = ?",
                        trans.id.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Same pattern, writing d_phone.
        val custDPhoneEditTxt = summaryCustView!!.findViewById<EditText>(R.id.custDPhoneEditTxt)
        custDPhoneEditTxt.setText(trans.d_phone)
        custDPhoneEditTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_phone = s.toString()

                val values = ContentValues()
                values.put("d_phone", trans.d_phone)
                dbManager!!.updateTableRow("temp_trans",
                        values,
                        "id = ?",
                        trans.id.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Same pattern, writing d_email.
        val custDEmailEditTxt = summaryCustView!!.findViewById<EditText>(R.id.custDEmailEditTxt)
        custDEmailEditTxt.setText(trans.d_email)
        custDEmailEditTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_email = s.toString()

                val values = ContentValues()
                values.put("d_email", trans.d_email)
                dbManager!!.updateTableRow("temp_trans",
                        values,
                        "id = ?",
                        trans.id.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Same pattern, writing d_attention.
        val custDAttentionEditTxt = summaryCustView!!.findViewById<EditText>(R.id.custDAttentionEditTxt)
        custDAttentionEditTxt.setText(trans.d_attention)
        custDAttentionEditTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_attention = s.toString()

                val values = ContentValues()
                values.put("d_attention", trans.d_attention)
                dbManager!!.updateTableRow("temp_trans",
                        values,
                        "id = ?",
                        trans.id.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // The same view is kept in summaryCustView so updateDeliveryInfo can find the fields again
        // later.
        return summaryCustView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result, or any other request code, leaves trans and the fields as they were.
        if (requestCode == END_DELIVERY_ADDRESS_REQUEST && resultCode == Activity.RESULT_OK) {
            // An OK result must carry the "trans" extra, or the !! throws. The returned object
            // replaces the field, so the watchers, which read trans when they fire, write to the
            // returned transaction's id from now on.
            trans = data!!.getSerializableExtra("trans") as Trans
            // Each setText there fires that field's watcher, so all seven delivery columns are
            // written back to temp_trans with the returned values.
            updateDeliveryInfo()
            // Casting to a nullable type yields null only when no activity is attached; a host of
            // any other type throws ClassCastException.
            val activity = activity as CartListingActivity?
            activity?.updateObject(trans)
        }
    }

    /**
     * Refills only the delivery fields from the current trans. Because the watchers are already
     * attached, each field also saves its column to temp_trans.
     */
    fun updateDeliveryInfo() {
        summaryCustView!!.findViewById<EditText>(R.id.custDAddress1EditTxt).setText(trans.d_address1)
        summaryCustView!!.findViewById<EditText>(R.id.custDAddress2EditTxt).setText(trans.d_address2)
        summaryCustView!!.findViewById<EditText>(R.id.custDAddress3EditTxt).setText(trans.d_address3)
        summaryCustView!!.findViewById<EditText>(R.id.custDAddress4EditTxt).setText(trans.d_address4)
        summaryCustView!!.findViewById<EditText>(R.id.custDPhoneEditTxt).setText(trans.d_phone)
        summaryCustView!!.findViewById<EditText>(R.id.custDEmailEditTxt).setText(trans.d_email)
        summaryCustView!!.findViewById<EditText>(R.id.custDAttentionEditTxt).setText(trans.d_attention)
    }

    companion object {
        /**
         * Exposed as a static method so Java callers can call SummaryCustFragment.newInstance
         * directly.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                SummaryCustFragment().apply {
                    // The strings travel in the arguments bundle, which the framework keeps when
                    // it recreates the fragment, and onCreate reads them from there.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}

/*
 * Shows the result screen for a finished payment and, once it is created, uploads the Payment
 * passed in the intent. onCreate runs its steps in a fixed order. Views and managers are set up
 * first, then the intent data and the access token, then the hidden-state layout, then the upload.
 * The upload coroutine shows a progress dialog and reads the next transaction number on the IO
 * dispatcher. It then posts the payment, and on success moves the local temp rows into the
 * permanent payment tables under the server id. The post callback and setupView share isSent,
 * which decides whether the thank-you details are visible.
 */
package com.galletix.rainsales.view.module.payment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.END_PAY_REQUEST

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentCompleteActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var apiManager: APIManager

    private lateinit var tickImgView: ImageView
    private lateinit var thanksTxt: TextView
    private lateinit var payNumberTxt: TextView
    private lateinit var payAmtTxt: TextView
    private lateinit var homeBtn: Button

    /**
     * Only the post callback changes this, so the confirmation details start hidden and appear
     * only after a successful post.
     */
    private var isSent = false
    /**
     * Placeholder until initData replaces it with the Payment from the intent extras, which every
     * later step reads.
     */
    private var payHdr = Payment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_complete)
        title = "Payment Complete"

        initObject()
        initView()
        initData()
        setupView()
        setupOnClickListener()
        // Runs last because it needs payHdr, the access token and the views set by the calls
        // above.
        sendPaymentDataToServer()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        apiManager = APIManager(this)
    }

    private fun initData() {
        val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Falls back to an empty string when no token is stored under "accessToken".
        apiManager.accessToken = pref.getString("accessToken", "")
        // The cast fails if the "payHdr" extra is missing or is not a Payment.
        payHdr = intent.extras["payHdr"] as Payment
    }

    private fun initView() {
        tickImgView = findViewById(R.id.tickImgView)
        thanksTxt = findViewById(R.id.thanksTxt)
        payNumberTxt = findViewById(R.id.payNumberTxt)
        payAmtTxt = findViewById(R.id.payAmtTxt)
        homeBtn = findViewById(R.id.homeBtn)
    }

    internal fun setupView() {
        if (isSent) {
            tickImgView.visibility = View.VISIBLE
            thanksTxt.visibility = View.VISIBLE
            payAmtTxt.visibility = View.VISIBLE
            payNumberTxt.visibility = View.VISIBLE

            thanksTxt.text = "Thank you for your payment"
            // Two decimals are shown, so 12.5 is displayed as "12.50".
            payAmtTxt.text = String.format("%.2f", payHdr.total_amt)
            payNumberTxt.text = "Your Payment No. is " + payHdr.trans_no

        } else {
            tickImgView.visibility = View.INVISIBLE
            thanksTxt.visibility = View.INVISIBLE
            payAmtTxt.visibility = View.INVISIBLE
            payNumberTxt.visibility = View.INVISIBLE

            thanksTxt.text = ""
            payAmtTxt.text = ""
            payNumberTxt.text = ""
        }
    }

    private fun setupOnClickListener() {
        homeBtn.setOnClickListener {
            val i = Intent(this, MainActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and the
            // activities above it, this one included, are finished.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            i.putExtra("EXIT", true)
            startActivityForResult(i, END_PAY_REQUEST)
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    /**
     * The empty body makes the back key do nothing, so homeBtn is the way out.
     */
    override fun onBackPressed() {
    }

    /**
     * Returns true without navigating, so the up button has no effect either.
     */
    override fun onSupportNavigateUp(): Boolean {
        return true
    }

    private fun sendPaymentDataToServer() {
        // Ends as the id of the last row returned, or 0 when there are none.
        var pivotID = 0
        val ownComList = dbManager.getAllUserHasCompany()
        for (ownCom in ownComList) {
            pivotID = ownCom.id
        }

        var response = ""

        // Runs on Main so the dialogs can be built directly; only the database and network work
        // moves to IO.
        GlobalScope.launch(Dispatchers.Main) {

            val progressDialog = ProgressDialog(this@PaymentCompleteActivity)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage("Start Sending...")
            progressDialog.show()

            withContext(Dispatchers.IO) {
                // Needed because this block runs on an IO thread.
                runOnUiThread {
                    progressDialog.setMessage("Sending data...1/1")
                }

                // With an empty trans_no nothing is posted, response stays empty and isSent stays
                // false.
                if (payHdr.trans_no.isNotEmpty()) {
                    // For example, trans_type 2 and pivotID 5 give "WHERE trans_type_id = 2 AND
                    // pivot_id = 5".
                    val sql = "WHERE trans_type_id = " + payHdr.trans_type + " AND pivot_id = " + pivotID
                    var nextTransNo = 0
                    val allTransNos = dbManager.getTransNumber(sql)
                    // Only the first matching number is used
                    for (transNos in allTransNos) {
                        nextTransNo = transNos.next_number
                        break
                    }
                    // nextTransNo stays 0 when no row matches.
                    apiManager.postPaymentDataAPI(payHdr, nextTransNo) { result, payID, isPosted ->
                        if (isPosted) {
                            isSent = true
                            response += payHdr.trans_no + " - Sent successful \n"
                            updatePaymentInfo(payHdr, payID)
                        } else {
                            isSent = false
                            response += payHdr.trans_no + " - Failed to send \n"
                        }
                    }

                }
            }

            // Shows whatever text the callback has added to response by the time the IO block
            // returns.
            val builder = AlertDialog.Builder(this@PaymentCompleteActivity)
            builder.setTitle("Send Status")
                    .setMessage(response)
                    .setCancelable(false)
                    .setPositiveButton("Ok") { _, _ ->
                        response = ""
                    }
            val dialog = builder.create()
            dialog.show()

            // Redraws from isSent as it stands after the IO block.
            setupView()
            progressDialog.dismiss()
        }
    }

    /**
     * The order matters. The status is set to 3 before the copy, so the copied row carries it. The
     * copies use SELECT *, so the temp and permanent tables need matching columns. Rows are
     * re-keyed to the server id only after copying. The temp rows are deleted last, keyed by the
     * old local id pay.id.
     */
    internal fun updatePaymentInfo(pay: Payment, transID: Long) {

        // Update temp payment header
        val updCustomerValues = ContentValues()
        updCustomerValues.put("trans_status_id", 3)
        dbManager.updateTableRow("temp_payment", updCustomerValues, "id = ?", pay.id.toString())

        // copy temp payment header to payment header
        val paymentHdrCopy = "INSERT INTO payment SELECT * FROM temp_payment WHERE id = " + pay.id
        dbManager.runAnySQLQuery(paymentHdrCopy)

        // copy temp payment detail to payment detail
        val paymentDtlCopy = "INSERT INTO payment_dtl SELECT * FROM temp_payment_dtl WHERE trans_id = " + pay.id
        dbManager.runAnySQLQuery(paymentDtlCopy)

        // Update server transaction id to payment header
        updCustomerValues.clear()
        updCustomerValues.put("id", transID)
        // Matches on the old local id, which the copy kept, and replaces it with the server id.
        dbManager.updateTableRow("payment", updCustomerValues, "id = ?", pay.id.toString())

        // Update server transaction id to payment detail
        updCustomerValues.clear()
        updCustomerValues.put("trans_id", transID)
        dbManager.updateTableRow("payment_dtl", updCustomerValues, "trans_id = ?", pay.id.toString())

        // Update processed customer data
        dbManager.updateCustomerPaymentKnockoff(pay, pay.id)

        // Delete payment data in temp table
        dbManager.deleteDataFromTable("temp_payment", "WHERE id = " + pay.id)
        // Delete payment detail data in temp table
        dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = " + pay.id)
    }
}

/*
 * Shows a payment header with its detail lines for review, lets the user edit the reference
 * number, reference date, description, remark and payment method, and then save a draft, send,
 * preview, cancel or discard the payment. onCreate binds the views, reads the header and the
 * payment-method list, and then loads the detail rows off the main thread into payDtlList, which
 * the inner adapter reads directly. setupView copies header fields into the widgets and runs again
 * whenever payHdr is replaced. Before a payment leaves this screen, updateViewDataInDb copies the
 * widget values and the chosen method and journal back into payHdr and stores them, and
 * generateTransNo first assigns a transaction number when none exists. Adding more lines goes
 * through PaymentActivity, whose result replaces payHdr and reloads the detail rows.
 */
package com.galletix.rainsales.view.module.payment

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PaymentDtl
import com.galletix.rainsales.model.PaymentMethod
import com.galletix.rainsales.model.TransNumber
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.END_EDIT_PAY_REQUEST
import com.galletix.rainsales.view.tab.END_PAY_REQUEST
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentSummaryActivity : AppCompatActivity() {
    private lateinit var adapter: PaymentSummaryAdapter
    private lateinit var payAmtTxtView: TextView
    private lateinit var unappAmtTxtView: TextView
    private lateinit var recordTxtView: TextView
    private lateinit var refNoEditTxt: EditText
    private lateinit var refDateEditTxt: EditText
    private lateinit var descEditTxt: EditText
    private lateinit var remarkEditTxt: EditText
    private lateinit var custInfoBtn: Button
    private lateinit var confirmPayBtn: Button
    private lateinit var payMethodSpinner: Spinner

    /**
     * True when the detail rows arrive in the launching intent rather than from temp_payment_dtl.
     * It also hides the options menu and decides whether back returns the header to the caller.
     */
    var isNew = true
    /**
     * Starts at the current time and afterwards keeps the last picked reference date. It is not
     * parsed from the header's existing cheque_date, so the picker opens at today until the user
     * picks a date.
     */
    private var cal = Calendar.getInstance()
    /**
     * Resolved when the activity object is constructed, before onCreate runs.
     */
    var dbManager = DatabaseManager.getInstance(this)
    var payHdr = Payment()
    /**
     * This list is replaced whole by each load, and the adapter reads it through the activity, so
     * every reassignment must be followed by reloadDataInRecView.
     */
    var payDtlList: ArrayList<PaymentDtl> = ArrayList()
    /**
     * Parallel by index with payMethodStrList: spinner position n maps to payMethodList[n]. The
     * exception is the fallback in setupView, where this list is empty.
     */
    private var payMethodList: ArrayList<PaymentMethod> = ArrayList()
    private val payMethodStrList = ArrayList<String>()
    /**
     * Holds the spinner's current method and journal until updateViewDataInDb writes them into
     * payHdr.
     */
    private var payMethodSelected = ""
    private var payJournalSelected = ""
    /**
     * Kept so onDestroy can stop the initial load and close its dialog.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onDestroy() {
        // Cancelling keeps the load from resuming and touching views of a destroyed activity, and
        // dismissing stops the dialog from outliving its window.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_summary)

        title = "Payment Summary"
        initView()
        initData()
        setupView()
        setupOnClickListener()
    }

    /**
     * Handles the return from PaymentActivity, which the options menu opens with
     * END_EDIT_PAY_REQUEST. The result carries the updated header, and the detail rows are read
     * again from temp_payment_dtl by its id. Any other request code, including END_PAY_REQUEST, is
     * ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == END_EDIT_PAY_REQUEST && resultCode == RESULT_OK) {
            payHdr = data!!.getSerializableExtra("payHdr") as Payment
            GlobalScope.launch(Dispatchers.Main) {
                val waitingDialog = ProgressDialog(this@PaymentSummaryActivity)
                waitingDialog.setCancelable(false)
                waitingDialog.setCanceledOnTouchOutside(false)
                waitingDialog.setMessage("Loading....")
                waitingDialog.show()
                // The database read runs on the IO dispatcher, and the coroutine resumes on Main
                // before the views are touched.
                withContext(Dispatchers.IO) {
                    payDtlList = dbManager.getAllPaymentDtl("temp_payment_dtl", payHdr.id)
                }
                reloadDataInRecView()
                // Reapplies the header to every field, which replaces any unsaved text in the
                // fields with the values held in payHdr.
                setupView()
                waitingDialog.dismiss()
            }
        }
    }
    
    /**
     * Requires a Payment under the "payHdr" extra, and the non-null assertions throw if it is
     * missing. The payment methods are read synchronously, and only the detail rows load in the
     * coroutine.
     */
    private fun initData() {
        payMethodList = dbManager.getPaymentMethod()
        // Display names are added in the same order as payMethodList, so spinner positions line up
        // with list indexes.
        for (p in payMethodList) payMethodStrList.add(p.payment_method)

        val i = intent
        // Defaults to true when the extra is absent.
        isNew = i.getBooleanExtra("isNew", true)
        payHdr = (i.extras!!["payHdr"] as Payment)!!

        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val waitingDialog = ProgressDialog(this@PaymentSummaryActivity)
            loadDialog = waitingDialog
            waitingDialog.setCancelable(false)
            waitingDialog.setCanceledOnTouchOutside(false)
            waitingDialog.setMessage("Loading....")
            waitingDialog.show()
            withContext(Dispatchers.IO) {
                // New payments take their rows from the intent, while existing ones are read from
                // temp_payment_dtl by header id.
                payDtlList = if (isNew) {
                    i.extras!!["payDtlList"] as ArrayList<PaymentDtl>
                } else {
                    dbManager.getAllPaymentDtl("temp_payment_dtl", payHdr.id)
                }
            }
            reloadDataInRecView()
            // Launching on Main dispatches later, so onCreate's own setupView call runs first with
            // the initial values and this call repeats it once the rows are loaded.
            setupView()
            waitingDialog.dismiss()
        }
    }

    /**
     * Must run before initData and setupView, since both use these lateinit views. The adapter is
     * attached while payDtlList is still empty, so the first layout shows zero rows.
     */
    private fun initView() {
        payAmtTxtView = findViewById(R.id.payAmtTxtView)
        unappAmtTxtView = findViewById(R.id.unappAmtTxtView)
        recordTxtView = findViewById(R.id.recordTxtView)
        refNoEditTxt = findViewById(R.id.refNoEditTxt)
        refDateEditTxt = findViewById(R.id.refDateEditTxt)
        descEditTxt = findViewById(R.id.descEditTxt)
        remarkEditTxt = findViewById(R.id.remarkEditTxt)
        custInfoBtn = findViewById(R.id.custInfoBtn)
        confirmPayBtn = findViewById(R.id.confirmPayBtn)
        payMethodSpinner = findViewById(R.id.spinner)
        adapter = PaymentSummaryAdapter()

        val recyclerView: RecyclerView = findViewById(R.id.paymentListRecView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
    }

    fun setupView() {
        custInfoBtn.text = payHdr.cust_name + "\n" + payHdr.cust_code
        // Two decimals, so a total_amt of 12.5 shows as 12.50.
        payAmtTxtView.text = String.format("%.2f", payHdr.total_amt)
        unappAmtTxtView.text = String.format("%.2f", payHdr.unapplied_amt)
        refNoEditTxt.setText(payHdr.cheque_number)
        refDateEditTxt.setText(payHdr.cheque_date)
        descEditTxt.setText(payHdr.description)
        remarkEditTxt.setText(payHdr.remark1)
        // Starts from the header's stored method and journal, and the spinner listener may replace
        // them below.
        payMethodSelected = payHdr.payment_method
        payJournalSelected = payHdr.journal

        // A fresh adapter is built on each call because setupView runs more than once.
        var adapter = ArrayAdapter(this@PaymentSummaryActivity, android.R.layout.simple_spinner_item, payMethodStrList)
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
        payMethodSpinner.adapter = adapter
        payMethodSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Walks payMethodList up to the selected position. For example, position 2 takes the
            // third method and its journal_type. When payMethodList is empty, nothing matches, so
            // the header's values stay in place.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                var index = 0
                for (p in payMethodList) {
                    if (index == position) {
                        payMethodSelected = p.payment_method
                        payJournalSelected = p.journal_type
                        break
                    }
                    index++
                }
            }
            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }

        // Selects the entry whose name equals the header's method. The listener then takes that
        // entry's journal_type, which can differ from the stored payHdr.journal. If no name
        // matches, no selection is made here.
        if (payMethodList.size > 0) {
            var i = 0
            for (p in payMethodList) {
                if (p.payment_method == payHdr.payment_method) {
                    payMethodSpinner.setSelection(i)
                    break
                }
                i++
            }
        } else {
            // With no methods stored locally, the spinner shows only the header's own method, and
            // the empty payMethodList leaves the header method and journal as the selection.
            payMethodStrList.clear()
            payMethodStrList.add(payHdr.payment_method)
            payJournalSelected = payHdr.journal
            adapter = ArrayAdapter(this@PaymentSummaryActivity, android.R.layout.simple_spinner_item, payMethodStrList)
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
            payMethodSpinner.adapter = adapter
        }

        // Confirmed or cancelled payments lock these inputs. The customer button and the confirm
        // button stay enabled.
        if (payHdr.is_confirm == 1 || payHdr.is_cancelled == 1) {
            payMethodSpinner.isEnabled = false
            refNoEditTxt.isEnabled = false
            refDateEditTxt.isEnabled = false
            descEditTxt.isEnabled = false
            remarkEditTxt.isEnabled = false
        }
    }

    private fun setupOnClickListener() {
        // The option indexes are fixed: 0 Draft, 1 Send, 2 Preview, 3 Cancel Payment or Discard,
        // and 4 Cancel. Index 4 has no branch and only closes the list.
        confirmPayBtn.setOnClickListener {
            // Hides the keyboard before the dialog opens over the form.
            checkViewIsFocused()

            val itemList = ArrayList<String>()
            itemList.add("Draft")
            itemList.add("Send")
            itemList.add("Preview")
            // Index 3 means Cancel Payment once a transaction number exists and Discard before
            // that.
            if (payHdr.trans_no.isNotEmpty()) {
                itemList.add("Cancel Payment")
            } else {
                itemList.add("Discard")
            }
            itemList.add("Cancel")

            val itemArr = itemList.toTypedArray()
            val builder = AlertDialog.Builder(this@PaymentSummaryActivity)
            builder.setTitle("Payment Option")
            builder.setItems(itemArr) { _, which ->
                when (which) {
                    // Draft saves even a zero amount. The number is assigned first, so the update
                    // that follows writes the full header with it. CLEAR_TOP with SINGLE_TOP
                    // brings back the existing MainActivity and drops the screens above it.
                    0 -> {
                        if (payHdr.trans_no.isEmpty()) generateTransNo(payHdr.trans_type)
                        updateViewDataInDb()
                        val i = Intent(this@PaymentSummaryActivity, MainActivity::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        i.putExtra("EXIT", true)
                        startActivityForResult(i, END_PAY_REQUEST)
                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                    }
                    1 -> {
                        // Send needs a positive total, so 0.0 or a negative total only shows a
                        // notice.
                        if (payHdr.total_amt <= 0.0) {
                            val builder = AlertDialog.Builder(this@PaymentSummaryActivity)
                            builder.setTitle("Payment Amount")
                            builder.setMessage("Payment amount cannot be 0.00")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { _, _ ->}
                            builder.create().show()
                        } else {
                            // Connectivity is checked once, before the confirmation dialog, and is
                            // not checked again when Ok is pressed.
                            if (!isOnline()) {
                                Toast.makeText(this@PaymentSummaryActivity,
                                    "No internet connection", Toast.LENGTH_SHORT).show()
                            } else {
                                val builder = AlertDialog.Builder(this@PaymentSummaryActivity)
                                builder.setTitle("Send Payment")
                                builder.setMessage("Do you want to send current payment?")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok") { _, _ ->
                                        if (payHdr.trans_no.isEmpty()) generateTransNo(payHdr.trans_type)
                                        updateViewDataInDb()
                                        // PaymentCompleteActivity receives payHdr after the number
                                        // and field values have been applied.
                                        val i = Intent(this@PaymentSummaryActivity, PaymentCompleteActivity::class.java)
                                        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        i.putExtra("payHdr", payHdr)
                                        startActivityForResult(i, END_PAY_REQUEST)
                                        overridePendingTransition(R.anim.anim_slide_in_left,
                                            R.anim.anim_slide_in_right)
                                    }
                                    .setNegativeButton("Cancel") { dialog, _ ->
                                        dialog.cancel()
                                    }
                                builder.create().show()
                            }
                        }
                    }
                    // Preview uses the same amount rule as Send but does not check the network.
                    2 -> {
                        if (payHdr.total_amt <= 0.0) {
                            val builder = AlertDialog.Builder(this@PaymentSummaryActivity)
                            builder.setTitle("Payment Amount")
                            builder.setMessage("Payment amount cannot be 0.00")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { _, _ ->}
                            builder.create().show()
                        } else {
                            if (payHdr.trans_no.isEmpty()) generateTransNo(payHdr.trans_type)
                            updateViewDataInDb()
                            val i = Intent(this@PaymentSummaryActivity, PaymentPreviewActivity::class.java)
                            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            i.putExtra("payHdr", payHdr)
                            startActivityForResult(i, END_PAY_REQUEST)
                            overridePendingTransition(R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right)
                        }
                    }
                    3 -> {
                        if (payHdr.trans_no.isNotEmpty()) {
                            // The code checks only is_confirm here, and a confirmed payment gets a
                            // notice instead of cancellation.
                            if (payHdr.is_confirm == 1) {
                                val builder = AlertDialog.Builder(this@PaymentSummaryActivity)
                                builder.setTitle("Payment Confirmed")
                                builder.setMessage("You are not allow to cancel if the payment is confirmed or printed")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok") {_, _ ->}
                                builder.create().show()
                            } else {
                                val builder = AlertDialog.Builder(this@PaymentSummaryActivity)
                                builder.setTitle("Cancel Payment")
                                builder.setMessage("Are you sure you want to cancel current payment?")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok") { _, _ ->
                                        val updateData = ContentValues()
                                        // Cancelling only sets the flag on the stored temp_payment
                                        // row. The in-memory payHdr is not changed, and edits in
                                        // the fields are not saved on this path.
                                        updateData.put("is_cancelled", 1)
                                        dbManager.updateTableRow("temp_payment",
                                            updateData, "id = ?", payHdr.id.toString())

                                        val i = Intent(this@PaymentSummaryActivity, MainActivity::class.java)
                                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        i.putExtra("EXIT", true)
                                        startActivityForResult(i, END_PAY_REQUEST)
                                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                                    }
                                    .setNegativeButton("Cancel") { dialog, _ ->
                                        dialog.cancel()
                                    }
                                builder.create().show()
                            }
                        } else {
                            val builder = AlertDialog.Builder(this@PaymentSummaryActivity)
                            builder.setTitle("Discard Payment")
                            builder.setMessage("Are you sure you want to discard current payment?")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { _, _ ->
                                    dbManager.deleteDataFromTable("temp_payment", "WHERE id = " + payHdr.id)
                                    // Both the header row and its detail rows, matched by
                                    // trans_id, are deleted before returning to MainActivity.
                                    dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = " + payHdr.id)
                                    Toast.makeText(this, "Your payment has been discarded", Toast.LENGTH_SHORT).show()
                                    val i = Intent(this@PaymentSummaryActivity, MainActivity::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    i.putExtra("EXIT", true)
                                    startActivityForResult(i, END_PAY_REQUEST)
                                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                                }
                                .setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.cancel()
                                }
                            builder.create().show()
                        }
                    }
                }
            }
            builder.create().show()
        }

        // set date listener
        val dateObj = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            hideKeyboard(view)
            // Writes the picked date into cal so the next picker opens at it. monthOfYear is
            // zero-based like Calendar.MONTH, so the third month arrives as 2 and is stored
            // unchanged.
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateDateInView()
        }

        // Opens the picker at cal's date instead of letting the keyboard edit the text.
        refDateEditTxt.setOnClickListener {
            hideKeyboard(it)
            DatePickerDialog(this@PaymentSummaryActivity, dateObj, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * Rebinds every row. For example, three detail rows show as "3 Record(s)".
     */
    fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
        recordTxtView.text = "${payDtlList.size} Record(s)"
    }

    /**
     * Changes payHdr in place and then stores it through updateSomePayment by id. Draft, Send,
     * Preview and back all call it, so the field edits persist on those paths.
     */
    fun updateViewDataInDb() {
        payHdr.payment_method = payMethodSelected
        payHdr.journal = payJournalSelected
        payHdr.cheque_number = refNoEditTxt.text.toString()
        payHdr.cheque_date = refDateEditTxt.text.toString()
        payHdr.description = descEditTxt.text.toString()
        payHdr.remark1 = remarkEditTxt.text.toString()
        dbManager.updateSomePayment(payHdr, payHdr.id)
    }

    /**
     * companyID ends as the id of the last company returned, or 0 if there is none. Only the first
     * matching TransNumber row is used: it produces the number, and the same row is then passed to
     * updateTransNumber. If no row matches, trans_no is left unchanged and an empty trans_no skips
     * the duplicate check.
     */
    fun generateTransNo(typeID: Int) {
        var companyID = 0
        val companyList = dbManager.getAllUserHasCompany()
        for (c in companyList) companyID = c.id

        // Both values are Ints, so only digits are placed into the clause.
        val argum = "WHERE trans_type_id = '$typeID' AND pivot_id = '$companyID' "
        val transNumObj: ArrayList<TransNumber> = dbManager.getTransNumber(argum)
        for (t in transNumObj) {
            payHdr.trans_no = t.generateNumber(t)
            break
        }
        val data = ContentValues()
        data.put("trans_no", payHdr.trans_no)
        // The number is written to the stored row at once so the duplicate check below can see it.
        dbManager.updateTableRow("temp_payment", data, "id = ?", payHdr.id.toString())

        for (n in transNumObj) {
            dbManager.updateTransNumber(n)
            break
        }

        // generate again while another payment already holds this number
        if (payHdr.trans_no.isNotEmpty()) {
            // Excludes this payment's own row, which was just written with the same number.
            val whereClause = "WHERE trans_no = '${payHdr.trans_no}' AND id <> ${payHdr.id}"
            if (dbManager.getIntFromTable("COUNT(id)", "temp_payment", whereClause) > 0)
                // Each retry reads the TransNumber row again after updateTransNumber has handled
                // it, and retries continue until no other payment holds the number.
                generateTransNo(payHdr.trans_type)
        }
    }

    private fun updateDateInView() {
        // Day and month are zero-padded, so the fifth day of the third month shows as 05/03
        // followed by the four-digit year. Locale.US keeps the digits ASCII.
        val myFormat: String = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        refDateEditTxt.setText(sdf.format(cal.getTime()))
    }

    fun isOnline(): Boolean {
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
            // Returns false when there is no active network or when the active one reports it is
            // not connected.
            return (this.activeNetworkInfo != null && this.activeNetworkInfo!!.isConnected)
        }
    }

    /**
     * Hides the keyboard for whichever of the four inputs holds focus. If none has focus, nothing
     * happens.
     */
    fun checkViewIsFocused() {
        when {
            refNoEditTxt.isFocused -> hideKeyboard(refNoEditTxt)
            refDateEditTxt.isFocused -> hideKeyboard(refDateEditTxt)
            descEditTxt.isFocused -> hideKeyboard(descEditTxt)
            remarkEditTxt.isFocused -> hideKeyboard(remarkEditTxt)
        }
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 closes the soft keyboard for the window that holds the view.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu that leads to adding payment lines is shown only for existing payments that are
        // neither cancelled nor confirmed.
        return if (isNew || payHdr.is_cancelled == 1 || payHdr.is_confirm == 1) {
            false
        } else {
            menuInflater.inflate(R.menu.payment_summary_menu, menu)
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Sends the current header, rows and isNew to PaymentActivity, and onActivityResult
            // takes its result.
            R.id.action_more_payment -> {
                checkViewIsFocused()
                val intent = Intent(this@PaymentSummaryActivity, PaymentActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("payHdr", payHdr)
                intent.putExtra("payDtlList", payDtlList)
                intent.putExtra("isNew", isNew)
                startActivityForResult(intent, END_EDIT_PAY_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Saves the field edits on every back press, including for confirmed or cancelled
        // payments.
        updateViewDataInDb()
        // Only new payments return the updated header with RESULT_OK, and existing ones set no
        // result.
        if (isNew) {
            val returnIntent = Intent()
            returnIntent.putExtra("payHdr", payHdr)
            setResult(RESULT_OK, returnIntent)
        }
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow takes the same save-and-return path as back.
        onBackPressed()
        return true
    }

    /**
     * Being inner lets it read payDtlList from the activity live, so replacing the list needs only
     * notifyDataSetChanged.
     */
    inner class PaymentSummaryAdapter :
        RecyclerView.Adapter<PaymentSummaryActivity.PaymentSummaryViewHolder>() {
        private val thisActivity = this@PaymentSummaryActivity

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PaymentSummaryViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.list_payment_row, parent, false
            )
            return PaymentSummaryViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: PaymentSummaryViewHolder, position: Int) {
            val p = thisActivity.payDtlList[position]

            val doc = p.doc_term
            // Rows are numbered from 1, so position 0 shows as "1. " followed by ko_trans_no and
            // the doc_term in parentheses.
            holder.transNoTxtView.text = "${position + 1}. ${p.ko_trans_no} ($doc)"
            holder.transDateTxtView.text =  p.ko_created_at
            // Amounts get the RM prefix and two decimals, so 150.5 shows as RM 150.50.
            holder.transOutstdTxtView.text = String.format("RM %.2f", p.ko_total_amt)
            holder.transPayAmtTxtView.text = String.format("RM %.2f", p.ko_pay_amt)
            holder.transOutstdBalTxtView.text = String.format("RM %.2f", p.ko_outstanding_amt)
            // Clears the drawables on all four sides of the paid-amount text on each bind.
            holder.transPayAmtTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        override fun getItemCount(): Int {
            return thisActivity.payDtlList.size
        }
    }

    /**
     * Looks up the row's text views once per inflated row, so binding does not search the view
     * tree each time.
     */
    class PaymentSummaryViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {
        var vm: View = vm
        var transNoTxtView: TextView = vm.findViewById(R.id.transNoTxtView)
        var transDateTxtView: TextView = vm.findViewById(R.id.transDateTxtView)
        var transOutstdTxtView: TextView = vm.findViewById(R.id.transOutstdTxtView)
        var transPayAmtTxtView: TextView = vm.findViewById(R.id.transPayAmtTxtView)
        var transOutstdBalTxtView: TextView = vm.findViewById(R.id.transOutstdBalTxtView)
    }
}

/*
 * Drives one screen for entering a customer payment: it creates or loads a payment header, lists
 * the customer's open documents, and lets the user allocate parts of the payment amount to them as
 * detail rows. Each allocation is written to the database at once, appended to payDtlList and
 * subtracted from the unapplied amount. The unapplied amount lives only in unappAmtTxtView's text,
 * and every allocation, update or removal reads that text, adjusts it and writes it back. On
 * leaving, the amounts are checked and saved to the header. A new payment then goes to a summary
 * screen for result, and an edited one returns its header to the caller.
 */
package com.galletix.rainsales.view.module.payment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CustPaymentKnockOff
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PaymentDtl
import com.galletix.rainsales.model.UserInfo
import com.galletix.rainsales.view.tab.END_PAY_REQUEST

import java.io.Serializable
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PaymentActivity : AppCompatActivity() {
    /**
     * Comes from the launching intent and picks the path through every stage: creating versus
     * loading the header, the title, back handling, and where proceedToSummary sends the user.
     */
    internal var isNew = true
    /**
     * Written as trans_type into every header this screen creates.
     */
    private var transTypeID: Int = 6

    internal lateinit var payAmtEditTxt: EditText
    internal lateinit var unappAmtTxtView: TextView
    private lateinit var recordTxtView: TextView
    private lateinit var custInfoBtn: Button
    private lateinit var nextBtn: Button
    private lateinit var adapter: PaymentAdapter

    internal var dbManager = DatabaseManager.getInstance(this)
    /**
     * The payment header; a new one is inserted in addNewPaymentHeader, so its id is set before
     * any detail is added, and onActivityResult may replace it.
     */
    internal var payHdr = Payment()
    /**
     * Allocated detail rows, in insertion order; a row's index here is what
     * PaymentViewHolder.idxDtl refers to.
     */
    internal var payDtlList = arrayListOf<PaymentDtl>()
    /**
     * Documents shown in the list, loaded for the header's customer and id; the adapter reads it
     * directly.
     */
    private var knockOffList = arrayListOf<CustPaymentKnockOff>()

    /**
     * initView must run first, because the coroutine started in initData touches the adapter and
     * recordTxtView. setupView needs payHdr from initData. Listeners are attached last, so
     * setupView's setText calls do not trigger the recompute in the text watcher.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        initView()
        initData()
        setupView()
        setupOnClickListener()
    }

    /**
     * The summary screen sends back the updated header. Setting the amount text fires the text
     * watcher, which recomputes the unapplied amount from the details; the next line then
     * overwrites that with the header's stored value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == END_PAY_REQUEST && resultCode == RESULT_OK) {
            payHdr = data!!.getSerializableExtra("payHdr") as Payment
            payAmtEditTxt.setText(String.format("%.2f", payHdr.total_amt))
            unappAmtTxtView.setText(String.format("%.2f", payHdr.unapplied_amt))
        }
    }

    /**
     * A new payment builds and inserts its header from the passed customer. An edited one takes
     * the header and its detail list from the extras.
     */
    private fun initData() {
        val intent = intent
        isNew = intent.getBooleanExtra("isNew", true)

        if (isNew) {
            val custInfo = intent.extras!!.get("custInfo") as CustPaymentKnockOff
            addNewPaymentHeader(custInfo)
        } else {
            payHdr = intent.extras!!.get("payHdr") as Payment
            payDtlList = intent.extras!!.get("payDtlList") as ArrayList<PaymentDtl>
        }

        // The block runs on the main thread, so the knock-off query in loadKnockList also runs
        // there before the list is refreshed.
        GlobalScope.launch(Dispatchers.Main) {
            loadKnockList()
            reloadDataInRecView()
        }
    }

    private fun initView() {
        payAmtEditTxt = findViewById(R.id.payAmtEditTxt)
        unappAmtTxtView = findViewById(R.id.unappAmtTxtView)
        recordTxtView = findViewById(R.id.recordTxtView)
        custInfoBtn = findViewById(R.id.custInfoBtn)
        nextBtn = findViewById(R.id.nextBtn)

        adapter = PaymentAdapter()

        val dataRecView = findViewById<RecyclerView>(R.id.knockOffRecView)
        dataRecView.layoutManager = LinearLayoutManager(this)
        dataRecView.itemAnimator = DefaultItemAnimator()
        dataRecView.adapter = adapter
    }

    /**
     * In edit mode the stored amounts are shown as saved, not recomputed from the details.
     */
    private fun setupView() {
        if (isNew) {
            title = "New Payment"
        } else {
            title = "Edit Payment"
            payAmtEditTxt.setText(String.format("%.2f", payHdr.total_amt))
            unappAmtTxtView.setText(String.format("%.2f", payHdr.unapplied_amt))
            custInfoBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_account_circle, 0, 0, 0)
        }
        custInfoBtn.text = "${payHdr.cust_name}\n${payHdr.cust_code}"
    }

    private fun setupOnClickListener() {
        nextBtn.setOnClickListener { checkAmountBeforeExit() }


        payAmtEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // The unapplied amount is the typed amount minus the sum of all allocated ko_pay_amt.
            // For example, 500 typed with details of 120 and 80 gives 300.00. Unparsable text
            // counts as 0. With no details, the raw text is copied unformatted.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (payDtlList.size > 0) {
                    var koPayAmtSum = 0.0
                    for (dtl in payDtlList) {
                        koPayAmtSum += dtl.ko_pay_amt
                    }
                    val payAmt = if (payAmtEditTxt.text.toString().toDoubleOrNull() != null) payAmtEditTxt.text.toString().toDouble() else 0.0
                    val unappAmt = payAmt - koPayAmtSum
                    unappAmtTxtView.text = String.format("%.2f", unappAmt)
                } else {
                    unappAmtTxtView.text = payAmtEditTxt.text.toString()
                }
            }
        })

        payAmtEditTxt.setOnKeyListener(object : View.OnKeyListener {
            // Only the Enter key's ACTION_UP is consumed; the down event returns false and passes
            // on.
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        payAmtEditTxt.clearFocus()
                        hideKeyboard(payAmtEditTxt)

                        if (payDtlList.size > 0) {
                            var koPayAmtSum = 0.0
                            for (dtl in payDtlList) {
                                koPayAmtSum += dtl.ko_pay_amt
                            }
                            val payAmt = if (payAmtEditTxt.text.toString().toDoubleOrNull() != null) payAmtEditTxt.text.toString().toDouble() else 0.0
                            val unappAmt = payAmt - koPayAmtSum
                            unappAmtTxtView.text = String.format("%.2f", unappAmt)
                        } else {
                            unappAmtTxtView.text = payAmtEditTxt.text.toString()
                        }

                        return true
                    }
                }
                return false
            }
        })

        custInfoBtn.setOnClickListener { }
    }

    /**
     * Fetches the customer's documents for this header's code and id, replacing the whole list.
     */
    internal fun loadKnockList() {
        knockOffList = dbManager.getKnockOffTrans(payHdr.cust_code, payHdr.id)
    }

    internal fun reloadDataInRecView() {
        adapter!!.notifyDataSetChanged()
        // Refreshes every row and the record count together.
        recordTxtView.text = "${knockOffList.size.toString()} Record(s)"
    }

    /**
     * Inner class so it can read knockOffList and call the activity's detail methods through
     * payActivity.
     */
    inner class PaymentAdapter : RecyclerView.Adapter<PaymentViewHolder>() {
        val payActivity = this@PaymentActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_payment_row, parent, false)
            return PaymentViewHolder(vm)
        }

        /**
         * The texts are cleared and the visibility set from the current selected flag, then
         * loadPaymentDetail fills in the amounts. It re-derives selected and idxDtl by matching a
         * detail's ko_trans_no to this document.
         */
        override fun onBindViewHolder(holder: PaymentViewHolder, position: Int) {
            val knockOff = knockOffList[position]
            holder.transNoTxtView.text = "${position + 1}. ${knockOff.trans_no} (${knockOff.term})"
            holder.transDateTxtView.text = knockOff.created_at
            holder.transOutstdTxtView.text = String.format("RM %.2f", knockOff.outstanding_amt)
            holder.transPayAmtTxtView.text = ""
            holder.transOutstdBalTxtView.text = ""
            if (!knockOff.selected) {
                holder.transPayAmtTxtView.visibility = View.INVISIBLE
                holder.transOutstdBalTxtView.visibility = View.INVISIBLE
            } else {
                holder.transPayAmtTxtView.visibility = View.VISIBLE
                holder.transOutstdBalTxtView.visibility = View.VISIBLE
            }

            payActivity.loadPaymentDetail(holder, knockOff)

            holder.vm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Reads the current unapplied text. The allocation is partial when the
                    // document owes more than is left. For example, outstanding 300 with 200
                    // unapplied pays 200 and leaves 0.00. Outstanding 150 with 200 unapplied pays
                    // 150 and leaves 50.00.
                    if (knockOff.selected) return
                    val unappAmt = payActivity.unappAmtTxtView.text.toString().toDoubleOrNull() ?: 0.0
                    val isPartial = knockOff.outstanding_amt > unappAmt

                    // Both branches give the index the new detail will take once
                    // addNewPaymentDetail appends it.
                    if (payActivity.payDtlList.size == 0) {
                        holder.idxDtl = 0
                    } else {
                        holder.idxDtl = payActivity.payDtlList.size
                    }

                    knockOff.selected = true
                    holder.transPayAmtTxtView.visibility = View.VISIBLE
                    holder.transOutstdBalTxtView.visibility = View.VISIBLE
                    payActivity.addNewPaymentDetail(knockOff, unappAmt, isPartial)
                    payActivity.loadPaymentDetail(holder, knockOff)
                }
            })

            holder.vm.setOnLongClickListener(PaymentAdapterItemLongClickListener(this, knockOff, holder, position))
        }

        override fun getItemCount(): Int {
            return knockOffList.size
        }

        /**
         * Applies an amount typed in a dialog. The amount must parse, be above 0 and not exceed
         * the document's outstanding amount. An unselected row gets a new partial detail; a
         * selected row has its existing detail at holder.idxDtl replaced. A larger amount shows a
         * message; zero or unparsable input does nothing. The keyboard is hidden whenever the
         * field had text.
         */
        internal fun performPartialPayment(payAmtDialogEditTxt: EditText, custKnockOff: CustPaymentKnockOff, holder: PaymentViewHolder, position: Int) {
            if (!payAmtDialogEditTxt.text.isEmpty()) {
                val partialPayAmt = payAmtDialogEditTxt.text.toString().toDoubleOrNull()
                if (partialPayAmt != null && partialPayAmt > 0.0) {
                    if (custKnockOff.outstanding_amt >= partialPayAmt) {
                        if (!custKnockOff.selected) {
                            custKnockOff.selected = true
                            if (payActivity.payDtlList.size == 0) {
                                holder.idxDtl = 0
                            } else {
                                holder.idxDtl = payActivity.payDtlList.size
                            }
                            payActivity.addNewPaymentDetail(custKnockOff, partialPayAmt, true)
                        } else {
                            // Guards against an idxDtl past the end of the detail list.
                            if (payActivity.payDtlList.size > holder.idxDtl) {
                                payActivity.updatePaymentDetail(holder.idxDtl, custKnockOff, partialPayAmt, position)
                            }
                        }
                    } else {
                        // Uses the platform AlertDialog rather than the support one used elsewhere
                        // in this class.
                        val builder = android.app.AlertDialog.Builder(payActivity)
                        builder.setTitle("Pay Amount")

                        builder.setMessage("Pay amount cannot more than invoice amount")
                        builder.setPositiveButton("Ok") { dialog, which ->

                        }

                        val dialog = builder.create()
                        dialog.show()
                    }
                }
                payAmtDialogEditTxt.clearFocus()
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager!!.hideSoftInputFromWindow(payAmtDialogEditTxt.windowToken, 0)
            }
        }
    }

    /**
     * Fills a new header with defaults and inserts it. The returned id becomes payHdr.id, which
     * later detail rows and the knock-off query use.
     */
    private fun addNewPaymentHeader(custInfo: CustPaymentKnockOff) {
        val currDateTime: String

        // Both branches produce the same "yyyy-MM-dd HH:mm:ss" text; java.time is used only from
        // API level 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val currentDateTime = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            currDateTime = currentDateTime.format(formatter)
        } else {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = Date()
            currDateTime = formatter.format(date)
        }

        val ownUser = dbManager.getAllUserHasCompany()
        var creator_id = ""
        // Only the first user-company link is used, both for creator_id here and for the pivot id
        // below. With no link, creator_id stays empty and userInfo stays empty.
        if (ownUser.iterator().hasNext()) {
            val ownUserID = ownUser.iterator().next()
            creator_id = ownUserID.user_id.toString()
        }
        val companyInfo = dbManager.getCompanyInfo()

        var userInfo = arrayListOf<UserInfo>()
        if (ownUser.iterator().hasNext()) {
            val currentViewCompanyPivotTableID = ownUser.iterator().next().id
            userInfo = dbManager.getAllUserInfo("WHERE pivot_id = $currentViewCompanyPivotTableID")
        }

        val userSettings = dbManager.getUserHasSetting()

        // If several company rows exist, the last one's name is kept.
        for (company in companyInfo) {
            payHdr.company_name = company.company_name
        }

        payHdr.company_id = custInfo.company_id
        payHdr.cust_code = custInfo.cust_code
        payHdr.cust_name = custInfo.cust_name
        payHdr.description = ""
        payHdr.area = ""
        payHdr.agent = ""
        payHdr.trans_no = ""
        payHdr.trans_type = transTypeID
        payHdr.trans_status_id = 1
        payHdr.payment_method = "CASH"
        payHdr.cheque_number = ""
        payHdr.cheque_date = ""
        payHdr.journal = "CASH"
        payHdr.currency_code = ""
        payHdr.currency_rate = "1.0"
        payHdr.remark1 = ""
        payHdr.remark2 = ""
        payHdr.project = ""
        payHdr.location = ""
        payHdr.total_amt = 0.0
        payHdr.unapplied_amt = 0.0
        payHdr.latitude = ""
        payHdr.longitude = ""
        payHdr.created_at = currDateTime
        payHdr.created_by = creator_id
        payHdr.updated_at = currDateTime
        payHdr.updated_by = creator_id
        payHdr.sent_at = ""
        payHdr.is_cancelled = 0
        payHdr.is_deleted = 0
        payHdr.deleted_at = ""
        payHdr.app_version = "1.0.5"
        payHdr.print_count = 0
        payHdr.doc_trans_no = ""

        if (payHdr.agent.isNotEmpty()) {
            for (userSet in userSettings) {
                if (userSet.setting_id == 12) {
                    if (userSet.value == "own") {
                        for (user in userInfo) {
                            if (user.code.isNotEmpty()) {
                                payHdr.agent = user.code
                            }
                        }
                        break
                    }
                }
            }
        } else {
            // The last user with a non-empty code becomes the agent.
            for (user in userInfo) {
                if (user.code.isNotEmpty()) {
                    payHdr.agent = user.code
                }
            }
        }

        for (user in userInfo) {
            // Skips the literal text "null" as well as empty values; the last matching user wins.
            if (user.location.isNotEmpty() && user.location != "null") {
                payHdr.location = user.location
            }
        }

        val payHdrID = dbManager.insertIntoPayment(payHdr)
        payHdr.id = payHdrID
    }

    /**
     * Copies the document's data into a new detail. checkPayAmount sets the paid amount and lowers
     * the unapplied text. The detail is then inserted with the returned id and appended, so its
     * index equals the size the caller stored in holder.idxDtl.
     */
    internal fun addNewPaymentDetail(custKnockOff: CustPaymentKnockOff, partialPayAmt: Double, isPartial: Boolean) {
        val payDtl = PaymentDtl()

        payDtl.id = 0
        payDtl.trans_id = payHdr.id
        payDtl.ko_trans_id = 0
        payDtl.ko_trans_no = custKnockOff.trans_no
        payDtl.ko_created_at = custKnockOff.created_at
        payDtl.ko_trans_type = custKnockOff.trans_type
        payDtl.ko_total_amt = custKnockOff.outstanding_amt
        payDtl.selected = true
        payDtl.doc_term = custKnockOff.term
        payDtl.doc_trans_date = custKnockOff.due_date

        checkPayAmount(payDtl, custKnockOff, partialPayAmt, isPartial)

        val payDtlID = dbManager.insertIntoPaymentDtl(payDtl)
        payDtl.id = payDtlID
        payDtlList.add(payDtl)
        adapter.notifyDataSetChanged()
    }

    /**
     * Replaces the detail at idxDtl with the new amount, saves it and rebinds only the clicked
     * row.
     */
    private fun updatePaymentDetail(idxDtl: Int, custKnockOff: CustPaymentKnockOff, partialPayAmt: Double, position: Int) {
        val payDtl = payDtlList[idxDtl]
        payDtlList[idxDtl] = checkUpdatePartialPayment(payDtl, custKnockOff, partialPayAmt)
        dbManager.updateSomePaymentDtl(payDtlList[idxDtl], payDtlList[idxDtl].id)
        adapter.notifyItemChanged(position)
    }

    /**
     * Gives the detail's amount back to the unapplied amount, deletes its row and removes it from
     * the list. Later details shift down one index; the full rebind lets loadPaymentDetail reset
     * every holder's idxDtl.
     */
    internal fun removePaymentDetail(idx: Int, custKnockOff: CustPaymentKnockOff) {
        if (payDtlList.size > 0) {
            removePayAmount(payDtlList[idx])
            dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE id = ${payDtlList[idx].id}")
            payDtlList.removeAt(idx)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Uses the first detail whose ko_trans_no matches the document. For example, outstanding 300
     * and paid 200 shows "- RM 200.00" and a balance of "RM 100.00". With no match, the row is
     * marked unselected and idxDtl falls back to 0.
     */
    private fun loadPaymentDetail(holder: PaymentViewHolder, custKnockOff: CustPaymentKnockOff) {
        for ((i, dtl) in payDtlList.withIndex()) {
            if (dtl.ko_trans_no == custKnockOff.trans_no) {
                holder.transPayAmtTxtView.text = String.format("- RM %.2f", dtl.ko_pay_amt)
                holder.transOutstdBalTxtView.text = String.format("RM %.2f", (custKnockOff.outstanding_amt - dtl.ko_pay_amt))
                holder.idxDtl = i
                custKnockOff.selected = true
                holder.transPayAmtTxtView.visibility = View.VISIBLE
                holder.transOutstdBalTxtView.visibility = View.VISIBLE
                return
            }
        }
        holder.idxDtl = 0
        custKnockOff.selected = false
    }

    /**
     * Chooses the paid amount and lowers the unapplied text. With a payment amount entered, a
     * partial allocation pays exactly partialPayAmt. A full one pays the outstanding amount when
     * more than that is unapplied; otherwise it pays all that is unapplied and leaves 0.00.
     */
    private fun checkPayAmount(payDtl: PaymentDtl, custKnockOff: CustPaymentKnockOff, partialPayAmt: Double, isPartial: Boolean): PaymentDtl {
        if (payAmtEditTxt.text.isNotEmpty()) {
            val unappAmt = if (unappAmtTxtView.text.toString().toDoubleOrNull() != null) unappAmtTxtView.text.toString().toDouble() else 0.0
            if (isPartial) {  //Check partialPayAmt
                payDtl.ko_pay_amt = partialPayAmt
                payDtl.ko_outstanding_amt = custKnockOff.outstanding_amt - payDtl.ko_pay_amt
                unappAmtTxtView.text = String.format("%.2f", (unappAmt - payDtl.ko_pay_amt))
            } else {
                if (unappAmt > custKnockOff.outstanding_amt) {
                    payDtl.ko_pay_amt = custKnockOff.outstanding_amt
                    unappAmtTxtView.text = String.format("%.2f", (unappAmt - custKnockOff.outstanding_amt))
                } else {
                    payDtl.ko_pay_amt = unappAmt
                    payDtl.ko_outstanding_amt = custKnockOff.outstanding_amt - payDtl.ko_pay_amt
                    unappAmtTxtView.text = "0.00"
                }
            }
        } else {
            // With no payment amount entered, the allocation is taken in full even past zero. For
            // example, 0 unapplied and a 150 document leave -150.00, which checkAmountBeforeExit
            // later offers as the payment amount.
            val unappAmt = if (unappAmtTxtView.text.toString().toDoubleOrNull() != null) unappAmtTxtView.text.toString().toDouble() else 0.0
            if (isPartial) {
                payDtl.ko_pay_amt = partialPayAmt
            } else {
                payDtl.ko_pay_amt = custKnockOff.outstanding_amt
            }
            payDtl.ko_outstanding_amt = custKnockOff.outstanding_amt - payDtl.ko_pay_amt
            unappAmtTxtView.text = String.format("%.2f", (unappAmt - payDtl.ko_pay_amt))
        }
        return payDtl
    }

    //Gives the old pay amount back to the unapplied amount before applying the new one
    private fun checkUpdatePartialPayment(payDtl: PaymentDtl, custKnockOff: CustPaymentKnockOff, partialPayAmt: Double): PaymentDtl {
        // For example, 50 unapplied with an old amount of 100 and a new one of 70 gives 150 - 70 =
        // 80.00.
        val unappAmt = (if (unappAmtTxtView.text.toString().toDoubleOrNull() != null) unappAmtTxtView.text.toString().toDouble() else 0.0) + payDtl.ko_pay_amt

        payDtl.ko_pay_amt = partialPayAmt
        payDtl.ko_outstanding_amt = custKnockOff.outstanding_amt - payDtl.ko_pay_amt
        unappAmtTxtView.text = String.format("%.2f", (unappAmt - payDtl.ko_pay_amt))

        return payDtl
    }

    /**
     * Adds the detail's paid amount back onto the unapplied text.
     */
    private fun removePayAmount(payDtl: PaymentDtl) {
        val unappAmt = (if (unappAmtTxtView.text.toString().toDoubleOrNull() != null) unappAmtTxtView.text.toString().toDouble() else 0.0) + payDtl.ko_pay_amt
        unappAmtTxtView.text = String.format("%.2f", unappAmt)
    }

    /**
     * Holds one list row's views. idxDtl is the row's index into payDtlList and is only meaningful
     * while the row's document is selected.
     */
    class PaymentViewHolder (vm: View) : RecyclerView.ViewHolder(vm) {
        var vm: View = vm
        var transNoTxtView: TextView = vm.findViewById(R.id.transNoTxtView)
        var transDateTxtView: TextView = vm.findViewById(R.id.transDateTxtView)
        var transOutstdTxtView: TextView = vm.findViewById(R.id.transOutstdTxtView)
        var transPayAmtTxtView: TextView = vm.findViewById((R.id.transPayAmtTxtView))
        var transOutstdBalTxtView: TextView = vm.findViewById(R.id.transOutstdBalTxtView)

        var idxDtl = 0
    }

    internal fun hideKeyboard(view: View) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager!!.hideSoftInputFromWindow(view.windowToken, 0)
    }

    //A new payment is discarded (after confirmation when it has details); an edited one goes through the amount check
    override fun onBackPressed() {
        if (isNew) {
            if (payDtlList.size > 0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Discard Payment")

                builder.setMessage("Do you want to exit without save payment?")
                builder.setCancelable(false)
                builder.setPositiveButton("Discard") { _, _ ->
                    dbManager.deleteDataFromTable("temp_payment", "WHERE id = ${payHdr.id}")
                    dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = ${payHdr.id}")
                    Toast.makeText(this, "Your previous payment has been discarded", Toast.LENGTH_SHORT).show()
                    finish()
                    this@PaymentActivity.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { di, i -> })

                val dialog = builder.create()
                dialog.show()
            } else {
                dbManager.deleteDataFromTable("temp_payment", "WHERE id = ${payHdr.id}")
                dbManager.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = ${payHdr.id}")
                finish()
                this@PaymentActivity.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
        } else {
            checkAmountBeforeExit()
        }
    }

    /**
     * Needs a positive amount, or details that leave the unapplied amount below zero, before
     * saving to the header and moving on. With details and a negative unapplied amount, the user
     * is offered the typed amount plus the shortfall; for example, 100 typed and -50 unapplied
     * offers 150.00. With details, an empty amount and a non-negative unapplied amount, nothing
     * happens.
     */
    private fun checkAmountBeforeExit() {
        //Check payDtl exists
        if (payDtlList.size > 0) { //With payDtl
            if (payAmtEditTxt.text.isNotEmpty()) {
                val payAmt = if (payAmtEditTxt.text.toString().toDoubleOrNull() != null) payAmtEditTxt.text.toString().toDouble() else 0.0
                val unappAmt = if (unappAmtTxtView.text.toString().toDoubleOrNull() != null) unappAmtTxtView.text.toString().toDouble() else 0.0
                if (payAmt > 0.0) {
                    if (unappAmt < 0) {
                        val unappAmtAfter = payAmt + unappAmt * -1.0
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Payment Amount")
                        builder.setMessage("Do you want to set unapplied amount as your payment amount (${String.format("%.2f", unappAmtAfter)})?")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { _, _ ->
                                    payHdr.total_amt = unappAmtAfter
                                    payHdr.unapplied_amt = 0.0
                                    dbManager.updateSomePayment(payHdr, payHdr.id)
                                    // Setting the amount text fires the watcher, so the unapplied
                                    // text is set to 0.00 afterwards to match the header.
                                    payAmtEditTxt.setText("%.2f".format(payHdr.total_amt))
                                    unappAmtTxtView.setText("%.2f".format(payHdr.unapplied_amt))
                                    proceedToSummary()
                                }
                                .setNegativeButton("Cancel", DialogInterface.OnClickListener { di, i -> })
                        val alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        payHdr.total_amt = payAmt
                        payHdr.unapplied_amt = unappAmt
                        dbManager.updateSomePayment(payHdr, payHdr.id)
                        proceedToSummary()
                    }
                } else {
                    Toast.makeText(this, "Payment amount cannot be 0", Toast.LENGTH_SHORT).show()
                }
            } else {
                val unappAmt = if (unappAmtTxtView.text.toString().toDoubleOrNull() != null) unappAmtTxtView.text.toString().toDouble() else 0.0
                if (unappAmt < 0) {
                    val unappAmtAfter = unappAmt * -1.0
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Payment Amount")
                    builder.setMessage("Do you want to set unapplied amount as your payment amount (${String.format("%.2f", unappAmtAfter)})?")
                            .setCancelable(false)
                            .setPositiveButton("Ok") { _, _ ->
                                payHdr.total_amt = unappAmtAfter
                                payHdr.unapplied_amt = 0.0
                                dbManager.updateSomePayment(payHdr, payHdr.id)
                                payAmtEditTxt.setText("%.2f".format(payHdr.total_amt))
                                unappAmtTxtView.setText("%.2f".format(payHdr.unapplied_amt))
                                proceedToSummary()
                            }
                            .setNegativeButton("Cancel", DialogInterface.OnClickListener { di, i -> })
                    val alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        } else { //No payDtl
            // Without details, an amount of 0 or less is not saved, but the user still proceeds.
            if (payAmtEditTxt.text.isNotEmpty()) {
                val payAmt = if (payAmtEditTxt.text.toString().toDoubleOrNull() != null) payAmtEditTxt.text.toString().toDouble() else 0.0
                val unappAmt = if (unappAmtTxtView.text.toString().toDoubleOrNull() != null) unappAmtTxtView.text.toString().toDouble() else 0.0
                if (payAmt > 0.0) {
                    payHdr.total_amt = payAmt
                    payHdr.unapplied_amt = unappAmt
                    dbManager.updateSomePayment(payHdr, payHdr.id)
                }
                proceedToSummary()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Payment Amount")
                builder.setMessage("Payment amount cannot be empty")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ -> }

                val alertDialog = builder.create()
                alertDialog.show()
            }
        }
    }

    /**
     * The toolbar Up button follows the same path as Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * A new payment opens the summary for result and passes the header and details; its reply
     * comes back to onActivityResult. An edited payment returns its header to the caller and
     * closes.
     */
    private fun proceedToSummary() {
        if (isNew) {
            val intent = Intent(this, PaymentSummaryActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("payHdr", payHdr as Serializable)
            intent.putExtra("payDtlList", payDtlList as Serializable)
            startActivityForResult(intent, END_PAY_REQUEST)
            this@PaymentActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        } else {
            val returnIntent = Intent()
            returnIntent.putExtra("payHdr", payHdr as Serializable)
            setResult(RESULT_OK, returnIntent)
            finish()
            this@PaymentActivity.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }
}

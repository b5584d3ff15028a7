package com.galletix.rainsales.view.module.payment

import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.galletix.rainsales.R
import com.galletix.rainsales.model.CustPaymentKnockOff

/**
 * A long press opens a partial payment dialog for one row; Ok and the Enter key both call
 * performPartialPayment.
 */
class PaymentAdapterItemLongClickListener(
    private val adapter: PaymentActivity.PaymentAdapter,
    private val custKnockOff: CustPaymentKnockOff,
    private val holder: PaymentActivity.PaymentViewHolder,
    private val position: Int
) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {

        // prevent edit keep open
        if (adapter.payActivity.payAmtEditTxt.isFocused) {
            adapter.payActivity.payAmtEditTxt.clearFocus()
            adapter.payActivity.hideKeyboard(adapter.payActivity.payAmtEditTxt)
        }

        //1. Setup a dialog window for partial payment
        val dialogPartialPayment = View.inflate(
            adapter.payActivity,
            R.layout.dialog_partial_payment,
            null
        )

        val payAmtDialogEditTxt = dialogPartialPayment
            .findViewById<EditText>(R.id.payAmtDialogEditTxt)
        // The outstanding amount is the default prefill, which the branches below may replace.
        payAmtDialogEditTxt.setText(String.format("%.2f", custKnockOff.outstanding_amt))

        //2. check if record is checked or not
        if (custKnockOff.selected) {
            // If idxDtl is not inside the list, the prefill stays the outstanding amount.
            if (adapter.payActivity.payDtlList.size > holder.idxDtl) {
                val payDtl = adapter
                    .payActivity
                    .payDtlList[holder.idxDtl]
                payAmtDialogEditTxt.setText(String.format("%.2f", payDtl.ko_pay_amt))
            }
        } else {
            var unappliedAmt = adapter
                .payActivity
                .unappAmtTxtView
                .text
                .toString()
                .toDoubleOrNull()
            // Empty or unreadable unapplied text counts as 0.0, which skips the prefill.
            unappliedAmt = unappliedAmt ?: 0.0

            // 1. Unapplied amt must more than 0 to perform prefill fn
            // 2. Unapplied amt must not more than outstanding amt of that invoice
            //    then only can prefill (bcoz not allowed to pay more than outstanding amt)
            if (unappliedAmt > 0.0 && custKnockOff.outstanding_amt >= unappliedAmt) {
                payAmtDialogEditTxt.setText(String.format("%.2f", unappliedAmt))
            }
        }

        // 3. Initalize output dialog
        val alertDialog = AlertDialog.Builder(adapter.payActivity).apply {
            setTitle("Partial Payment")
            setView(dialogPartialPayment)
                .setPositiveButton("Ok") { _, _ ->
                    adapter.performPartialPayment(
                        payAmtDialogEditTxt,
                        custKnockOff,
                        holder,
                        position
                    )
                }
                // Delete takes the row's amount off the payment again, as the adapter's own
                // long-press dialog did.
                .setNeutralButton("Delete") { _, _ ->
                    hideDialogKeyboard(payAmtDialogEditTxt)
                    if (custKnockOff.selected && holder.idxDtl < adapter.payActivity.payDtlList.size) {
                        adapter.payActivity.removePaymentDetail(holder.idxDtl, custKnockOff)
                        custKnockOff.selected = false
                        adapter.payActivity.reloadDataInRecView()
                    }
                }
                .setNegativeButton(
                    "Cancel"
                ) { dialog, _ ->
                    hideDialogKeyboard(payAmtDialogEditTxt)
                    dialog.cancel()
                }
        }.create()
        alertDialog.show()

        // Added after the prefill, so only the user's edits change Ok; an empty field disables it.
        payAmtDialogEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                okBtn.isEnabled = payAmtDialogEditTxt.text.isNotEmpty()

            }
        })

        payAmtDialogEditTxt.setOnKeyListener { v, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Enter sends both down and up events; acting only on ACTION_UP runs the payment
                // once.
                return@setOnKeyListener if (event.action == KeyEvent.ACTION_UP) {
                    // run function as if press on the `Ok` button
                    adapter.performPartialPayment(
                        payAmtDialogEditTxt,
                        custKnockOff,
                        holder,
                        position
                    )
                    hideDialogKeyboard(payAmtDialogEditTxt)
                    // Closes the dialog by hand, since no dialog button handled this press.
                    alertDialog.cancel()
                    true // if the enter did the job don't leave it to others
                } else {
                    false
                }
            }
            false
        }

        // force focus the edit text
        payAmtDialogEditTxt.requestFocus()
        // force show software keyboard
        val inputManager = adapter.payActivity
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is forced open here and hidden again by each way of closing the dialog.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        return true
    }

    private fun hideDialogKeyboard(editText: EditText) {
        editText.clearFocus()
        val inputManager = adapter.payActivity
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}

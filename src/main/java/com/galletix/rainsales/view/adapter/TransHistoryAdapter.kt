/*
 * Lists either payments or transactions for the history screen, chosen by transTypeID: 6 shows
 * payList and any other value shows transList. getItemCount and onBindViewHolder branch on the
 * same test, so the list that was set and transTypeID must agree before the view lays out. Each
 * row shows a running number, the customer, a status or total, and the creation time. A tap starts
 * a summary activity for a result, so TransHistoryActivity can react when it returns.
 */
package com.galletix.rainsales.view.adapter

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galletix.rainsales.R
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.view.tab.setting.transhistory.HistoryPaySummaryActivity
import com.galletix.rainsales.view.tab.setting.transhistory.TransHistoryActivity
import com.galletix.rainsales.view.tab.setting.transhistory.TransSummaryActivity
import com.galletix.rainsales.view.tab.END_EDIT_PAY_REQUEST
import com.galletix.rainsales.view.tab.END_TRANS_REQUEST

class TransHistoryAdapter : RecyclerView.Adapter<TransHistoryViewHolder>() {

    /**
     * Must be assigned before binding a transaction row that is neither cancelled nor confirmed,
     * because that branch calls checkCustSetting; an unassigned lateinit throws on access.
     */
    lateinit var settingManager: SettingManager

    private var transList: ArrayList<Trans> = ArrayList()
    private var payList: ArrayList<Payment> = ArrayList()
    /**
     * Selects which list is shown; only 6 picks payments.
     */
    var transTypeID: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransHistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_trans_history, parent, false)
        return TransHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: TransHistoryViewHolder, position: Int) {
        // Type 6 lists payments, any other type lists transactions
        if (transTypeID == 6) {
            val payment = payList[position]
            // Numbering starts at one, so position 0 shows "1. " followed by trans_no, or "1. -"
            // when trans_no is empty.
            val num = position + 1
            if(payment.trans_no.isNotEmpty()){
                holder.transNoTxt.text = "$num. ${payment.trans_no}"
            } else {
                holder.transNoTxt.text = "$num. -"
            }
            holder.custInfoTxt.text = "(${payment.cust_code}) ${payment.cust_name}"
            // Cancelled takes precedence over confirmed. Each branch sets its own colour, so a
            // recycled row never keeps an old one.
            if (payment.is_cancelled == 1) {
                holder.totalAmtTxt.text = "Cancelled"
                holder.totalAmtTxt.setTextColor(Color.RED)
            } else if (payment.is_confirm == 1) {
                holder.totalAmtTxt.text = "Confirmed"
                holder.totalAmtTxt.setTextColor(Color.rgb( 255, 165, 0))
            } else {
                holder.totalAmtTxt.text = "Total : ${String.format("%.2f", payment.total_amt)}"
                holder.totalAmtTxt.setTextColor(Color.GRAY)
            }

            holder.createdAtTxt.text = payment.created_at

            // The view's context must be a TransHistoryActivity. The payment is sent as "payHdr"
            // and the result comes back under END_EDIT_PAY_REQUEST.
            holder.vm.setOnClickListener { view ->
                val activity = view.context as TransHistoryActivity

                val intent = Intent(activity, HistoryPaySummaryActivity::class.java)
                intent.apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("payHdr", payment)
                }
                activity.startActivityForResult(intent, END_EDIT_PAY_REQUEST)
                activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        } else {
            val trans = transList[position]
            val num = position + 1

            if(trans.trans_no.isNotEmpty()){
                holder.transNoTxt.text = "$num. ${trans.trans_no}"
            } else {
                holder.transNoTxt.text = "$num. -"
            }

            holder.custInfoTxt.text = "(${trans.cust_code}) ${trans.cust_name}"
            // Gray is set first so that the unconfirmed branch, which sets no colour, doesn't
            // inherit red or orange from a recycled row.
            holder.totalAmtTxt.setTextColor(Color.GRAY)

            if (trans.is_cancelled == 1) {
                holder.totalAmtTxt.text = "Cancelled"
                holder.totalAmtTxt.setTextColor(Color.RED)
            } else if (trans.is_confirm == 1) {
                holder.totalAmtTxt.text = "Confirmed"
                holder.totalAmtTxt.setTextColor(Color.rgb( 255, 165, 0))
            } else {
                // The total starts at 0.00 and shows trans.total_amt with two decimals only when
                // checkCustSetting for price_hide returns true.
                holder.totalAmtTxt.text = "Total : 0.00"
                if (settingManager.checkCustSetting(Settings.price_hide.sID, "0")) {
                    holder.totalAmtTxt.text = "Total : ${String.format("%.2f", trans.total_amt)}"
                }
            }

            holder.createdAtTxt.text = trans.created_at

            holder.vm.setOnClickListener { view ->
                val activity = view.context as TransHistoryActivity

                val intent = Intent(activity, TransSummaryActivity::class.java)
                intent.apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("trans", trans)
                    // The transaction summary opens in edit mode, and its result is matched by
                    // END_TRANS_REQUEST.
                    putExtra("isEditMode", true)
                }
                activity.startActivityForResult(intent, END_TRANS_REQUEST)
                activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
    }

    override fun getItemCount(): Int {
        // Uses the same test as onBindViewHolder, so each position indexes the list being bound.
        return if (transTypeID == 6) payList.size else transList.size
    }

    /**
     * Replaces the reference without copying it or notifying the adapter; the caller refreshes the
     * view.
     */
    fun setTransList(trans: ArrayList<Trans>) {
        this.transList = trans
    }

    /**
     * Works like setTransList, for the payment list that is read when transTypeID is 6.
     */
    fun setPayList(pay: ArrayList<Payment>) {
        this.payList = pay
    }

}

/*
 * Filters a payment screen's customer list. It keeps each CustPaymentKnockOff whose code or name
 * contains the query, ignoring case, and passes the result to the adapter's setCustomerList.
 */
package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.CustPaymentKnockOff
import com.galletix.rainsales.view.module.payment.PaymentCustActivity

class PaymentCustFilter(
    internal var filterList: ArrayList<CustPaymentKnockOff>,
    internal var adapter: PaymentCustActivity.PaymentCustAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        if (constraint != null && constraint.isNotEmpty()) {
            // The whole query is matched as one substring, spaces included, and is upper-cased
            // with the default locale like the fields it is compared against.
            val strLog = constraint.toString().toUpperCase()
            val filterModels = ArrayList<CustPaymentKnockOff>()
            for (cust in filterList) {
                if (cust.cust_code.toUpperCase().contains(strLog) || cust.cust_name.toUpperCase().contains(strLog))
                    filterModels.add(cust)
            }
            results.count = filterModels.size
            results.values = filterModels
        } else {
            results.count = filterList.size
            // A null or empty query returns filterList itself, not a copy.
            results.values = filterList
        }
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.setCustomerList(results.values as ArrayList<CustPaymentKnockOff>)
    }
}

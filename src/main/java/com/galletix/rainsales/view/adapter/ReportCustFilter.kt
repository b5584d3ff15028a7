package com.galletix.rainsales.view.adapter

import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.view.tab.report.customer.ReportCustActivity

/** The report customer picker's search: the word match of [CustWordFilter], shown in its adapter. */
class ReportCustFilter(filterList: ArrayList<Customer>, adapter: ReportCustActivity.ReportCustAdapter) :
    CustWordFilter(filterList, { adapter.setCustomerList(it); adapter.notifyDataSetChanged() })

package com.galletix.rainsales.view.adapter

import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.view.tab.report.aging.AgingCustActivity

/** The aging report's customer search: the word match of [CustWordFilter], shown in its adapter. */
class AgingCustFilter(filterList: ArrayList<Customer>, adapter: AgingCustActivity.AgingCustAdapter) :
    CustWordFilter(filterList, { adapter.setCustomerList(it); adapter.notifyDataSetChanged() })

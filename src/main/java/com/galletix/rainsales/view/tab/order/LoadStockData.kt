/*
 * Blocking database reads that fill the activity's stock, company, user-setting and price-rule
 * fields. They need act.trans to be non-null, because the transaction type check always
 * dereferences it.
 */
package com.galletix.rainsales.view.tab.order

import com.galletix.rainsales.utils.Settings

fun loadStockData(act: AddToCartActivity) {
    act.stockList = if (act.filterType == 1) {
        //filter by Stock
        act.dbManager.getAllStock("", act.generateStockSorting(act.sortingType))
    } else {
        //filter by Order historical
        act.dbManager.getAllStockHistory("", act.trans!!.cust_code, "")
    }
    act.compInfoList = act.dbManager.getCompanyInfo()
    act.userHasSettingList = act.dbManager.getUserHasSetting()
    act.isPriceRule = act.settingManager.checkCustSetting(Settings.price_rule.sID, "1")
    act.priceRuleList = act.settingManager.getPriceRule()

    // Only transactions of type 4 get a payment list; for other types payList keeps its earlier
    // value.
    if (act.trans!!.trans_type == 4) {
        //load payment list
        val sql = "AND doc_trans_id = " + act.trans!!.id
        act.payList = act.dbManager.getAllPayment("temp_payment", sql, "ORDER BY ID ASC")
    }
}

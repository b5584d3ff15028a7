package com.galletix.rainsales.view.tab.order

import android.app.ProgressDialog
import com.galletix.rainsales.utils.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load all required data from the local database while a progress dialog is shown
 */
internal suspend fun CartListingActivity.loadDataFromDB() {
    ProgressDialog(this).apply {
        // The user cannot dismiss this dialog; only the dismiss() call below closes it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setMessage("Loading....")
        show()
    }.also { progress ->
        withContext(Dispatchers.IO) { loadDataFromDbInBackground() }
        // Runs only after the IO load returns, so the views see the loaded lists.
        setupView()
        createFragment()

        progress.dismiss()
    }
}

internal fun CartListingActivity.loadDataFromDbInBackground() {
    compInfoList = dbManager.getCompanyInfo()
    // Only the first company info entry is used
    for (ci in compInfoList) {
        // If the list is empty, compInfo keeps its previous value.
        compInfo = ci
        break
    }

    // trans must be set before this runs, or this throws.
    transDtlList = dbManager.getAllTransDtl("", trans!!)
    userHasSettingList = dbManager.getUserHasSetting()
    isPriceRule = settingManager.checkCustSetting(Settings.price_rule.sID,"1")
    priceRuleList = settingManager.getPriceRule()
}

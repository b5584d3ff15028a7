/*
 * Process-wide cache of the settings rows loaded through DatabaseManager. getInstance must run
 * before any other member because it fills the lateinit companion fields; until then, reads throw
 * UninitializedPropertyAccessException. Lookups read the cached list until reloadSettingList
 * fetches it again. checkCustSetting tests a setting id against an exact string, and getPriceRule
 * turns the comma-separated ids in setting 6 into ordered PriceRule entries.
 */
package com.galletix.rainsales.utils

import android.annotation.SuppressLint
import android.content.Context

import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.PriceRule
import com.galletix.rainsales.model.Setting

class SettingManager(ctx: Context) {

    companion object {

        @SuppressLint("StaticFieldLeak")
        private lateinit var dbManager: DatabaseManager
        private var instance: SettingManager? = null
        private lateinit var settingList: ArrayList<Setting>

        /**
         * Synchronized, so concurrent first calls build only one instance; only the first caller's
         * context is used.
         */
        @Synchronized
        fun getInstance(ctx: Context): SettingManager {
            if (instance == null) {
                instance = SettingManager(ctx)
                dbManager = DatabaseManager.getInstance(ctx)
                settingList = dbManager.getAllSetting()
            }
            return instance!!
        }
    }

    /**
     * Returns true if any setting with the id has exactly this value (a case-sensitive match);
     * returns false if the id is absent or no value matches.
     */
    fun checkCustSetting(sID: Int, value: String): Boolean {
        for (setting in settingList) {
            if (setting.id == sID) {
                if (setting.value == value) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Must be called after settings change in the database, or lookups keep returning the old
     * values.
     */
    fun reloadSettingList() {
        settingList = dbManager.getAllSetting()
    }

    /**
     * Example: the value "3,1,2" yields Unit Price seq 3, Last Purchase seq 1 and Price Tag seq 2,
     * which sort to Last Purchase, Price Tag, Unit Price. A non-numeric or space-padded part is
     * skipped but still advances the index, so names stay tied to position. A fourth or later id
     * gets Unit Price, and an empty value gives an empty list.
     */
    fun getPriceRule(): ArrayList<PriceRule> {
        val priceRuleList = ArrayList<PriceRule>()
        for (setting in settingList) {
            if (setting.id == 6) {
                if (setting.value.length > 0) {
                    var index = 1
                    for (priceID in setting.value.split(",")) {
                        if (priceID.toIntOrNull() != null) {
                            var priceRuleName = kPriceRuleUnitPrice
                            if (index == 2) {
                                priceRuleName = kPriceRuleLastPurchase
                            } else if (index == 3) {
                                priceRuleName = kPriceRulePriceTag
                            }
                            val rule = PriceRule()
                            rule.id = priceID.toInt()
                            rule.seq = priceID.toInt()
                            rule.name = priceRuleName
                            priceRuleList.add(rule)
                        }
                        index++
                    }
                    // Only the first id-6 setting with a non-empty value is used.
                    break
                }
            }
        }
        // The sort is stable, so equal ids keep their listed order; the result is copied into an
        // ArrayList to match the return type.
        val sortedList = priceRuleList.sortedWith(compareBy { it.seq })
        val newList = ArrayList<PriceRule>()
        for (item in sortedList) {
            newList.add(item)
        }

        return newList
    }
}

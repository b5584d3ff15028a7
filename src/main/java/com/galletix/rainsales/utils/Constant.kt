/*
 * Numeric setting ids and the three price-rule display names. getPriceRule in SettingManager gives
 * these names by position in the list: first Unit Price, second Last Purchase, third Price Tag.
 */
package com.galletix.rainsales.utils

const val kUserSettingAllowDiscount = 4
const val kUserSettingPriceRule = 10
const val kUserSettingPriceRuleSetting = 8
const val kUserSettingMinPrice = 16
const val kUserSettingChangeProductPrice = 6
const val kUserSettingShowItemCost = 14
const val kUserSettingFiveCentInv = 19
const val kUserSettingFiveCentCS = 20
const val kUserSettingShowBalQty = 21


const val kPriceRuleLastPurchase = "Last Purchase"
const val kPriceRulePriceTag = "Price Tag"
const val kPriceRuleUnitPrice = "Unit Price"

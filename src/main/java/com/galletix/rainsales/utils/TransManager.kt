/*
 * Prices sales transaction lines and totals their header. getFinalPrice must run first, because it
 * picks a line's unit price and discount pattern by trying price rules in order.
 * calculateSubTotalWithDisc then turns quantity, price and that pattern into the line's net and
 * discount. calculateTransTotal sums lines whose tax fields the caller has already filled. One
 * shared instance holds the database manager used for the purchase-history and price-tag lookups.
 * Money values go through roundOffDecimal, which rounds half-up to two decimals.
 */
package com.galletix.rainsales.utils

import android.content.Context

import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.PriceRule
import com.galletix.rainsales.model.SalesInvHistDtl
import com.galletix.rainsales.model.StockPriceTag
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Keeps no pricing state; each method works on the objects passed in and writes results back into
 * them.
 */
class TransManager(ctx: Context) {

    companion object {

        private var instance: TransManager? = null

        @Synchronized
        fun getInstance(ctx: Context): TransManager {
            // Built from the application context, which is what the database manager receives; the
            // context given on later calls is ignored.
            if (instance == null) instance = TransManager(ctx.applicationContext)

            return instance!!
        }
    }

    private var dbManager: DatabaseManager

    init {
        dbManager = DatabaseManager.getInstance(ctx)
    }

    /**
     * Example: quantity 2 at 50 gives 100; pattern "10%+5" gives 100 × 0.90 = 90, then 90 − 5 =
     * 85. So sub_total is 85 and both discount fields are 15. Mutates and returns the same object.
     */
    fun calculateSubTotalWithDisc(tDtl: TransDtl): TransDtl {
        var total_amt = tDtl.quantity * tDtl.unit_price

        val discPattern = tDtl.disc_pattern

        // Discount pattern: "+"-separated parts, each either a percentage ("10%") or a fixed amount ("5")
        if (discPattern.length > 0) {

            var sub_total: Double = total_amt
            // split keeps empty pieces, so "10%++5" yields an empty middle part, which the length
            // check below skips.
            val discount: List<String> = discPattern.split("+")
            for (i in discount) {

                if(i.length > 0){
                    if (i.contains("%")) {

                        val replacedPer: String = this.replaceString(i, "%", "")

                        val discPer = replacedPer.toDoubleOrNull()

                        // A part that does not parse, such as "abc%", is skipped after a console
                        // message, and the other parts still apply.
                        if(discPer == null){
                            println("Type double number!!")
                            continue
                        }

                        // A percentage over 100 would make the factor negative, so the line clamps
                        // to zero instead.
                        if (discPer <= 100.00) {
                            sub_total *= (100.00 - discPer) / 100.00
                        } else {
                            sub_total = 0.00
                        }
                    } else {
                        val amt = i.toDoubleOrNull()

                        if(amt == null){
                            println("Type double number!!")
                            continue
                        }

                        // A fixed amount larger than what remains clamps to zero, so a fixed
                        // amount can never push the subtotal below zero.
                        if (sub_total >= amt) {
                            sub_total -= amt
                        } else {
                            sub_total = 0.00
                        }
                    }
                }

            }

            tDtl.sub_total = this.roundOffDecimal(sub_total)
            // The discount is taken from the rounded gross, not the raw product, so the shown net
            // plus the shown discount add back to the shown gross.
            tDtl.disc_total_amt = this.roundOffDecimal(this.roundOffDecimal(total_amt) - tDtl.sub_total)
            tDtl.disc_amt = tDtl.disc_total_amt

        } else {
            tDtl.sub_total = this.roundOffDecimal(total_amt)
            tDtl.disc_total_amt = 0.00
            tDtl.disc_amt = 0.00
        }
        return tDtl
    }

    /**
     * Example: subtotal 85 and rate "6" give 5.10. An empty rate gives 0, and a non-numeric rate
     * throws NumberFormatException.
     */
    fun calculateTaxAmt(subTotal: Double, taxRate: String): Double {
        var tempTaxAmt = 0.00
        if (taxRate.length > 0) {
            tempTaxAmt = this.roundOffDecimal(subTotal * (taxRate.toDouble() / 100.00))
        }
        return tempTaxAmt
    }

    /**
     * Rounding happens once on each sum, not per line; an empty list gives zeros.
     */
    fun calculateTransTotal(trans: Trans, tDtl: ArrayList<TransDtl>): Trans {
        var tempSubTotal: Double = 0.0
        var tempTaxAmt: Double = 0.0
        var tempTotalAmt: Double = 0.0

        tDtl.forEach {
            tempSubTotal += it.sub_total
            tempTaxAmt += it.tax_amt
            tempTotalAmt += it.tax_inc_amt
        }

        trans.bef_tax_amt = this.roundOffDecimal(tempSubTotal)
        trans.tax_amt = this.roundOffDecimal(tempTaxAmt)
        trans.total_amt = this.roundOffDecimal(tempTotalAmt)

        // five_cent_adj is written only when rounding is on; otherwise it keeps whatever value it
        // held.
        if (trans.is_five_cent == 1) {
            val fiveCent: Double = this.roundFiveCent(trans.total_amt)
            trans.five_cent_adj = fiveCent - trans.total_amt
            trans.total_amt = fiveCent
        }

        return trans
    }

    /**
     * Rules are tried in list order and the first one that yields a price wins. The returns inside
     * the inline forEach leave getFinalPrice itself. "Unit Price" stops the search and keeps the
     * line's current price. Unknown names are ignored, and if no rule applies the line comes back
     * unchanged.
     */
    fun getFinalPrice(trans: Trans, dtl: TransDtl, priceRule: ArrayList<PriceRule>): TransDtl {
        priceRule.forEach {
            when (it.name) {
                "Unit Price" -> {
                    return dtl
                }
                "Last Purchase" -> {
                    // Looks up history by customer, stock code and UOM; it is accepted only when
                    // an entry with a positive price exists.
                    val list = dbManager.getHistoryDtlBasedOnItem(trans.cust_code, dtl.stock_code, dtl.uom)
                    if (list.size > 0) {
                        val tempDtl = this.getHistoryPrice(list)
                        if (tempDtl.unit_price > 0.00) {
                            dtl.unit_price = tempDtl.unit_price
                            dtl.disc_pattern = this.checkDiscountPattern(tempDtl.disc_pattern)
                            return dtl
                        }
                    }
                }
                "Price Tag" -> {
                    //check on price tag
                    val (unitPrice, discount) = getPriceTag(trans, dtl)
                    if (unitPrice > 0.00) {
                        dtl.unit_price = unitPrice
                        // A tag discount of "0" or the text "null" counts as no discount.
                        dtl.disc_pattern = this.checkDiscountPattern(if (discount == "0" || discount == "null") "" else discount)
                        return dtl
                    }
                }
            }
        }

        return dtl
    }

    /**
     * Returns the first entry with a positive price. Otherwise it returns a fresh default object,
     * which the caller rejects unless its unit_price is positive.
     */
    private fun getHistoryPrice(historyList: ArrayList<SalesInvHistDtl>): SalesInvHistDtl {
        historyList.forEach {
            if (it.unit_price > 0.00) {
                return it
            }
        }
        return SalesInvHistDtl()
    }

    // Looks up price tags of type 0 first and falls back to type 1 only when none exist
    private fun getPriceTag(trans: Trans, dtl: TransDtl): Pair<Double, String> {
        // The first tag whose quantity is at or below the line quantity wins, so the order of the
        // returned list decides the break. Example: with tags at 10 then 1, a line quantity of 5
        // takes the tag at 1. When type-0 tags exist but none match, there is no fallback to type
        // 1.
        var tagList: MutableList<StockPriceTag> = dbManager.getStockPriceTag(trans, dtl, 0)

        if (tagList.size > 0) {
            for (i in tagList) {
                if (dtl.quantity >= i.quantity) {
                    return Pair(i.ref_price, i.discount)
                }
            }
        } else {

            tagList = dbManager.getStockPriceTag(trans, dtl, 1)

            if (tagList.size > 0) {
                for (i in tagList) {
                    if (dtl.quantity >= i.quantity) {
                        return Pair(i.ref_price, i.discount)
                    }
                }
            }
        }
        return Pair(0.00, "")
    }

    /**
     * Keeps the whole pattern if any part is a positive amount or percentage, and otherwise
     * returns "". For example, "0%+0" becomes "", while "0+5" is kept unchanged.
     */
    private fun checkDiscountPattern(discPattern: String): String {

        if (discPattern.length > 0) {
            val discount: List<String> = discPattern.split("+")
            for (i in discount) {

                if(i.length > 0){
                    if (i.contains("%")) {

                        val replacedPer: String = this.replaceString(i, "%", "")

                        val discPer = replacedPer.toDoubleOrNull()

                        if (discPer != null && discPer > 0.00) {
                            return discPattern
                        }
                    } else {
                        val amt = i.toDoubleOrNull()
                        if (amt != null && amt > 0.00) {
                            return discPattern
                        }
                    }
                }

            }
        }

        return ""
    }

    /**
     * Locale.ROOT gives a '.' separator and no grouping. FLOOR rounds toward negative infinity, so
     * 2.678 becomes "2.67" and −2.671 becomes "−2.68" at precision 2.
     */
    fun numberFormatDouble(precision: Int, number: Double): String {
        val numberFormat = NumberFormat.getNumberInstance(Locale.ROOT)
        numberFormat.isGroupingUsed = false
        numberFormat.minimumFractionDigits = precision
        numberFormat.maximumFractionDigits = precision
        numberFormat.roundingMode = RoundingMode.FLOOR
        return numberFormat.format(number)
    }

    /**
     * Uses the same settings as numberFormatDouble, so both return identical strings.
     */
    fun priceFormatDouble(precision: Int, number: Double): String {
        val numberFormat = NumberFormat.getNumberInstance(Locale.ROOT)
        numberFormat.isGroupingUsed = false
        numberFormat.minimumFractionDigits = precision
        numberFormat.maximumFractionDigits = precision
        numberFormat.roundingMode = RoundingMode.FLOOR
        return numberFormat.format(number)
    }

    /**
     * The '#' digits drop trailing zeros, so 2.50 at precision 2 gives "2.5". Any precision
     * outside 0–2 formats as a whole number. DecimalFormat's default HALF_EVEN rounding turns 2.5
     * into "2" with "#".
     */
    fun decimalFormatToDouble(precision: Int, number: Double): String {
        return when (precision) {
            0 -> {
                val numberFormat = DecimalFormat("#")
                numberFormat.format(number)
            }
            1 -> {
                val numberFormat = DecimalFormat("#.#")
                numberFormat.format(number)
            }
            2 -> {
                val numberFormat = DecimalFormat("#.##")
                numberFormat.format(number)
            }
            else -> {
                val numberFormat = DecimalFormat("#")
                numberFormat.format(number)
            }
        }
    }

    private fun bigDecimalToDouble(number: Double, scale: Int): Double {
        // BigDecimal(double) keeps the exact binary value, so rounding acts on that value rather
        // than on the decimal literal.
        val bigDecimal = BigDecimal(number).setScale(scale, RoundingMode.HALF_UP)
        return bigDecimal.toDouble()
    }

    private fun roundOffDecimal(number: Double): Double {

        val numberFormat = NumberFormat.getNumberInstance(Locale.ROOT)
        numberFormat.isGroupingUsed = false
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2
        numberFormat.roundingMode = RoundingMode.HALF_UP
        val i = numberFormat.format(number)
        return i.toDouble()
    }

    private fun roundFiveCent(totalAmt: Double): Double {
        // Example: 10.93 / 0.05 = 218.6, which rounds to 219 and gives 10.95 (adjustment +0.02).
        // Likewise 10.92 gives 218.4, then 218, then 10.90. The final round trims binary residue
        // from multiplying by 0.05.
        val num = roundOffDecimal(Math.round(totalAmt / 0.05) * 0.05)
        return num
    }

    private fun replaceString(str: String, of: String, with: String): String {
        return str.replace(of, with)
    }

    private fun trimString(str: String, format: String): String {
        return ""
    }

}

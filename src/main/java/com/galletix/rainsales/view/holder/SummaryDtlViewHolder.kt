/*
 * Binds one cart detail line (a TransDtl) to a row of views and wires up its controls. The
 * constructor looks up the row's views once. bindView then attaches click listeners that change
 * the line's quantity, reprice it through the hosting CartListingActivity and ask that activity to
 * recompute the header and detail totals. Other listeners remove the line or open its detail view.
 * Quantities and prices are formatted with the fragment's transManager and the decimal settings in
 * compInfo.
 */
package com.galletix.rainsales.view.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.view.tab.order.CartListingActivity
import com.galletix.rainsales.view.tab.order.SummaryDtlFragment

/**
 * frag supplies the number and price formatters and the company decimal settings used on every
 * quantity and price refresh.
 */
abstract class SummaryDtlViewHolder(itemView: View, private val frag: SummaryDtlFragment) : RecyclerView.ViewHolder(itemView) {

    var plusBtn : Button
    var minusBtn : Button
    var stkImgView: ImageView
    var stkDeleteImgView: ImageView
    var stkDescTxtView: TextView
    var stkCodeTxtView: TextView
    var stkPriceTxtView: TextView
    var stkBalQtyTxtView: TextView
    var qtyEditTxt : EditText

    /**
     * Each id must exist in the item layout: a missing view gives null, and the cast to a non-null
     * type throws during construction.
     */
    init {
        plusBtn = itemView.findViewById(R.id.plusBtn) as Button
        minusBtn = itemView.findViewById(R.id.minusBtn) as Button
        stkImgView = itemView.findViewById(R.id.stkImgView) as ImageView
        stkDeleteImgView = itemView.findViewById(R.id.stkDeleteImgView) as ImageView
        stkDescTxtView = itemView.findViewById(R.id.stkDescTxtView) as TextView
        stkCodeTxtView = itemView.findViewById(R.id.stkCodeTxtView) as TextView
        stkPriceTxtView = itemView.findViewById(R.id.stkPriceTxtView) as TextView
        stkBalQtyTxtView = itemView.findViewById(R.id.stkBalQtyTxtView) as TextView
        qtyEditTxt = itemView.findViewById(R.id.qtyEditTxt) as EditText
    }

    /**
     * Must run on every bind, because setOnClickListener replaces any earlier listener, so the
     * closures capture this call's dtl and idxDtl instead of a recycled row's. idxDtl is passed
     * unchanged to the activity as the line's position.
     */
    fun bindView(dtl: TransDtl, idxDtl: Int) {
        plusBtn.setOnClickListener{
            var plusQty = dtl.quantity
            plusQty += 1.0
            // The quantity is written to dtl before repricing so that checkPriceRule sees the new
            // value, e.g. 2.0 becomes 3.0 before the rule runs.
            dtl.quantity = plusQty
            var quantityFormat:String = frag.transManager.numberFormatDouble(
                frag.compInfo.stock_decimal,
                dtl.quantity
            )
            qtyEditTxt.setText(quantityFormat)
            //recalculate
            var cartLstActivity : CartListingActivity  = it.context as CartListingActivity
            val priceChecking = cartLstActivity.checkPriceRule(dtl)
            // The unit price and discount pattern are both stored on dtl before the totals are
            // recalculated, so calculateTransHdrAndDtl works from the repriced line.
            dtl.unit_price = priceChecking.unit_price
            dtl.disc_pattern = priceChecking.disc_pattern
            var priceString = frag.transManager.priceFormatDouble(frag.compInfo.price_decimal, dtl.unit_price)
            stkPriceTxtView.setText(priceString)
            //recalculate header and detail
            val cartLstActivity2 : CartListingActivity = it.context as CartListingActivity
            cartLstActivity2.calculateTransHdrAndDtl(dtl, idxDtl)
        }
        minusBtn.setOnClickListener {
            // The decision reads the text field, not dtl.quantity. Empty text does nothing, a
            // value above 1 decrements, and unparseable text or a value of 1 or less removes the
            // line. For example, "2" takes the quantity from 2.0 to 1.0, while "1" deletes it.
            var strqtyToMinus = qtyEditTxt.text.toString()
            if(strqtyToMinus.length>0) {
                var qtyToMinus = strqtyToMinus.toDoubleOrNull()
                if (qtyToMinus != null && qtyToMinus > 1) {
                    var minQty = dtl.quantity
                    minQty -= 1.0
                    dtl.quantity = minQty
                    var quantityFormat:String = frag.transManager.numberFormatDouble(
                        frag.compInfo.stock_decimal,
                        dtl.quantity
                    )
                    qtyEditTxt.setText(quantityFormat)
                    //recalculate
                    var cartLstActivity : CartListingActivity  = it.context as CartListingActivity
                    val priceChecking = cartLstActivity.checkPriceRule(dtl)
                    dtl.unit_price = priceChecking.unit_price
                    dtl.disc_pattern = priceChecking.disc_pattern
                    var priceString = frag.transManager.priceFormatDouble(frag.compInfo.price_decimal, dtl.unit_price)
                    stkPriceTxtView.setText(priceString)
                    //recalculate header and detail
                    val cartLstActivity2 : CartListingActivity = it.context as CartListingActivity
                    cartLstActivity2.calculateTransHdrAndDtl(dtl, idxDtl)
                }
                else{
                    // Removal goes straight through deleteDtlFromCart with this row's index, with
                    // no confirmation, and the toast always reports one item.
                    val cartLstActivity : CartListingActivity = it.context as CartListingActivity
                    cartLstActivity.deleteDtlFromCart(idxDtl)
                    Toast.makeText(it.context, " 1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The image, description and code views all open the same detail view for this line.
        stkImgView.setOnClickListener {
            val cartLstActivity : CartListingActivity = it.context as CartListingActivity
            cartLstActivity.viewDetail(dtl, idxDtl)
        }
        stkDescTxtView.setOnClickListener {
            val cartLstActivity : CartListingActivity = it.context as CartListingActivity
            cartLstActivity.viewDetail(dtl, idxDtl)
        }
        stkCodeTxtView.setOnClickListener {
            val cartLstActivity : CartListingActivity = it.context as CartListingActivity
            cartLstActivity.viewDetail(dtl, idxDtl)
        }

        // Unlike the minus button's direct removal, this path goes through showDeleteDialog with
        // the row's index.
        stkDeleteImgView.setOnClickListener {

                val cartLstActivity : CartListingActivity = it.context as CartListingActivity
                cartLstActivity.showDeleteDialog(idxDtl)


        }


    }



}

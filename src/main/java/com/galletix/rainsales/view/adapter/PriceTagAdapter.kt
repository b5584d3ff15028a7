/*
 * Binds StockPriceTag entries into rows inflated from list_pricetag_row and held by
 * PriceTagViewHolder. Quantity and price are formatted through transManager, using decimal
 * settings from compInfo. Tapping a row shows a toast and passes that entry to the hosting
 * PriceInfoActivity.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.StockPriceTag
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.tab.order.priceinfo.PriceInfoActivity

import java.util.ArrayList

class PriceTagAdapter(
    private val ctx : Context,
    private val priceTagList : ArrayList<StockPriceTag>)
    : RecyclerView.Adapter<PriceTagViewHolder>() {

    /**
     * Must be assigned before the first bind, because onBindViewHolder reads it and an unset
     * lateinit property throws.
     */
    lateinit var transManager: TransManager
    /**
     * Its stock_decimal and price_decimal feed the formatters, and a replacement only affects rows
     * bound afterwards.
     */
    var compInfo : CompanyInfo = CompanyInfo()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceTagViewHolder {
        val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_pricetag_row, parent, false)
        return PriceTagViewHolder(vm)
    }

    override fun getItemCount(): Int {
        return priceTagList.size
    }

    override fun onBindViewHolder(holder: PriceTagViewHolder, position: Int) {

        val stk = priceTagList[position]
        holder.priceTitleTxtView.text =
            "Price Tag (" + transManager.numberFormatDouble(compInfo.stock_decimal, stk.quantity) + " " + stk.uom + ") : "
        holder.priceDtlTxtView.text = transManager.priceFormatDouble(compInfo.price_decimal, stk.ref_price)
        // Cleared first because a recycled holder would otherwise keep the previous row's discount
        // when this entry has none.
        holder.discPatternTxtView.text = ""

        if(stk.discount.length > 0)
        {
            holder.discPatternTxtView.text = stk.discount
        }

        // Built at bind time, so the toast shows the price text as it was when the row was bound.
        val message : String = "You choose " + holder.priceDtlTxtView.text
        holder.vm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
                (ctx as PriceInfoActivity).updatePriceTagInfo(stk)
            }
        })

    }

}

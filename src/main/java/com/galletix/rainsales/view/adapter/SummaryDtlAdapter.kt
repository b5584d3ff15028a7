/*
 * Shows the detail lines of one transaction for SummaryDtlFragment, reading every value from the
 * fragment: the line list, formatter, company decimals, image prefix, transaction state and
 * settings. The adapter keeps no data of its own, so after the fragment changes transDtlList,
 * reload must be called to redraw. Each bind fills text and image, then turns editing controls on
 * or off from the transaction state, and finally applies the price-visibility setting.
 */
package com.galletix.rainsales.view.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galletix.rainsales.R
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.view.holder.SummaryDtlViewHolder
import com.galletix.rainsales.view.tab.order.SummaryDtlFragment
import com.squareup.picasso.Picasso

class SummaryDtlAdapter(private val frag: SummaryDtlFragment): RecyclerView.Adapter<SummaryDtlViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SummaryDtlViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.fragment_summary_dtl_row, viewGroup, false) as ViewGroup
        // Returns an anonymous subclass instance tied to the fragment, which the holder receives
        // with each view.
        return object : SummaryDtlViewHolder(v, frag!!) {}


    }

    override fun onBindViewHolder(holder: SummaryDtlViewHolder, position: Int) {
        // Position indexes the fragment's list directly, so its size must match what getItemCount
        // reported.
        var dtl = frag!!.transDtlList[position]
        holder.bindView(dtl, position)
        holder.stkDescTxtView.text = dtl.description

        if (dtl.description2.isNotEmpty()) {
            holder.stkDescTxtView.text = "${dtl.description} (${dtl.description2})"
        }
        // Type 2 lines get a "(FOC)" prefix, e.g. "(FOC) Rice (5kg)" when description2 is "5kg".
        if (dtl.type == 2) {
            holder.stkDescTxtView.text = "(FOC) ${dtl.description}"

            if (dtl.description2.isNotEmpty()) {
                holder.stkDescTxtView.text = "(FOC) ${dtl.description} (${dtl.description2})"
            }
        }


        holder.stkCodeTxtView.text = dtl.stock_code
        var price: String = frag!!.transManager.priceFormatDouble(frag!!.compInfo.price_decimal, dtl.unit_price)
        holder.stkPriceTxtView.text = price
        holder.stkBalQtyTxtView.text = dtl.uom
        var qty: String = frag!!.transManager.numberFormatDouble(frag!!.compInfo.stock_decimal, dtl.quantity)
        holder!!.qtyEditTxt.setText(qty)

        val fullImgPath = frag!!.imgPathURL + dtl.img_path
        // Cancels any pending load for this recycled view so an earlier row's image cannot land
        // after the placeholder.
        Picasso.get().cancelRequest(holder.stkImgView)
        holder.stkImgView.setImageResource(R.drawable.stock_dummy)
        if (dtl.img_path.isNotEmpty()) {
            Picasso.get().load(fullImgPath).resize(400, 400).centerInside().into(holder.stkImgView)
        }

        // The quantity field is display-only in every state.
        holder.qtyEditTxt.setEnabled(false)
        holder.qtyEditTxt.setTextColor(Color.BLACK)

        // Cancelled, confirmed or paid transactions lock the row: plus and minus are disabled and
        // greyed, and delete is hidden.
        if (frag!!.trans.is_cancelled == 1 || frag!!.trans.is_confirm == 1 || frag!!.isTransPaid) {
            holder.plusBtn.setEnabled(false)
            holder.minusBtn.setEnabled(false)
            holder.plusBtn.setTextColor(Color.LTGRAY)
            holder.minusBtn.setTextColor(Color.LTGRAY)
            holder.stkDeleteImgView.setVisibility(View.GONE)
        } else {

            holder.plusBtn.setEnabled(true)
            holder.minusBtn.setEnabled(true)

            holder.plusBtn.setTextColor(Color.parseColor("#008070"))
            holder.minusBtn.setTextColor(Color.parseColor("#008070"))

            holder.stkDeleteImgView.setVisibility(View.VISIBLE)
        }

        // Overridden right away by checkSetting, which decides the final visibility.
        holder.stkPriceTxtView.setVisibility(View.VISIBLE)

        checkSetting(holder)

    }

    override fun getItemCount(): Int {
        return frag!!.transDtlList.size
    }

    private fun checkSetting(holder: SummaryDtlViewHolder) {
        // INVISIBLE keeps the price's space in the row; it becomes visible only when
        // checkCustSetting reports price_hide as "0".
        holder.stkPriceTxtView.setVisibility(View.INVISIBLE)
        if (frag!!.settingManager.checkCustSetting(Settings.price_hide.sID, "0")) {
            holder.stkPriceTxtView.setVisibility(View.VISIBLE)
        }


    }

    /**
     * Redraws every row from the fragment's current list.
     */
    fun reload() {
        notifyDataSetChanged()
    }
}

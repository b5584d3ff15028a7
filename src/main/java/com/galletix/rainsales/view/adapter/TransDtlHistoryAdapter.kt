/*
 * Binds the line items of a transaction into rows, reading every value from the owning
 * HistoryDtlFragment: its transDtlList, settingManager, transManager, compInfo and imgPathURL.
 * Quantity and unit price are formatted with the company's stock and price decimals. Each row
 * loads an image, and a tap opens HistoryItemDtlActivity for that line.
 */
package com.galletix.rainsales.view.adapter

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galletix.rainsales.R
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.view.holder.HistoryDtlViewHolder
import com.galletix.rainsales.view.tab.setting.transhistory.HistoryDtlFragment
import com.galletix.rainsales.view.tab.setting.transhistory.HistoryItemDtlActivity
import com.galletix.rainsales.view.tab.setting.transhistory.TransSummaryActivity
import com.squareup.picasso.Picasso

class TransDtlHistoryAdapter(private val frag: HistoryDtlFragment) : RecyclerView.Adapter<HistoryDtlViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HistoryDtlViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_history_dtl_row, viewGroup, false)
        return HistoryDtlViewHolder(view as ViewGroup)
    }

    override fun onBindViewHolder(holder: HistoryDtlViewHolder, position: Int) {
        val dtl = frag.transDtlList[position]
        holder.stkDescTxtView.text = dtl.description

        // Lines of type 2 get an "(FOC)" prefix ahead of the description.
        if (dtl.type == 2) {
            holder.stkDescTxtView.text = "(FOC) ${dtl.description}"
        }

        holder.stkCodeTxtView.text = dtl.stock_code

        val priceHide = frag.settingManager.checkCustSetting(Settings.price_hide.sID, "0")
        val qty = frag.transManager.numberFormatDouble(frag.compInfo.stock_decimal, dtl.quantity)
        val price = frag.transManager.priceFormatDouble(frag.compInfo.price_decimal, dtl.unit_price)

        // By default the row shows only quantity and unit. Both fields are set on every bind, so a
        // recycled row loses earlier values.
        holder.totalAmtTxtView.text = ""
        holder.stkPriceTxtView.text = "$qty ${dtl.uom}"


        // Only when checkCustSetting returns true for price_hide does the row add the sub-total
        // and unit price. For example, quantity 2 at 3.50 reads "2 PCS x RM 3.50" next to "RM
        // 7.00".
        if (priceHide == true) {
            holder.totalAmtTxtView.text = String.format("RM %.2f", dtl.sub_total)
            holder.stkPriceTxtView.text = "$qty ${dtl.uom} x RM $price"
        }

        val imgURL = frag.imgPathURL + dtl.img_path

        // The placeholder is set before any load so a reused row never shows the previous item's
        // image. It stays in place when img_path is empty.
        holder.stkImgView.setImageResource(R.drawable.stock_dummy)

        // The URL is imgPathURL followed by img_path, and Picasso fits the image inside 400x400
        // without cropping.
        if (dtl.img_path.length > 0) {
            Picasso.get()
                    .load(imgURL)
                    .resize(400, 400)
                    .centerInside()
                    .into(holder.stkImgView)
        }

        // Event
        holder.itemView.setOnClickListener { view ->
            val activity = view.context as TransSummaryActivity
            // The tapped view's context must be a TransSummaryActivity. The line item, image base
            // URL and company info go to the detail screen as extras.
            val intent = Intent(activity, HistoryItemDtlActivity::class.java)
            intent.apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("transDtl", dtl)
                putExtra("imgPathURL", frag.imgPathURL)
                putExtra("compInfo", frag.compInfo)
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    override fun getItemCount(): Int {
        return frag.transDtlList.size
    }

}

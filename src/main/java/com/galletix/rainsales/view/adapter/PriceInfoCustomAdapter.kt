/*
 * Lists price choices and past sales lines for an item in one RecyclerView, mixing section
 * headers, price rows and history rows. getItemViewType maps each ListOfItem to a layout code,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it by the same code.
 * transManager must be set before any price or history row is bound. compInfo supplies the decimal
 * places used for formatting. A tapped price row passes its price to the hosting
 * PriceInfoActivity.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.SalesInvHistDtl
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.tab.order.priceinfo.PriceInfoActivity

import java.util.ArrayList

class PriceInfoCustomAdapter(context: Context, private val listItemArrayList: ArrayList<PriceInfoActivity.ListOfItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater
    companion object {
        /**
         * View type codes returned by getItemViewType and matched again when creating and binding
         * holders.
         */
        private val LAYOUT_HEADER = 0
        private val LAYOUT_PRICE = 1
        private val LAYOUT_HISTORY = 2
    }

    /**
     * The adapter never assigns this itself; binding a price or history row before the owner sets
     * it throws UninitializedPropertyAccessException.
     */
    lateinit var transManager: TransManager
    /**
     * Starts as a default CompanyInfo, so its price_decimal and stock_decimal apply until the
     * owner replaces it.
     */
    var compInfo = CompanyInfo()

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getItemCount(): Int {
        return listItemArrayList.size
    }

    /**
     * Headers are checked first. Among the other items, type 0 gives a price row, and any other
     * type value, such as 1 or -1, gives a history row.
     */
    override fun getItemViewType(position: Int): Int {
        val isHeader = listItemArrayList[position].isHeader
        return if (isHeader) {
            LAYOUT_HEADER
        } else if (!isHeader && listItemArrayList[position].type == 0){
            LAYOUT_PRICE
        } else{
            LAYOUT_HISTORY
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val holder: RecyclerView.ViewHolder

        if (viewType == LAYOUT_HEADER) {
            val v = inflater.inflate(R.layout.section_header, parent, false)
            holder = MyViewHolderSecHeader(v)
        } else if ( viewType == LAYOUT_PRICE ){
            val v = inflater.inflate(R.layout.list_priceinfo_row, parent, false)
            holder = MyViewHolderPriceList(v)
        }else{
            val v = inflater.inflate(R.layout.list_purchasehistory_row, parent, false)
            holder = MyViewHolderHistory(v)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Switches on the holder's own view type, so each cast below matches the holder built in
        // onCreateViewHolder.
        when (holder.itemViewType) {
            LAYOUT_HEADER -> {
                val headerHolder = holder as MyViewHolderSecHeader
                headerHolder.tvHeader.text = listItemArrayList[position].name
            }
            LAYOUT_PRICE -> {
                val itemHolder = holder as MyViewHolderPriceList
                itemHolder.titleTxtView.text = listItemArrayList[position].name
                itemHolder.dtlTxtView.text = transManager.priceFormatDouble(compInfo.price_decimal, listItemArrayList[position].price)

                // Captured at bind time, so the toast shows the text formatted for this row.
                val message = "You choose " + itemHolder.dtlTxtView.text

                itemHolder.itemView.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(view: View) {
                        Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()
                        (view.context as PriceInfoActivity).updatePrice(listItemArrayList[position].price)
                    }
                })

            }
            LAYOUT_HISTORY -> {

                val itemHolder = holder as MyViewHolderHistory
                // A history row must carry a salesInvDtl; the !! below throws NullPointerException
                // if it is null.
                val salesInvDtl: SalesInvHistDtl? = listItemArrayList[position].salesInvDtl

                itemHolder.infoTxtView.text = salesInvDtl!!.trans_no + " ( " + salesInvDtl.created_at + " )"
                // Gives a line of "RM ", the unit price, " x ", the quantity and the unit of
                // measure, with price and quantity rounded to compInfo's decimal settings.
                itemHolder.historyPriceTxtView.text = "RM " + transManager.priceFormatDouble(compInfo.price_decimal, salesInvDtl.unit_price) + " x " + transManager.numberFormatDouble(compInfo.stock_decimal,salesInvDtl.quantity) + " " + salesInvDtl.uom
                itemHolder.discountTxtView.text = salesInvDtl.disc_pattern

            }
        }
    }

    inner class MyViewHolderSecHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvHeader: TextView = itemView.findViewById(R.id.tvHeader)
    }

    inner class MyViewHolderPriceList(vm: View) : RecyclerView.ViewHolder(vm) {
        var titleTxtView: TextView = vm.findViewById(R.id.priceTitleTxtView)
        var dtlTxtView: TextView = vm.findViewById(R.id.priceDtlTxtView)
    }

    inner class MyViewHolderHistory(vm: View) : RecyclerView.ViewHolder(vm) {
        var infoTxtView: TextView = vm.findViewById(R.id.infoTxtView)
        var historyPriceTxtView: TextView = vm.findViewById(R.id.historyPriceTxtView)
        var discountTxtView: TextView = vm.findViewById(R.id.discountTxtView)
    }

}

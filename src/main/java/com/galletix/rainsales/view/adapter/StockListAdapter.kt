/*
 * Shows a list of stock items in a RecyclerView, in one of two row layouts picked from the span
 * count of the optional GridLayoutManager: a single span gives the detailed table row, any other
 * count or no manager gives the grid cell. Before the first bind, the caller must assign
 * transManager and should set compInfo, imgPathURL, userHasSettingList and isBoldItemCode. Each
 * bind formats price and balance, loads the image and wires a click that opens the item's detail
 * in StockListActivity. setStockList replaces the data and keeps a created filter in step, while
 * filterStockList only swaps the displayed list.
 */
package com.galletix.rainsales.view.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.Filter

import com.galletix.rainsales.R
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.holder.StockListGridViewHolder
import com.galletix.rainsales.view.holder.StockListTableViewHolder
import com.galletix.rainsales.view.module.stock.StockListActivity
import com.squareup.picasso.Picasso

import java.util.ArrayList

class StockListAdapter(private val layoutManager: GridLayoutManager? = null): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced by reference in setStockList and filterStockList, never copied or mutated here.
     */
    private var stockList: ArrayList<Stock> = ArrayList()
    var filter: StockListFilter? = null

    /**
     * Read on every bind, so binding before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transManager: TransManager
    /**
     * Prefix joined directly to each stock's img_path with no separator added.
     */
    var imgPathURL = ""
    var compInfo: CompanyInfo = CompanyInfo()
    var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()
    var isBoldItemCode: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ViewType.DETAILED.ordinal) return StockListTableViewHolder(parent)
        else return StockListGridViewHolder(parent)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val stk = stockList[position]
        // The grid branch tests 0, which is ViewType.SMALL.ordinal; reordering the enum would swap
        // the holder casts and fail.
        val viewType = getItemViewType(position)
        if (viewType == 0) {
            val holder = viewHolder as StockListGridViewHolder
            holder.stkDescTxtView.text = stk.description

            if (stk.description2.isNotEmpty()) {
                holder.stkDescTxtView.text = "${stk.description} (${stk.description2})"
            }
            holder.stkCodeTxtView.text = stk.stock_code
            // Reset before the bold check because recycled holders keep the previous row's
            // typeface.
            holder.stkCodeTxtView.setTypeface(null,Typeface.NORMAL);
            if(isBoldItemCode){
                holder.stkCodeTxtView.setTypeface(null,Typeface.BOLD);
            }
            var price:String = transManager.priceFormatDouble(compInfo.price_decimal, stk.ref_price)
            holder.stkPriceTxtView.text = price

            // Converts the stored balance into the item's unit, e.g. bal_qty 24 with rate 12 shows
            // "2 " followed by the uom.
            var balQty = stk.bal_qty / stk.rate
            var balQtyStr = transManager.numberFormatDouble(compInfo.stock_decimal, balQty)
            holder.stkBalQtyTxtView.text = balQtyStr + " "+stk.uom
            // Black is restored on every bind so a recycled row that was red for a negative
            // balance does not stay red.
            holder.stkBalQtyTxtView.setTextColor(Color.BLACK)
            if (balQty < 0) {
                holder.stkBalQtyTxtView.setTextColor(Color.RED)
            }


            val fullImgPath = imgPathURL + stk.img_path

            // The placeholder is set first and stays when img_path is empty; otherwise the later
            // load replaces it.
            Picasso.get().load(R.drawable.stock_dummy).resize(400, 400).centerInside().into(holder.stkImgView)
            if (stk.img_path.isNotEmpty()) {
                Picasso.get().load(fullImgPath).resize(400, 400).centerInside().into(holder.stkImgView)
            }


            // Assumes the RecyclerView's context is a StockListActivity; any other host makes this
            // cast throw on click.
            holder.itemView.setOnClickListener{
                (it.context as StockListActivity).viewDetail(stk)
            }

            // Runs last so the setting can override the balance text and colour set above.
            checkGridViewBasedOnSetting(holder, stk)
        }
        else{
            val holder = viewHolder as StockListTableViewHolder
            holder.stkDescTxtView.text = stk.description

            if (stk.description2.isNotEmpty()) {
                holder.stkDescTxtView.text = "${stk.description} (${stk.description2})"
            }
            holder.stkCodeTxtView.text = stk.stock_code
            holder.stkCodeTxtView.setTypeface(null,Typeface.NORMAL);
            if(isBoldItemCode){
                holder.stkCodeTxtView.setTypeface(null,Typeface.BOLD);
            }
            var price:String = transManager.priceFormatDouble(compInfo.price_decimal, stk.ref_price)
            holder.stkPriceTxtView.text = price

            var balQty = stk.bal_qty / stk.rate
            var balQtyStr = transManager.numberFormatDouble(compInfo.stock_decimal, balQty)
            holder.stkBalQtyTxtView.text = balQtyStr + " "+stk.uom
            holder.stkBalQtyTxtView.setTextColor(Color.BLACK)
            if (balQty < 0) {
                holder.stkBalQtyTxtView.setTextColor(Color.RED)
            }


            val fullImgPath = imgPathURL + stk.img_path

            Picasso.get().load(R.drawable.stock_dummy).resize(400, 400).centerInside().into(holder.stkImgView)
            if (stk.img_path.isNotEmpty()) {
                Picasso.get().load(fullImgPath).resize(400, 400).centerInside().into(holder.stkImgView)
            }


            holder.itemView.setOnClickListener{
                (it.context as StockListActivity).viewDetail(stk)
            }

            checkTblViewBasedOnSetting(holder, stk)
        }


    }

    override fun getItemCount(): Int {
        return stockList.size
    }

    override fun getItemViewType(position: Int): Int {
        // spanCount is null only when no layout manager was passed, which falls through to SMALL.
        val itemCount = this.layoutManager?.spanCount
        // E.g. spanCount 1 gives DETAILED (table row), spanCount 2 gives SMALL (grid cell).
        if (layoutManager != null && itemCount == 1) return ViewType.DETAILED.ordinal
        return ViewType.SMALL.ordinal
    }

    // Setting 21 with value "F" hides the balance quantity, leaving only the UOM
    private fun checkTblViewBasedOnSetting(itemView: StockListTableViewHolder, stk: Stock) {
        for (userHasSetting in userHasSettingList) {
            if (userHasSetting.setting_id == 21 && userHasSetting.value == "F") {
                itemView.stkBalQtyTxtView.text = stk.uom
                itemView.stkBalQtyTxtView.setTextColor(Color.BLACK)
                break
            }
        }
    }
    /**
     * Same setting 21 rule as the table version, for grid cells; the first match ends the loop, so
     * duplicate entries change nothing.
     */
    private fun checkGridViewBasedOnSetting(itemView: StockListGridViewHolder, stk: Stock) {
        for (userHasSetting in userHasSettingList) {
            if (userHasSetting.setting_id == 21 && userHasSetting.value == "F") {
                itemView.stkBalQtyTxtView.text = stk.uom
                itemView.stkBalQtyTxtView.setTextColor(Color.BLACK)
                break
            }
        }
    }

    /**
     * Built lazily on first call from the list held at that moment; setStockList later pushes new
     * lists into it.
     */
    fun getFilter(): Filter {
        if (filter == null) {
            filter = StockListFilter(stockList, this)
        }
        return filter!!
    }

    fun setStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        if (filter != null) {
            filter!!.setFilterStockList(stockList)
        }
        notifyDataSetChanged()

    }

    /**
     * Leaves the filter's list untouched, so the full set stays available for later filtering.
     */
    fun filterStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        notifyDataSetChanged()
    }

    /**
     * Ordinals SMALL = 0 and DETAILED = 1 are the view type values.
     */
    enum class ViewType {SMALL, DETAILED}


}

/*
 * Binds a list of stock items into a RecyclerView so quantities can be entered for a cart. It uses
 * a detailed row holder when the grid has a single column and a compact grid holder otherwise.
 * Each bind fills the row from the Stock, then overlays any matching transaction detail line, then
 * applies user and customer settings that control the unit/balance text and price visibility.
 * transManager and settingManager must be assigned before the first bind. setStockList replaces
 * both the shown list and the filter's source list, while filterStockList changes only what is
 * shown.
 */
package com.galletix.rainsales.view.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Filter

import com.galletix.rainsales.R
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.Settings
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.holder.AddToCartGridViewHolder
import com.galletix.rainsales.view.holder.AddToCartTableViewHolder
import com.squareup.picasso.Picasso

/**
 * With a null layoutManager every row uses the SMALL (grid) holder.
 */
class AddToCartAdapter(private val layoutManager: GridLayoutManager? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced by reference in setStockList and filterStockList, not copied.
     */
    private var stockList: ArrayList<Stock> = ArrayList()
    /**
     * Created lazily by getFilter and kept so setStockList can refresh its source list.
     */
    var filter: AddToCartFilter? = null
    var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()
    var isBoldItemCode = false
    var trans: Trans? = null
    var transDtlList: ArrayList<TransDtl> = ArrayList()
    var compInfo: CompanyInfo = CompanyInfo()
    /**
     * Prefixed directly to stock.img_path with no separator added.
     */
    var imgPathURL: String = ""
    /**
     * Both lateinit managers are read on every bind, so binding before they are set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transManager: TransManager
    lateinit var settingManager: SettingManager


    /**
     * Ordinals serve as view type ids (SMALL = 0, DETAILED = 1), and onBindViewHolder compares
     * against the literal 0.
     */
    enum class ViewType {
        SMALL, DETAILED;

    }

    override fun getItemCount(): Int {
        return stockList.size
    }

    /**
     * For example, spanCount 1 gives DETAILED, while spanCount 3 or no layoutManager gives SMALL.
     */
    override fun getItemViewType(position: Int): Int {
        return if (layoutManager != null && layoutManager.spanCount == 1) {
            ViewType.DETAILED.ordinal
        } else {
            ViewType.SMALL.ordinal
        }
    }

    /**
     * The parameter named context is the parent ViewGroup, passed straight to the holder
     * constructor.
     */
    override fun onCreateViewHolder(context: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ViewType.DETAILED.ordinal) {
            AddToCartTableViewHolder(context)
        } else {
            AddToCartGridViewHolder(context)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val stock = stockList[position]
        val viewType = getItemViewType(position)
        // 0 is SMALL's ordinal, so this branch handles the grid holder.
        if (viewType == 0) {
            val holder = holder as AddToCartGridViewHolder
            holder.bindView(stock)
            // The holder gets the same list reference, not a copy, so its own logic sees the
            // adapter's current details until reloadTransDtl swaps the list.
            holder.transDtlList = transDtlList
            holder.transManager = transManager
            holder.compInfo = compInfo
            holder.stkDescTxtView.text = stock.description
            if (stock.description2.isNotEmpty()) {
                // For example, "Cola" with description2 "Can" shows "Cola (Can)".
                holder.stkDescTxtView.text = "${stock.description} (${stock.description2})"
            }
            holder.stkCodeTxtView.text = stock.stock_code
            // Reset to normal first so a recycled view does not carry a style from its previous
            // bind.
            holder.stkCodeTxtView.setTypeface(null, Typeface.NORMAL)
            if (isBoldItemCode) {
                holder.stkCodeTxtView.setTypeface(null, Typeface.BOLD)
            }
            holder.stkPriceTxtView.text =
                transManager.priceFormatDouble(compInfo.price_decimal, stock.ref_price)
            // Hidden by default. INVISIBLE keeps the layout space, and checkSettingForViewHolder
            // reveals it only when price_hide matches "0".
            holder.stkPriceTxtView.visibility = View.INVISIBLE
            holder.stkPriceInfoImgView.visibility = View.GONE

            // Default text is the unit. It is replaced by the balance when show_balance_qty
            // matches "1".
            holder.stkBalQtyTxtView.text = stock.uom;
            // Cleared so a recycled row shows no stale quantity. loadTransDtlToView refills it
            // when a detail line exists.
            holder.qtyEditTxt.setText("")
            val imgPath = "$imgPathURL${stock.img_path}"

            // The placeholder is loaded first so a recycled row never shows the previous item's
            // image. It is also what remains when img_path is empty.
            Picasso.get().load(R.drawable.stock_dummy).resize(400, 400).centerInside()
                .into(holder.stkImgView)

            if (stock.img_path.isNotEmpty()) {
                Picasso.get().load(imgPath).resize(400, 400).centerInside().into(holder.stkImgView)
            }

            // Order matters: detail values overwrite the defaults above, and the setting checks
            // run last so they decide the final balance text, colour and price visibility.
            loadTransDtlToView(holder, stock)
            checkViewBasedOnSetting(holder, stock)

            checkSettingForViewHolder(holder, stock)
        } else {
            // The DETAILED branch repeats the grid steps on the table holder.
            val holder = holder as AddToCartTableViewHolder
            holder.bindView(stock)
            holder.transDtlList = transDtlList
            holder.transManager = transManager
            holder.compInfo = compInfo
            holder.stkDescTxtView.text = stock.description
            if (stock.description2.isNotEmpty()) {
                holder.stkDescTxtView.text = "${stock.description} (${stock.description2})"
            }
            holder.stkCodeTxtView.text = stock.stock_code
            holder.stkCodeTxtView.setTypeface(null, Typeface.NORMAL)
            if (isBoldItemCode) {
                holder.stkCodeTxtView.setTypeface(null, Typeface.BOLD)
            }
            holder.stkPriceTxtView.text =
                transManager.priceFormatDouble(compInfo.price_decimal, stock.ref_price)
            holder.stkPriceTxtView.visibility = View.INVISIBLE
            holder.stkPriceInfoImgView.visibility = View.GONE

            holder.stkBalQtyTxtView.text = stock.uom;
            holder.qtyEditTxt.setText("")

            val imgPath = "$imgPathURL${stock.img_path}"
            Picasso.get().load(R.drawable.stock_dummy).resize(400, 400).centerInside()
                .into(holder.stkImgView)

            if (stock.img_path.isNotEmpty()) {
                Picasso.get().load(imgPath).resize(400, 400).centerInside().into(holder.stkImgView)
            }

            loadTransDtlToView(holder, stock)
            checkViewBasedOnSetting(holder, stock)
            checkSettingForViewHolder(holder, stock)
        }
    }

    /**
     * Takes Any so one method serves both holder types. It finds the first detail with the same
     * stock_code and uom and type 1, shows that line's description, quantity and unit price, and
     * records its position. idx counts every entry, so it is the index in transDtlList. For
     * example, with [A/PCS, B/BOX] both of type 1, stock B/BOX gets idxDtl 1.
     */
    private fun loadTransDtlToView(itemView: Any, stk: Stock) {
        if (itemView is AddToCartGridViewHolder) {
            var idx = 0;
            for (dtl in transDtlList) {
                if (stk.stock_code == dtl.stock_code && stk.uom == dtl.uom) {
                    // Lines with any other type are skipped even when code and unit match.
                    if ( dtl.type == 1) {
                        itemView.stkDescTxtView.text = dtl.description
                        if (dtl.description2.isNotEmpty()) {
                            itemView.stkDescTxtView.text = "${dtl.description} (${dtl.description2})"
                        }
                        itemView.qtyEditTxt.setText(
                            transManager.numberFormatDouble(
                                compInfo.stock_decimal,
                                dtl.quantity
                            )
                        )
                        itemView.stkPriceTxtView.text = transManager.priceFormatDouble(
                            compInfo.price_decimal,
                            dtl.unit_price
                        )
                        itemView.isAdd = true
                        itemView.idxDtl = idx
                        // Returning at the first match skips the not-added reset below.
                        return
                    }
                }
                idx++
            }
            // 0 is also a valid index, so callers must rely on isAdd to know whether a line
            // exists.
            itemView.idxDtl = 0
            itemView.isAdd = false
        } else if (itemView is AddToCartTableViewHolder) {
            var idx = 0;
            for (dtl in transDtlList) {
                if (stk.stock_code == dtl.stock_code && stk.uom == dtl.uom) {
                    if ( dtl.type == 1) {
                        itemView.stkDescTxtView.text = dtl.description
                        if (dtl.description2.isNotEmpty()) {
                            itemView.stkDescTxtView.text = "${dtl.description} (${dtl.description2})"
                        }
                        itemView.qtyEditTxt.setText(
                            transManager.numberFormatDouble(
                                compInfo.stock_decimal,
                                dtl.quantity
                            )
                        )
                        itemView.stkPriceTxtView.text = transManager.priceFormatDouble(
                            compInfo.price_decimal,
                            dtl.unit_price
                        )
                        itemView.isAdd = true
                        itemView.idxDtl = idx
                        return
                    }
                }
                idx++
            }
            itemView.idxDtl = 0
            itemView.isAdd = false
        }
    }

    /**
     * Applies only the first user setting with id 21 and value "F". It rewrites the unit text and
     * resets the colour to black, clearing any red left from a recycled view.
     */
    private fun checkViewBasedOnSetting(itemView: Any, stk: Stock) {
        for (userHasSetting in userHasSettingList) {
            if (userHasSetting.setting_id == 21 && userHasSetting.value == "F") {
                if (itemView is AddToCartTableViewHolder) {
                    itemView.stkBalQtyTxtView.text = stk.uom
                    itemView.stkBalQtyTxtView.setTextColor(Color.BLACK)
                } else if (itemView is AddToCartGridViewHolder) {
                    itemView.stkBalQtyTxtView.text = stk.uom
                    itemView.stkBalQtyTxtView.setTextColor(Color.BLACK)
                }
                break
            }
        }
    }

    /**
     * price_hide equal to "0" reveals both the price and its info icon. show_balance_qty equal to
     * "1" shows the balance converted to this unit as bal_qty / rate. For example, bal_qty 24 with
     * rate 12 shows 2 followed by the unit. The text turns red when the result is negative.
     */
    private fun checkSettingForViewHolder(holder: Any, stk: Stock) {
        if (settingManager.checkCustSetting(Settings.price_hide.sID, "0")) {
            if (holder is AddToCartTableViewHolder) {
                holder.stkPriceTxtView.visibility = View.VISIBLE
                holder.stkPriceInfoImgView.visibility = View.VISIBLE
            } else if (holder is AddToCartGridViewHolder) {
                holder.stkPriceTxtView.visibility = View.VISIBLE
                holder.stkPriceInfoImgView.visibility = View.VISIBLE
            }
        }
        if (settingManager.checkCustSetting(Settings.show_balance_qty.sID, "1")) {
            if (holder is AddToCartTableViewHolder) {
                val qty = stk.bal_qty / stk.rate
                holder.stkBalQtyTxtView.text =
                    transManager.numberFormatDouble(compInfo.stock_decimal, qty) + " " + stk.uom
                holder.stkBalQtyTxtView.setTextColor(Color.BLACK)
                if (qty < 0) {
                    holder.stkBalQtyTxtView.setTextColor(Color.RED)
                }
            } else if (holder is AddToCartGridViewHolder) {
                val qty = stk.bal_qty / stk.rate
                holder.stkBalQtyTxtView.text =
                    transManager.numberFormatDouble(compInfo.stock_decimal, qty) + " " + stk.uom
                holder.stkBalQtyTxtView.setTextColor(Color.BLACK)
                if (qty < 0) {
                    holder.stkBalQtyTxtView.setTextColor(Color.RED)
                }
            }
        }
    }

    /**
     * On the first call, the filter takes the current stockList as its source.
     */
    fun getFilter(): Filter {
        if (filter == null) {
            filter = AddToCartFilter(stockList, this)
        }
        return filter as AddToCartFilter
    }

    /**
     * The filter is updated with the new list too, so later searches run over it.
     */
    fun setStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        filter?.setFilterStockList(stockList)
        notifyDataSetChanged()
    }

    /**
     * Changes only what is shown. The filter's source list stays as it was.
     */
    fun filterStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        notifyDataSetChanged()
    }

    /**
     * Replaces the list reference. Rows already bound keep the old reference until rebound, and
     * passing isReload false skips that refresh.
     */
    fun reloadTransDtl(listOfDtl: ArrayList<TransDtl>, isReload:Boolean) {
        transDtlList = listOfDtl
        if(isReload) {
            notifyDataSetChanged()
        }
    }
}

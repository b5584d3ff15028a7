/*
 * Shows four fixed price rows for one stock item and reports the tapped one to the hosting
 * activity. setStockPrice stores the Stock and the last purchase price, then redraws every row.
 * Each bind picks a title and value by position and attaches a click listener. When fromAddCart is
 * true, ctx must be an AddToCartActivity; otherwise it must be a CartDetailActivity, since the
 * listener casts it.
 */
package com.galletix.rainsales.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.view.tab.order.AddToCartActivity
import com.galletix.rainsales.view.tab.order.CartDetailActivity

class PriceInfoAdapter(private val ctx: Context, private var fromAddCart: Boolean) : RecyclerView.Adapter<PriceInfoViewHolder>() {

    /**
     * Until setStockPrice is called, the rows show a default Stock and a history price of 0.00.
     */
    private var stkPrice = Stock()
    private var historyPrice = 0.00

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceInfoViewHolder {
        return PriceInfoViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.list_priceinfo_row, parent, false))
    }

    @SuppressLint("DefaultLocale")
    override fun onBindViewHolder(holder: PriceInfoViewHolder, position: Int) {

        val stk: Stock = this.stkPrice

        when (position) {
            0 -> {
                holder.titleTxtView.text = "Last Purchase Price"
                // Values show two decimals; for example, 12.5 becomes "12.50".
                holder.dtlTxtView.text = "%.2f".format(historyPrice)
            }
            1 -> {
                holder.titleTxtView.text = "Reference Price"
                holder.dtlTxtView.text = "%.2f".format(stk.ref_price)
            }
            2 -> {
                holder.titleTxtView.text = "Minimum Price"
                holder.dtlTxtView.text = "%.2f".format(stk.min_sales_price)
            }
            3 -> {
                holder.titleTxtView.text = "Maximum Price"
                holder.dtlTxtView.text = "%.2f".format(stk.max_sales_price)
            }
        }

        // Built after the switch, so it holds this row's formatted value; the listener captures it
        // along with position and stk.
        val message = "You choose " + holder.dtlTxtView.text

        holder.vm.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()

                    // From the add-to-cart screen, a tap only calls dismissPriceInfo. From the
                    // cart detail screen, the row's raw Double, not its rounded text, goes to
                    // changePrice first.
                    if (fromAddCart){
                        (ctx as AddToCartActivity).dismissPriceInfo()
                    }else{
                        // Row 0 passes historyPrice.
                        when (position) {
                            0 -> (ctx as CartDetailActivity).changePrice(historyPrice)
                            1 -> (ctx as CartDetailActivity).changePrice(stk.ref_price)
                            2 -> (ctx as CartDetailActivity).changePrice(stk.min_sales_price)
                            3 -> (ctx as CartDetailActivity).changePrice(stk.max_sales_price)
                        }
                        (ctx as CartDetailActivity).dismissPriceInfo()
                    }
                }
            }
        )

    }

    override fun getItemCount(): Int {
        // Fixed at four to match positions 0 to 3 in onBindViewHolder.
        return 4
    }

    fun setStockPrice(stkOnly: Stock, hPrice: Double){
        stkPrice = stkOnly
        historyPrice = hPrice

        notifyDataSetChanged()
    }
}

/*
 * Shows a fixed list of price rows from list_sorting_row, with a title and a two-decimal value
 * each. Values come from stkPrice, except the first row, which is a constant. Tapping any row only
 * shows a toast with its value.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.model.Stock

class SortingAdapter (private val ctx : Context) : RecyclerView.Adapter<SortingViewHolder>() {

    /**
     * It is built with no arguments and is not reassigned anywhere in this class, so the rows show
     * Stock's default field values.
     */
    private var stkPrice : Stock = Stock()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortingViewHolder {
        val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_sorting_row, parent, false)
        return SortingViewHolder(vm)
    }

    override fun getItemCount(): Int {
        // Always four rows, whatever the stock data.
        return 4
    }

    override fun onBindViewHolder(holder: SortingViewHolder, position: Int) {

        var stk = stkPrice
        // The cases cover positions 0 to 3 only, matching the count returned by getItemCount.
        when(position)  {
            0 -> {
                holder.titleTxtView.text = "Last Purchase Price"
                // A fixed string rather than a value read from stkPrice.
                holder.dtlTxtView.text = "0.00"
            }
            1 -> {
                holder.titleTxtView.text = "Reference Price"
                holder.dtlTxtView.text = String.format("%.2f",stk.ref_price)
            }
            2 -> {
                holder.titleTxtView.text = "Minimum Price"
                holder.dtlTxtView.text = String.format("%.2f",stk.min_sales_price)
            }
            3 -> {
                holder.titleTxtView.text = "Maximum Price"
                holder.dtlTxtView.text = String.format("%.2f",stk.max_sales_price)
            }

        }

        val message : String = "You choose " + holder.dtlTxtView.text
        holder.vm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Uses the tapped view's own context, so no particular activity type is required.
                Toast.makeText(v!!.context, message, Toast.LENGTH_SHORT).show()
            }
        })

    }

}

/*
 * Shows stocks as promotion rows in a RecyclerView, one row for each entry in itemsList. Binding
 * attaches a click handler to every row, and that handler shows the same fixed "Promotion" toast
 * whichever stock was tapped.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.model.Stock

class HomeModuleDataAdapter(private val mContext: Context, private val itemsList: ArrayList<Stock>) :
    RecyclerView.Adapter<HomeModuleDataAdapter.SingleItemRowHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): HomeModuleDataAdapter.SingleItemRowHolder {

        // Inflates through the adapter's own context, with no parent view.
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_promotion, null)
        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: HomeModuleDataAdapter.SingleItemRowHolder, i: Int) {
        val singleItem = itemsList[i]

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Toast.makeText(mContext, "Promotion", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun getItemCount(): Int {
        // The row count follows itemsList, which is held by reference, so changes to that list
        // appear once the adapter is notified.
        return itemsList.size
    }

    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {

        var itemImage: ImageView
        var tvTitle: TextView
        var tvDetail: TextView

        init {

            // The holder looks up the three views once per inflated row, so rebinding a recycled
            // row repeats no findViewById calls.
            this.itemImage = view.findViewById(R.id.itemImage) as ImageView
            this.tvTitle = view.findViewById(R.id.tvTitle) as TextView
            this.tvDetail = view.findViewById(R.id.tvDetail) as TextView
        }

    }

}

/*
 * Shows a single reward-point row in a RecyclerView. The title and value text are set at bind
 * time, and tapping the row toasts the value. The row count is fixed at one, whatever section and
 * itemsList hold.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.model.SingleItemModel

class HomeOtherDataAdapter(private val mContext: Context, private val section: Int, private val itemsList: ArrayList<SingleItemModel>?) : RecyclerView.Adapter<HomeOtherDataAdapter.SingleItemRowHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): HomeOtherDataAdapter.SingleItemRowHolder {

        val v = LayoutInflater.from(mContext).inflate(R.layout.list_home_other, null)
        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: HomeOtherDataAdapter.SingleItemRowHolder, i: Int) {
        // Every bind writes the same fixed label and a value of "0".
        holder.tvTitle.text = "Reward Point :"
        holder.tvDetail.text = "0"

        // Reads tvDetail when the click happens, so the toast shows whatever that view holds at
        // that moment.
        holder.vm.setOnClickListener { v ->
            Toast.makeText(v.context, holder.tvDetail.text, Toast.LENGTH_SHORT).show()
        }
    }

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * Declared nested rather than inner, so it keeps no reference to the adapter; vm is the row's
     * root view and also the click target.
     */
    class SingleItemRowHolder(var vm: View) : RecyclerView.ViewHolder(vm) {

        var tvTitle: TextView
        var tvDetail: TextView

        init {

            this.tvTitle = vm.findViewById(R.id.titleTxtView) as TextView
            this.tvDetail = this.vm.findViewById(R.id.detailTxtView) as TextView
        }

    }

}

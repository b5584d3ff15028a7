/*
 * Shows a six-tile home dashboard in a RecyclerView, where each position has its own caption and
 * icon and the list supplies only the value strings. The host fills or refreshes the tiles through
 * reloadData, and onBindViewHolder maps each position to a tile. The first tile opens
 * CompanyActivity for a result, which needs mContext to be an Activity.
 */
package com.galletix.rainsales.view.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.view.tab.home.company.CompanyActivity
import com.galletix.rainsales.view.tab.END_COMPANY_REQUEST

class HomeDashDataAdapter(private val mContext: Context, private var username: String) :
    RecyclerView.Adapter<HomeDashDataAdapter.SingleItemRowHolder>() {
    /**
     * Starts empty, so no rows show until reloadData supplies a list.
     */
    var dashBoardList: ArrayList<String>

    init {
        dashBoardList = ArrayList()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): HomeDashDataAdapter.SingleItemRowHolder {

        // Inflated with no parent, so the root element's layout_ attributes from home_dashboard
        // are not applied.
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.home_dashboard, null)
        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: HomeDashDataAdapter.SingleItemRowHolder, i: Int) {
        val singleItem = dashBoardList[i]
        // Meaning comes from position, not content, so dashBoardList must be ordered: 0 user, 1
        // last sync, 2 transactions, 3 amount, 4 customers, 5 stocks. Every row's click shows its
        // title; row 0 replaces it below.
        holder.itemView.setOnClickListener { v -> Toast.makeText(v.context, holder.tvTitle.text, Toast.LENGTH_SHORT).show() }
        when (i) {
            0 -> {
                // Tile 0 swaps roles: the username is the title and the list value goes underneath
                // as the description.
                holder.tvTitle.text = username
                holder.tvDesc.text = singleItem
                holder.itemImage.setImageResource(R.drawable.ic_me_black_24dp)
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The cast throws ClassCastException if the adapter was built with a
                        // context that is not an Activity.
                        val ma = mContext as Activity
                        val op = Intent(ma, CompanyActivity::class.java)
                        op.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // Sets the host's own result to OK with the same intent before launching,
                        // so the host returns OK to its caller if it finishes.
                        ma.setResult(Activity.RESULT_OK, op)
                        // The result comes back to the host's onActivityResult under
                        // END_COMPANY_REQUEST; the SINGLE_TOP flag set above reuses
                        // CompanyActivity if it is already on top.
                        ma.startActivityForResult(op, END_COMPANY_REQUEST)
                        // Called right after starting the activity so that the slide animations
                        // replace the default transition.
                        ma.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                })
            }
            1 -> {
                // Tiles 1 to 5 show the value as the title with a fixed caption underneath.
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = "Last Sync Time"
                holder.itemImage.setImageResource(R.drawable.ic_sync_black)
            }
            2 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = "Total Transaction"
                holder.itemImage.setImageResource(R.drawable.ic_folder_black_24dp)
            }
            3 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = "Total Amount"
                holder.itemImage.setImageResource(R.drawable.ic_money_black)
            }
            4 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = "Total Customers"
                holder.itemImage.setImageResource(R.drawable.ic_customer_black_24dp)
            }
            5 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = "Total Stocks"
                holder.itemImage.setImageResource(R.drawable.ic_stock_black)
            }
        }
    }

    override fun getItemCount(): Int {
        return dashBoardList.size
    }

    fun reloadData(list: ArrayList<String>) {
        // Keeps the caller's list reference instead of copying it, then rebinds every row.
        dashBoardList = list
        notifyDataSetChanged()
    }

    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {

        var tvTitle: TextView
        var tvDesc: TextView
        var itemImage: ImageView

        init {

            this.tvTitle = view.findViewById(R.id.dashTitle) as TextView
            this.tvDesc = view.findViewById(R.id.dashDesc) as TextView
            this.itemImage = view.findViewById(R.id.dashImg) as ImageView
        }

    }

}

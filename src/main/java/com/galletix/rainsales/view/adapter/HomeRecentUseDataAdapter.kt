/*
 * Shows transaction types as cards, each with an icon picked by type id. Tapping a card records
 * the type id and opens the customer screen for a result. The outer home adapter replaces this
 * adapter's list through reloadData and then rebinds its row. Each card's click goes through
 * SafeClickListener, which drops repeat taps.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.galletix.rainsales.R
import com.galletix.rainsales.model.TransType
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.order.customer.CustomerActivity
import com.galletix.rainsales.view.tab.END_TRANS_REQUEST
import java.util.ArrayList

class HomeRecentUseDataAdapter (private val mContext: Context) : RecyclerView.Adapter<HomeRecentUseDataAdapter.SingleItemRowHolder>() {

    var transTypeList = ArrayList<TransType>()

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SingleItemRowHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_single_card, null)
        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {

        // i indexes whatever list reloadData last set; that list is shared with the caller, not
        // copied.
        val transType = transTypeList[i]

        holder.tvTitle.text = transType.trans_type

        // Fallback icon for any id not listed below; the when branches overwrite it.
        holder.itemImage.setImageResource(R.drawable.dummy)

        when (transType.id){
            1 -> holder.itemImage.setImageResource(R.drawable.trans_qt)
            2 -> holder.itemImage.setImageResource(R.drawable.trans_so)
            3 -> holder.itemImage.setImageResource(R.drawable.trans_iv)
            4 -> holder.itemImage.setImageResource(R.drawable.trans_cs)
            5 -> holder.itemImage.setImageResource(R.drawable.trans_cn)
            6 -> holder.itemImage.setImageResource(R.drawable.trans_or)
            // Id 10 is the only type whose title is replaced instead of taken from trans_type.
            10 -> {
                holder.itemImage.setImageResource(R.drawable.trans_grn)
                holder.tvTitle.text = "GRN"
            }
        }

        // Each bind makes a new SafeClickListener, so the tap interval restarts when a card is
        // rebound. The handler casts mContext to MainActivity, so any other Context throws
        // ClassCastException on tap.
        holder.itemView.setSafeOnClickListener {
            Toast.makeText(mContext, transType.trans_type, Toast.LENGTH_SHORT).show()
            // The id is both saved under "transTypeID" in "MyPref" and sent as an intent extra;
            // apply() writes to disk in the background.
            val sharedPreferences: SharedPreferences = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            var editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putInt("transTypeID", transType.id)
            editor.apply()
            (mContext as MainActivity).startActivityForResult(Intent(mContext, CustomerActivity::class.java).putExtra("transTypeID", transType.id), END_TRANS_REQUEST)
        }
    }

    override fun getItemCount(): Int {
        return transTypeList.size
    }

    private fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    /**
     * Stores the caller's list reference, so later edits to that list show here after the next
     * notify.
     */
    fun reloadData(typeList: ArrayList<TransType>) {
        transTypeList = typeList
        notifyDataSetChanged()
    }

    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {

        var tvTitle: TextView = view.findViewById<View>(R.id.tvTitle) as TextView
        var itemImage: ImageView = view.findViewById<View>(R.id.itemImage) as ImageView
    }

    // Drops clicks that arrive within defaultInterval ms of the last accepted one
    class SafeClickListener(
        private var defaultInterval: Int = 1000,
        private val onSafeCLick: (View) -> Unit
    ) : View.OnClickListener {

        /**
         * Starts at 0, so the first tap passes unless less than defaultInterval ms have gone by
         * since boot.
         */
        private var lastTimeClicked: Long = 0

        override fun onClick(v: View) {
            // Only accepted taps move lastTimeClicked: with the default 1000, taps at 5000 and
            // 5600 ms give a gap of 600, so the second is dropped; a tap at 6100 gives 1100 and
            // passes.
            if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
                return
            }
            lastTimeClicked = SystemClock.elapsedRealtime()
            onSafeCLick(v)
        }

    }
}

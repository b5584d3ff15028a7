/*
 * Shows the home screen as a vertical list of sections, where the adapter position alone picks
 * what each row shows: 0 a slider, 1 recent transactions, 2 dashboard, 3 promotions and 4 rewards.
 * Sections 0 and 4 get a fresh nested adapter from their `SectionDataModel` items on every bind.
 * Sections 1 to 3 reuse the nested adapters held in the lateinit fields. The caller must assign
 * those fields before those rows bind, and refreshes them through the two update methods.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galletix.rainsales.R
import com.galletix.rainsales.model.SectionDataModel
import com.galletix.rainsales.model.TransType
import java.util.ArrayList

class HomeRecViewDataAdapter(private val mContext: Context, private val dataList: ArrayList<SectionDataModel>?) : RecyclerView.Adapter<HomeRecViewDataAdapter.ItemRowHolder>() {

    var username = ""
    var isPhone = true

    /**
     * Positions 1, 2 and 3 read these on bind, so each must be assigned before those rows appear,
     * or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var dashDataAdapter: HomeDashDataAdapter
    lateinit var moduleDataAdapter: HomeModuleDataAdapter
    lateinit var recentUseAdapter: HomeRecentUseDataAdapter

    var transTypeList = ArrayList<TransType>()
    var dashBoardList = ArrayList<String>()

    /**
     * Holds only the row most recently inflated; each onCreateViewHolder call overwrites it.
     */
    private lateinit var currentView:View

    /**
     * Reloads only the nested dashboard list and does not rebind the outer row, since nothing in
     * section 2 depends on the list's size.
     */
    fun updateDashAdapter(list: ArrayList<String>) {
        dashBoardList = list
        dashDataAdapter.reloadData(dashBoardList)
    }

    fun updateRecentUseAdapter(list: ArrayList<TransType>) {
        transTypeList = list
        recentUseAdapter.reloadData(transTypeList)
        // Rebinding position 1 reruns the size check in onBindViewHolder, so the Transaction title
        // and list hide when the new list is empty and show again once it has items.
        notifyItemChanged(1)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ItemRowHolder {
        currentView = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_home_row, null)
        return ItemRowHolder(currentView)
    }

    override fun onBindViewHolder(itemRowHolder: ItemRowHolder, i: Int) {

        // Fetched for every position, though only sections 0 and 4 use it; a null dataList gives a
        // count of 0, so this line is never reached then.
        val singleSectionItems = dataList!![i].allItemsInSection

        // A position above 4 matches no branch and gets only the click listener set at the end.
        when (i) {
            0 -> {
                itemRowHolder.homeLinearLayout.setPadding(0, 0, 0, -8)
                itemRowHolder.homeRelativeLayout.setPadding(0, 0, 0, 0)
                itemRowHolder.itemTitle.visibility = View.GONE
                itemRowHolder.btnMore.visibility = View.GONE

                // Built anew on each bind, so a rebind drops the slider's scroll state.
                val itemListAdapter = HomeSliderDataAdapter(mContext, singleSectionItems)

                itemRowHolder.recyclerViewList
                    .setLayoutManager(LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false))
                itemRowHolder.recyclerViewList.adapter = itemListAdapter

                // The slider height is a fixed pixel value taken from isPhone at bind time: 480
                // when true, 400 otherwise; changing isPhone affects only later binds.
                if (isPhone) {
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.height = 480
                    itemRowHolder.recyclerViewList.layoutParams = params
                } else {
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.height = 400
                    itemRowHolder.recyclerViewList.layoutParams = params
                }

            }
            1 -> {
                itemRowHolder.itemTitle.text = "Transaction"
                itemRowHolder.recyclerViewList.setHasFixedSize(true)
                itemRowHolder.recyclerViewList
                    .setLayoutManager(LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false))
                itemRowHolder.recyclerViewList.adapter = recentUseAdapter

                // With no recent transactions the whole section collapses, both title and list,
                // rather than showing an empty strip.
                if (transTypeList.size > 0){
                    itemRowHolder.itemTitle.visibility = View.VISIBLE
                    itemRowHolder.recyclerViewList.visibility = View.VISIBLE
                }else{
                    itemRowHolder.itemTitle.visibility = View.GONE
                    itemRowHolder.recyclerViewList.visibility = View.GONE
                }
            }
            2 -> {
                itemRowHolder.itemTitle.text = "Dashboard"
                itemRowHolder.recyclerViewList.setHasFixedSize(true)
                itemRowHolder.recyclerViewList
                    .setLayoutManager(LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false))
                itemRowHolder.recyclerViewList.adapter = dashDataAdapter
            }
            3 -> {
                itemRowHolder.itemTitle.text = "Promotions"
                itemRowHolder.recyclerViewList
                    .setLayoutManager(LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false))
                itemRowHolder.recyclerViewList.adapter = moduleDataAdapter
            }
            4 -> {
                itemRowHolder.itemTitle.text = "Reward"

                // Passes the section position (always 4 here) along with the section's items.
                val itemListOtherDataAdapter = HomeOtherDataAdapter(mContext, i, singleSectionItems)

                itemRowHolder.recyclerViewList
                    .setLayoutManager(LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false))
                itemRowHolder.recyclerViewList.adapter = itemListOtherDataAdapter
            }
        }

        // Every row, including ones where the button is hidden, gets a listener that does nothing.
        itemRowHolder.btnMore.setOnClickListener(View.OnClickListener { })
    }

    override fun getItemCount(): Int {
        // A null list is treated as having no sections.
        return dataList?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Each section has its own view type, so a holder is only rebound to the section it was
        // built for and keeps that section's title, visibility, padding and height.
        return position
    }

    /**
     * Looks up each child view once when the holder is built; the casts throw if list_home_row
     * lacks one of these ids or types.
     */
    class ItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {

        var homeLinearLayout: LinearLayout = view.findViewById<View>(R.id.homeLinearLayout) as LinearLayout
        var homeRelativeLayout: RelativeLayout = view.findViewById<View>(R.id.homeRelativeLayout) as RelativeLayout
        var itemTitle: TextView = view.findViewById<View>(R.id.itemTitle) as TextView
        var recyclerViewList: RecyclerView = view.findViewById<View>(R.id.recycler_view_list) as RecyclerView
        var btnMore: Button = view.findViewById<View>(R.id.btnMore) as Button
    }
}

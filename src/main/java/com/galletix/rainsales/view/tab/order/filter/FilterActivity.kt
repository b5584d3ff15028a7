/*
 * Shows a fixed list of three filters (All, History, Promotion, with ids 1 to 3) and returns the
 * one picked. The current choice arrives as the "filterByID" extra, defaulting to 1, and the row
 * with that id gets a check icon. Tapping a row shows a toast and finishes with RESULT_OK,
 * carrying the chosen id under the same key. Back or Up finishes without a result.
 */
package com.galletix.rainsales.view.tab.order.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.galletix.rainsales.R
import com.galletix.rainsales.model.Sorting

class FilterActivity : AppCompatActivity() {

    /**
     * Compared with each Sorting id while binding, to decide which row shows the check mark.
     */
    var filterByID = 1
    private var filterList: ArrayList<Sorting>

    /**
     * Created here so the list exists before the adapter can read it; it is filled in initData.
     */
    init {
        this.filterList = ArrayList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)

        title = "Filtering"

        // The adapter reads filterList and filterByID from this activity when it binds, not at
        // construction, so it sees values set in initData.
        initView()
        initData()
    }

    private fun initView() {
        val adapter = FilteringAdapter()
        val rv = findViewById(R.id.filteringRecView) as RecyclerView
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
        rv.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }

    private fun initData() {
        val intent = getIntent()
        if (intent != null) {
            // getIntExtra falls back to 1 (All) when the extra is missing.
            filterByID = intent.getIntExtra("filterByID", 1)
        }

        // These ids are the values sent back to the caller, and the order added fixes the
        // numbering shown.
        var sorting = Sorting()
        sorting.id = 1
        sorting.title = "All"
        filterList.add(sorting)

        sorting = Sorting()
        sorting.id = 2
        sorting.title = "History"
        filterList.add(sorting)

        sorting = Sorting()
        sorting.id = 3
        sorting.title = "Promotion"
        filterList.add(sorting)

        val adapter = FilteringAdapter()
        adapter.notifyDataSetChanged()
    }

    /**
     * No setResult is called here, so the caller receives RESULT_CANCELED.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    class FilteringHolder(var vm: View): RecyclerView.ViewHolder(vm) {
        var sortTitleTxtView: TextView = vm.findViewById(R.id.sortTitleTxtView) as TextView
        var sortDtlTxtView: TextView = vm.findViewById(R.id.sortDtlTxtView) as TextView
    }

    inner class FilteringAdapter: RecyclerView.Adapter<FilteringHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilteringHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val cellForRow = layoutInflater.inflate(R.layout.list_sorting_row, parent,false)
            return FilteringHolder(cellForRow)
        }

        override fun onBindViewHolder(holder: FilteringHolder, position: Int) {

            val sorting = filterList[position]

            // The number comes from the position, not the id; for example, position 1 shows "2.
            // History".
            holder.sortTitleTxtView.text = (position + 1).toString() +". "+ sorting.title
            // Text and icon are cleared first, because a recycled row may still carry a previous
            // check mark.
            holder.sortDtlTxtView.text = ""
            holder.sortDtlTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            if (filterByID == sorting.id) {
                holder.sortDtlTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_check_24dp,0)
            }

            val message = "You choose "+sorting.title

            holder.vm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(vm: View?) {
                    Toast.makeText(vm!!.context, message, Toast.LENGTH_SHORT).show()

                    val intent = Intent()
                    // Sends the id under "filterByID", the same key that is read on entry.
                    intent.putExtra("filterByID",sorting.id)
                    setResult(Activity.RESULT_OK,intent)
                    finish()

                }
            })
        }

        override fun getItemCount(): Int {
            return filterList.size
        }
    }
}

/*
 * Shows a fixed list of eight sort choices and returns the one the user taps. onCreate reads the
 * current choice from the "sortByID" extra, fills sortingList with ids 1 to 8, and the inner
 * adapter reads both that list and sortByID from the activity when binding rows. Tapping a row
 * sets RESULT_OK with that row's id under "sortByID" and finishes; Back or Up finishes without
 * setting a result.
 */
package com.galletix.rainsales.view.tab.order.sorting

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

class SortingActivity : AppCompatActivity() {
    /**
     * Id of the current choice; compared with Sorting.id to decide which row shows the check mark.
     */
    var sortByID : Int = 1;
    private var sortingList = ArrayList<Sorting>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sorting)
        title = "Sorting"

        initView()
        initData()
    }

    private fun initView() {
        val adapter = SortingAdapter()
        val sortingRecView = findViewById<RecyclerView>(R.id.sortingRecView)
        sortingRecView.layoutManager = LinearLayoutManager(this)
        sortingRecView.itemAnimator = DefaultItemAnimator()
        // The adapter is attached before the list is filled; rows are bound when the list is laid
        // out after onCreate, by then with all eight entries present.
        sortingRecView.adapter = adapter
        sortingRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun initData() {
        val getIntent: Intent = intent
        if(getIntent != null) {
            // Falls back to 1, the Code A - Z entry, when the caller passes no value.
            sortByID = getIntent.getIntExtra("sortByID", 1)
        }

        // Ids run 1 to 8 in list order, so position p holds id p+1; ids, not positions, are what
        // gets returned.
        var temp = Sorting()
        temp.id = 1
        temp.title = "Code"
        temp.sort_by = "A - Z"
        sortingList.add(temp)

        temp = Sorting()
        temp.id = 2
        temp.title = "Code"
        temp.sort_by = "Z - A"
        sortingList.add(temp)

        temp = Sorting()
        temp.id = 3
        temp.title = "Description 1"
        temp.sort_by = "A - Z"
        sortingList.add(temp)

        temp = Sorting()
        temp.id = 4
        temp.title = "Description 1"
        temp.sort_by = "Z - A"
        sortingList.add(temp)

        temp = Sorting()
        temp.id = 5
        temp.title = "Description 2"
        temp.sort_by = "A - Z"
        sortingList.add(temp)

        temp = Sorting()
        temp.id = 6
        temp.title = "Description 2"
        temp.sort_by = "Z - A"
        sortingList.add(temp)

        // The last two entries set no sort_by, so their detail line shows whatever Sorting holds
        // by default.
        temp = Sorting()
        temp.id = 7
        temp.title = "Latest Stock"
        sortingList.add(temp)

        temp = Sorting()
        temp.id = 8
        temp.title = "Oldest Stock"
        sortingList.add(temp)

        SortingAdapter().notifyDataSetChanged()
    }
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }





    inner class SortingAdapter : RecyclerView.Adapter<SortingViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortingViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_sorting_row, parent, false)
            return SortingViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: SortingViewHolder, position: Int) {
            val sorting = sortingList[position]

            // Numbers rows from 1, e.g. position 2 shows "3. Description 1".
            val title = (position+1).toString() + ". " + sorting.title
            holder.sortTitleTxtView.text = title
            holder.sortDtlTxtView.text = sorting.sort_by
            // Clears the icon first because holders are recycled; a holder reused from the
            // selected row would otherwise keep its check mark.
            holder.sortDtlTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            // E.g. sortByID 4 puts the check on the fourth row, Description 1 Z - A.
            if(sortByID == sorting.id) {
                holder.sortDtlTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_24dp, 0)
            }

            val toastMsg = "You choose " + sorting.title + " " + sorting.sort_by

            holder.vm.setOnClickListener { view ->
                Toast.makeText(view.context, toastMsg, Toast.LENGTH_SHORT).show()
                val intent = Intent()
                // Sends the row's id rather than its position, so the caller receives a value from
                // 1 to 8.
                intent.putExtra("sortByID", sorting.id)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

        }

        override fun getItemCount(): Int {
            return sortingList.size
        }
    }

    /**
     * Nested rather than inner, so it holds no activity reference; it keeps the two text views
     * looked up once per inflated row.
     */
    class SortingViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var sortTitleTxtView: TextView = vm.findViewById(R.id.sortTitleTxtView)
        var sortDtlTxtView: TextView = vm.findViewById(R.id.sortDtlTxtView)
    }
}

/*
 * Shows stock groups in a list so the user can pick one, returning the choice to the calling
 * activity through the result intent under the "group" key. onCreate builds the RecyclerView and
 * adapter, then starts a main-thread coroutine that shows a blocking progress dialog, reads every
 * group from DatabaseManager on the IO dispatcher, and hands the list to the adapter. The search
 * box filters the adapter's list through GroupFilter. Tapping a row or choosing reset sets
 * RESULT_OK and finishes.
 */
package com.galletix.rainsales.view.tab.order.group

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.StockGroup
import com.galletix.rainsales.view.adapter.GroupFilter

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GroupActivity : AppCompatActivity() {

    private lateinit var adapter: GroupAdapter
    private var lastPosition=0
    private var loadJob: Job? = null
    private var loadingDialog: ProgressDialog? = null
    var stkGroupList = ArrayList<StockGroup>()
    /**
     * Replaced wholesale by the database load and then passed to the adapter, which holds the same
     * list instance.
     */
    var dbManager = DatabaseManager.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        title = "Group"
        // initView must run first because the coroutine ends by calling reloadDataInRecView, which
        // touches the lateinit adapter.
        initView()
        initData()
    }

    private fun initData() {
        // GlobalScope is not bound to this activity, so the job is stored for onDestroy to cancel.
        loadJob = GlobalScope.launch(Dispatchers.Main) {

            val loadingData = ProgressDialog(this@GroupActivity)
            // Kept in a field so onDestroy can dismiss the dialog if the activity closes mid-load.
            loadingDialog = loadingData
            loadingData.setCancelable(false)
            loadingData.setCanceledOnTouchOutside(false)
            loadingData.setMessage("Loading....")
            loadingData.show()

            delay(300)
            withContext(Dispatchers.IO){
                stkGroupList = dbManager.getAllStockGroup()
            }

            reloadDataInRecView()
            loadingData.dismiss()
        }

    }

    private fun initView() {
        adapter = GroupAdapter()
        val rv = findViewById<RecyclerView>(R.id.groupRecView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.scrollToPosition(lastPosition)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter

        rv.addItemDecoration(DividerItemDecoration(this,DividerItemDecoration.VERTICAL))
    }

    /**
     * Pushes the current list into the adapter and puts the count in the title, e.g. 12 groups
     * give "Group (12)".
     */
    fun reloadDataInRecView(){
        adapter.setGroupList(stkGroupList)

        title = "Group (${stkGroupList.size})"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_menu,menu)

        val searchItem = menu.findItem(R.id.action_group_search)

        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView

        searchView.queryHint = "Search"

        searchView.setOnQueryTextListener(object :SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke reruns the filter; returning false leaves the SearchView's
                // default handling in place.
                adapter.getSearchFilter().filter(newText)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.action_group_reset){
            val intent = Intent()
            // Returns an empty string under the same key a row tap uses, with RESULT_OK.
            intent.putExtra("group","")
            setResult(RESULT_OK, intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        // Dismissing here keeps the dialog from outliving its window when the load has not
        // finished.
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar up arrow through the same back handling.
        onBackPressed()
        return true
    }

    inner class GroupAdapter : RecyclerView.Adapter<GroupViewHolder>(){

        var filter: GroupFilter? = null
        private var groupList = ArrayList<StockGroup>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.list_group_row,parent,false)
            return GroupViewHolder(view)
        }

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            val group = groupList[position]
            // Numbering is one-based, so position 0 shows "1. " before the description.
            holder.descTxtView.text = "${position+1}. ${group.description}"
            holder.codeTxtView.text = group.stock_group
            val msg = "You choose ${group.stock_group}"
            holder.vm.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    Toast.makeText(v!!.context, msg, Toast.LENGTH_SHORT).show()
                    val intent = Intent()
                    intent.putExtra("group",group.stock_group)
                    // setResult and finish belong to the outer activity, reachable because the
                    // adapter is an inner class.
                    setResult(RESULT_OK,intent)
                    finish()

                }
            })
        }

        override fun getItemCount(): Int {
            return groupList.size
        }

        /**
         * The filter is created on first use with the list the adapter holds at that moment and
         * reused on every later search.
         */
        fun getSearchFilter(): Filter {
            if(filter==null){
                filter = GroupFilter(groupList,this)
            }
            return filter!!
        }

        fun setGroupList(listOfGroup: ArrayList<StockGroup>){
            // Stores the caller's list itself, not a copy, and redraws all rows.
            groupList = listOfGroup
            notifyDataSetChanged()
        }

    }

    class GroupViewHolder(vm : View): RecyclerView.ViewHolder(vm){
        var vm = vm
        /**
         * Both text views are looked up once per holder, not on every bind.
         */
        var descTxtView: TextView = vm.findViewById(R.id.groupDescTxtView) as TextView
        var codeTxtView: TextView = this.vm.findViewById(R.id.groupCodeTxtView) as TextView
    }
}

/*
 * Shows the customers returned by the aging query as a numbered, searchable list, and tapping a
 * row sends that customer back as the activity result. onCreate gets the database manager, sets up
 * the RecyclerView and adapter, then starts a coroutine that reads the list off the main thread
 * and hands it to the adapter. Text typed into the search box goes to the adapter's filter.
 * onDestroy cancels any load still running and closes its dialog.
 */
package com.galletix.rainsales.view.tab.report.aging

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Customer
import com.galletix.rainsales.view.adapter.AgingCustFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AgingCustActivity : AppCompatActivity() {

    private lateinit var adapter: AgingCustAdapter
    /**
     * Replaced as a whole by each load; after reloadDataInRecView the adapter holds this same list
     * object.
     */
    var custList:ArrayList<Customer> = ArrayList()
    lateinit var dbManager: DatabaseManager
    /**
     * The job and dialog are kept in fields so onDestroy can stop a load that is still running and
     * close its dialog.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aging_cust)
        title = "Aging Customer"
        // Order matters: initData needs dbManager and, through reloadDataInRecView, the adapter;
        // touching either lateinit field before it is set throws
        // UninitializedPropertyAccessException.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // Runs on Main so the dialog, adapter and title are touched on the UI thread; only the
        // database read moves to IO.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@AgingCustActivity)
            loadDialog = dialog
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Loading....")
            dialog.show()
            withContext(Dispatchers.IO) {
                custList = dbManager.getCustListAging()
            }
            // Back on Main after withContext returns; with 12 rows loaded, the title becomes
            // "Aging Customer (12)".
            reloadDataInRecView()
            dialog.dismiss()

        }

    }

    private fun initView() {
        adapter = AgingCustAdapter()
        val recView = findViewById<RecyclerView>(R.id.agingCustRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter
    }

    internal fun reloadDataInRecView(){

        adapter.setCustomerList(custList)
        title = "Aging Customer (${custList.size})"

    }


    override fun onCreateOptionsMenu(menu:Menu):Boolean{
        this.menuInflater.inflate(R.menu.aging_cust_menu, menu)

        // The search widget is the action view of the menu item declared in the inflated menu.
        val searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_cust_search)) as SearchView

        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke refilters; returning false leaves the default SearchView handling
                // in place.
                adapter.getFilter().filter(newText)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item:MenuItem):Boolean{
        val id = item.itemId

        // No item is handled here; every selection goes to the default handling.
        return when (id) {
            else -> super.onOptionsItemSelected(item)

        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        // Cancelling first stops the coroutine from updating the views of a destroyed activity.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves the same as the back button.
        onBackPressed()
        return true
    }

    inner class AgingCustAdapter : RecyclerView.Adapter<AgingCustViewHolder>() {

        // search function
        var filter: AgingCustFilter? = null

        /**
         * Separate from the activity's custList field; it points at whatever list was last passed
         * to setCustomerList.
         */
        private var custList = ArrayList<Customer>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgingCustViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val root = layoutInflater.inflate(R.layout.list_aging_cust_row, parent, false)
            return AgingCustViewHolder(root)
        }

        override fun onBindViewHolder(holder:AgingCustViewHolder, position:Int) {
            val cust = custList[position]
            // Rows are numbered from 1: position 0 with name "Ana" shows "1. Ana", or "1. Ana
            // (Bee) " when the second name is "Bee".
            holder.custNameTxtView.text = "${position+1}. ${cust.cust_name}"
            // append the second name when present
            if (cust.cust_name2.isNotEmpty()){
                holder.custNameTxtView.text = "${position+1}. ${cust.cust_name} " +
                        "(${cust.cust_name2}) "
            }
            holder.custCodeTxtView.text = cust.cust_code

            val msg = "You choose ${cust.cust_name}"
            holder.vm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    Toast.makeText(view.context, msg, Toast.LENGTH_SHORT).show()

                    val returnIntent = Intent()
                    // Passing Customer this way requires it to be Parcelable or Serializable; the
                    // caller reads it back under the key "cust".
                    returnIntent.putExtra("cust", cust)
                    setResult(RESULT_OK, returnIntent)
                    finish()
                }
            })
        }

        fun getFilter():Filter {
            // Built on the first call with the adapter's current list, then reused for every later
            // query.
            if (filter == null) {
                filter = AgingCustFilter(custList, this)
            }
            return filter!!
        }

        override fun getItemCount(): Int = custList.size

        fun setCustomerList( tempList :ArrayList<Customer> ) {
            custList = tempList
            // Redraws every row, since the whole list may have changed.
            notifyDataSetChanged()
        }

    }

    // ViewHolder
    class AgingCustViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        /**
         * Views are found once per holder, so rebinding a recycled row does not search the layout
         * again.
         */
        var custImg: ImageView = vm.findViewById(R.id.custImg) as ImageView
        var custNameTxtView: TextView = vm.findViewById(R.id.custNameTxtView) as TextView
        var custCodeTxtView: TextView = vm.findViewById(R.id.custCodeTxtView) as TextView
    }

}

/*
 * Shows the stock categories stored in the database as a searchable list and returns the code of
 * the tapped category to the calling activity. onCreate builds the RecyclerView and adapter first,
 * then starts a coroutine that shows a blocking progress dialog, reads the categories on the IO
 * dispatcher and hands them to the adapter on the main thread. Text typed into the search action
 * view goes to a CategoryFilter that the adapter creates on first use. Tapping a row or choosing
 * the reset menu item sets RESULT_OK with a "category" extra and finishes, while onDestroy cancels
 * any load still running.
 */
package com.galletix.rainsales.view.tab.order.category

import android.app.Activity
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
import com.galletix.rainsales.model.StockCategory
import com.galletix.rainsales.view.adapter.CategoryFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CategoryActivity : AppCompatActivity() {
    var stkCategoryList: ArrayList<StockCategory> = arrayListOf()
    private var lastPosition = 0

    var dbManager: DatabaseManager = DatabaseManager.getInstance(this)
    private lateinit var adapter: CategoryAdapter
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        title = "Category"

        // initView must run first because reloadDataInRecView, reached from initData, reads the
        // lateinit adapter.
        initView()
        initData()
    }

    private fun initData(){
        // The coroutine runs on the main thread so it can create the dialog and update views, and
        // only the database read is moved off it.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@CategoryActivity)
            // Kept in a field so onDestroy can dismiss the dialog if the activity closes while
            // loading.
            loadDialog = dialog
            // The dialog cannot be cancelled, so the list cannot be used until the load completes.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Loading....")
            dialog.show()

            delay(300)
            // load all category data from db
            withContext(Dispatchers.IO){
                // Replaces the list reference instead of adding to the old list.
                stkCategoryList = dbManager.getAllStockCategory()
            }
            // Execution is back on Main after withContext, where the adapter and title may be
            // changed.
            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    private fun initView(){
        adapter = CategoryAdapter()
        val recyclerView = findViewById<RecyclerView>(R.id.categoryRecView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.scrollToPosition(lastPosition)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

    }

    fun reloadDataInRecView(){
        adapter.setCategoryList(stkCategoryList)
        // The title shows the count, for example 12 categories give "Category (12)".
        title = "Category (${stkCategoryList.size})"
    }

    /**
     * Looks up the two text views once per inflated row, so binding only sets their text.
     */
    class CategoryViewHolder(var vm: View) : RecyclerView.ViewHolder(vm){
        var descTxtView: TextView
        var codeTxtView: TextView

        init {
            descTxtView = vm.findViewById(R.id.categoryDescTxtView)
            codeTxtView = vm.findViewById(R.id.categoryCodeTxtView)
        }
    }

    inner class CategoryAdapter: RecyclerView.Adapter<CategoryViewHolder>(){
        /**
         * After setCategoryList this is the same list object the activity holds.
         */
        private var categoryList: ArrayList<StockCategory> = arrayListOf()
        var filter: CategoryFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_category_row, parent, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            val stkCategory = categoryList[position]
            // Numbering starts at 1, so position 0 shows as "1. " followed by the description.
            holder.descTxtView.text = "${position+1}. ${stkCategory.description}"
            holder.codeTxtView.text = stkCategory.stock_category

            val msg = "You choose ${stkCategory.stock_category}"
            // A new listener is set on every bind, so a recycled row reports the item it now
            // shows.
            holder.vm.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    Toast.makeText(v!!.context, msg,
                            Toast.LENGTH_SHORT).show()

                    val intent = Intent()
                    // The caller reads the chosen category code from the "category" extra.
                    intent.putExtra("category", stkCategory.stock_category)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            })
        }

        override fun getItemCount(): Int {
            return categoryList.size
        }

        /**
         * The filter is built on first access from the list held at that moment, and later queries
         * reuse it.
         */
        val filter_2: Filter
            get() {
                if (filter == null) {
                    filter = CategoryFilter(categoryList, this)
                }
                return filter!!
            }

        fun setCategoryList(listOfCategory: ArrayList<StockCategory>){
            this.categoryList = listOfCategory
            notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.category_menu, menu)
        // search
        val searchView: SearchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_category_search)) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Each change in the text refilters, and returning false leaves SearchView's
                // default handling in place.
                adapter.filter_2.filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

        })
        // Returning true makes the inflated menu visible.
        return true;
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_category_reset){
            val intent = Intent()
            // Reset sends an empty string in place of a code, still with RESULT_OK.
            intent.putExtra("category","")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // The superclass still sees every item, including reset after finish has been called.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        // Cancelling stops a pending delay or database read before it reaches reloadDataInRecView,
        // and dismissing avoids a window left attached to a destroyed activity.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts like back, which finishes without setResult, so the caller gets the
        // default cancelled result.
        onBackPressed()
        return true
    }


}

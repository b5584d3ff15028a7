package com.galletix.rainsales.view.tab.order.brand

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
import com.galletix.rainsales.model.StockBrand
import com.galletix.rainsales.view.adapter.BrandFilter

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brand picker, laid out like GroupActivity (same layouts); returns extra "brand" ("" on reset).
 */
class BrandActivity : AppCompatActivity() {

    private lateinit var adapter: BrandAdapter
    var stkBrandList = ArrayList<StockBrand>()
    lateinit var dbManager: DatabaseManager
    private var loadJob: Job? = null
    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        dbManager = DatabaseManager.getInstance(this)
        title = "Brand"
        initView()
        initData()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadingDialog?.dismiss()
        loadingDialog = null
        super.onDestroy()
    }

    private fun initData() {
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val loadingData = ProgressDialog(this@BrandActivity)
            loadingDialog = loadingData
            loadingData.setCancelable(false)
            loadingData.setCanceledOnTouchOutside(false)
            loadingData.setMessage("Loading....")
            loadingData.show()

            delay(300)
            withContext(Dispatchers.IO) {
                stkBrandList = dbManager.getAllStockBrand()
            }

            reloadDataInRecView()
            loadingData.dismiss()
        }
    }

    private fun initView() {
        adapter = BrandAdapter()
        val rv = findViewById<RecyclerView>(R.id.groupRecView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
        rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    fun reloadDataInRecView() {
        adapter.setBrandList(stkBrandList)
        title = "Brand (${stkBrandList.size})"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_menu, menu)
        val searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_group_search)) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.getSearchFilter().filter(newText)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_group_reset) {
            val intent = Intent()
            intent.putExtra("brand", "")
            setResult(RESULT_OK, intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class BrandAdapter : RecyclerView.Adapter<BrandViewHolder>() {

        var filter: BrandFilter? = null
        private var brandList = ArrayList<StockBrand>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_group_row, parent, false)
            return BrandViewHolder(view)
        }

        override fun onBindViewHolder(holder: BrandViewHolder, position: Int) {
            val brand = brandList[position]
            holder.descTxtView.text = "${position + 1}. ${brand.description}"
            holder.codeTxtView.text = brand.stock_brand
            holder.vm.setOnClickListener { v ->
                Toast.makeText(v.context, "You choose ${brand.stock_brand}", Toast.LENGTH_SHORT).show()
                val intent = Intent()
                intent.putExtra("brand", brand.stock_brand)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return brandList.size
        }

        fun getSearchFilter(): Filter {
            if (filter == null) {
                filter = BrandFilter(brandList, this)
            }
            return filter!!
        }

        fun setBrandList(listOfBrand: ArrayList<StockBrand>) {
            brandList = listOfBrand
            notifyDataSetChanged()
        }
    }

    class BrandViewHolder(val vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.groupDescTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.groupCodeTxtView)
    }
}

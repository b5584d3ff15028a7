/*
 * Lists the companies stored in the database and lets the user switch the active one. The current
 * choice is read from the "MyPref" preference key "companyID" and marked with a check mark.
 * Tapping a row opens a Yes/No dialog. Yes writes the new id back to preferences, passes it to
 * `DatabaseManager.setCompID`, and returns the company name under `EXTRA_TASK_DESCRIPTION` with
 * `RESULT_OK`. The inner adapter gets the list, the selected id and the preferences from
 * `onCreate` and uses them when binding rows and handling clicks.
 */
package com.galletix.rainsales.view.tab.home.company

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Company

class CompanyActivity : AppCompatActivity() {
    private var dbManager = DatabaseManager.getInstance(this)
    private lateinit var sharedPref: SharedPreferences
    /**
     * A value of 0 means no company id has been stored yet, because 0 is the default passed to
     * `getInt`.
     */
    private var selectCompID = 0
    companion object {
        val EXTRA_TASK_DESCRIPTION = "task"
    }

    private var companyList = ArrayList<Company>()
    private var adapter: CompanyAdapter? = null

    /**
     * Back, and toolbar up through `onSupportNavigateUp`, both close the screen with the slide
     * animation and set no result.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company)
        title = "Company List"

        sharedPref = this@CompanyActivity.getSharedPreferences(
                "MyPref", Context.MODE_PRIVATE)

         selectCompID = sharedPref.getInt("companyID", 0)



        companyList = dbManager.getAllCompany()


        // With no companies, no adapter is attached, so the list stays empty and no row can be
        // tapped.
        if (companyList.isNotEmpty()) {
            val companyRecView = findViewById<RecyclerView>(R.id.companyRecView)

            companyRecView.layoutManager = LinearLayoutManager(this)
            companyRecView.itemAnimator = DefaultItemAnimator()
            adapter = CompanyAdapter()
            companyRecView.adapter = adapter
            // `selectCompID` and `sharedPref` are set right after the list, still inside
            // `onCreate` and before rows are bound, so the first bind already sees the selection.
            // `sharedPref` must be set before any tap, because it is `lateinit` and read in the
            // Yes handler.
            adapter!!.setCompanyList(companyList)
            adapter!!.selectCompID = selectCompID
            adapter!!.sharedPref = sharedPref


        }
    }

    inner class CompanyAdapter : RecyclerView.Adapter<CompanyViewHolder>() {
        private var compList = ArrayList<Company>()

        var selectCompID = 0
        lateinit var sharedPref: SharedPreferences

        fun setCompanyList(listOfCompany: ArrayList<Company>) {
            // The adapter keeps the same `ArrayList` reference that the activity holds, not a
            // copy.
            this.compList = listOfCompany

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_company, parent, false)
            return CompanyViewHolder(v)
        }

        override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {
            val company = compList[position]

            // For example, with `selectCompID` 3, only the row whose id is 3 shows its name
            // followed by " ✅".
            if(selectCompID == company.id){
                holder.compNameTxt.text = company.company_name + " \u2705"
            }else{
                holder.compNameTxt.text = company.company_name
            }

            holder.compIDTxt.text = company.id.toString()

            // The toast text is built once per bind and captured by the click listener for that
            // row.
            val s = "You choose "+company.company_name

            holder.vm.setOnClickListener { view ->

                val alertDialog = AlertDialog.Builder(this@CompanyActivity)
                alertDialog.setTitle("Change Company")
                alertDialog.setMessage("Are you sure you want to change this company?").setCancelable(false)
                    .setPositiveButton("Yes") { dialog, which ->

                        Toast.makeText(view.context, s, Toast.LENGTH_SHORT).show()

                        val editor = sharedPref.edit()
                        editor.putInt("companyID", company.id)
                        // `commit` writes synchronously, so the new id is stored before the
                        // activity finishes.
                        editor.commit()


                        dbManager.setCompID(company.id)

                        // The caller gets the chosen company's name through the result Intent
                        // extra keyed "task".
                        val result = Intent()
                        result.putExtra(EXTRA_TASK_DESCRIPTION, company.company_name)
                        setResult(Activity.RESULT_OK, result)
                        finish()

                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

                    }.setNegativeButton("No") { dialog, which ->

                        dialog.cancel()

                    }

                val alert = alertDialog.create()
                alert.show()

            }

        }

        override fun getItemCount(): Int {
            return compList.size
        }


    }

    /**
     * The holder looks up the name and id text views once and reuses them on each bind. `vm` is
     * the row's root view and is also the click target.
     */
    class CompanyViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var compNameTxt: TextView = vm.findViewById(R.id.compNameTxtView) as TextView
        var compIDTxt: TextView = vm.findViewById(R.id.compIDTxtView) as TextView

    }
}

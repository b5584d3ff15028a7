/*
 * Lists transaction-number entries for a company, each showing its type and a generated number.
 * onCreate picks a company id from the database, fetches the matching entries, overwrites each
 * entry's trans_number with its generated value, then hands the list to a RecyclerView through the
 * inner adapter. Back and up navigation both close the screen with a slide animation.
 */
package com.galletix.rainsales.view.tab.setting.transnumber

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

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.TransNumber

class TransNumberActivity : AppCompatActivity() {

    private val dbManager = DatabaseManager.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans_number)
        title = "Transaction Number"


        // Only the last company returned survives this loop; with no companies the id stays 0 and
        // the query runs for pivot_id '0'.
        var companyId = 0
        for(c in dbManager.getAllUserHasCompany()) {
            companyId = c.id
        }
        // The id is placed straight into the SQL text, quoted as a string literal.
        val where = "WHERE s.pivot_id = '$companyId' "
        val list = dbManager.getTransNumberWithType(where)
        // The stored trans_number is replaced by the generated one before binding, so the list
        // displays generated values rather than the raw column.
        for(trans in list) {
            trans.trans_number = trans.generateNumber(trans)
        }

        val rv = findViewById(R.id.transNumRecView) as RecyclerView
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rv.adapter =
                TransNumAdapter(list)
    }

    /**
     * Rows appear in the order the query returned them, and the count follows the list size
     * directly, so an empty result shows an empty list.
     */
    inner class TransNumAdapter(private val transList: ArrayList<TransNumber>) : RecyclerView.Adapter<TransNumViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransNumViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_trans_number, parent, false)
            return TransNumViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: TransNumViewHolder, position: Int) {
            val tn = transList[position]
            holder.transTitleTxtView.text = tn.trans_type
            holder.transDtlTxtView.text = tn.trans_number
        }

        override fun getItemCount(): Int {
            return transList.size
        }

    }

    /**
     * The two TextViews are looked up once per holder, so binding only sets text.
     */
    class TransNumViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var transTitleTxtView: TextView = vm.findViewById(R.id.transTitleTxtView) as TextView
        var transDtlTxtView: TextView = vm.findViewById(R.id.transDtlTxtView) as TextView
    }

    /**
     * The screen is finished and the slide transition set before the default back handling runs.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * The toolbar up arrow takes the same path as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}

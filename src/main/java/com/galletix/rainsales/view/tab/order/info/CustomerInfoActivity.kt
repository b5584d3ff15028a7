/*
 * Shows the customer of an order and how many line items its cart holds, reading both from the
 * launching intent. onCreate binds the text views before initData fills them, and the up arrow
 * takes the same finish path as the back key.
 */
package com.galletix.rainsales.view.tab.order.info

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.galletix.rainsales.R
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl

class CustomerInfoActivity : AppCompatActivity() {
    private var transDtlList: ArrayList<TransDtl> = ArrayList()
    private var trans: Trans? = null

    private lateinit var custNameTxtView: TextView
    private lateinit var custCodeTxtView: TextView
    private lateinit var cartTxtView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_info)
        title = " Customer"

        initView()
        initData()
        setupOnClickListener()
    }

    private fun initView() {
        custNameTxtView = findViewById(R.id.custNameTxtView)
        custCodeTxtView = findViewById(R.id.custCodeTxtView)
        cartTxtView = findViewById(R.id.cartTxtView)
    }

    private fun initData() {
        val intent = intent
        if (intent != null) {
            // Both extras must be present: the !! and the casts throw if "trans" or "transDtl" is
            // missing or has another type.
            trans = intent.extras!!.get("trans") as Trans
            transDtlList = intent.extras!!.get("transDtl") as ArrayList<TransDtl>
        }

        custNameTxtView.text = trans!!.cust_name
        // A second name is added in parentheses, e.g. "ACME" and "Branch" give "ACME (Branch) "
        // with a trailing space.
        if (trans!!.cust_name2.isNotEmpty()) {
            custNameTxtView.text = "${trans!!.cust_name} (${trans!!.cust_name2}) "
        }
        custCodeTxtView.text = trans!!.cust_code
        // The count is the number of detail rows, e.g. 3 rows give "3 Item(s) in shopping cart".
        cartTxtView.text = "${transDtlList.size} Item(s) in shopping cart"

    }

    private fun setupOnClickListener() {
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

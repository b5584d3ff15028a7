package com.galletix.rainsales.view.tab.order.customer

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.galletix.rainsales.R
import com.galletix.rainsales.model.Customer

/**
 * Shows the customer passed as extra "customer" (layout shared with CustomerInfoActivity).
 */
class CustomerDtlActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_info)
        title = "Customer Detail"

        val cust = intent.getSerializableExtra("customer") as Customer
        findViewById<TextView>(R.id.custNameTxtView).text =
            if (cust.cust_name2.isNotEmpty()) "${cust.cust_name} (${cust.cust_name2})" else cust.cust_name
        findViewById<TextView>(R.id.custCodeTxtView).text = cust.cust_code
        findViewById<TextView>(R.id.cartTxtView).text = "Agent : ${cust.agent}\nTerm : ${cust.credit_terms}\n" +
            "Credit Limit : " + String.format("%.2f", cust.outstanding) + " / " + String.format("%.2f", cust.credit_limit) + "\n" +
            "Overdue Limit : " + String.format("%.2f", cust.overdue) + " / " + String.format("%.2f", cust.overdue_limit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

/*
 * Opens the cart listing screen in edit mode for the tapped transaction row. It first saves the
 * fragment's transTypeID to shared preferences, and the result comes back to the host activity
 * under END_TRANS_REQUEST.
 */
package com.galletix.rainsales.view.tab.order

import android.content.Intent
import android.view.View
import com.galletix.rainsales.R
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.view.tab.END_TRANS_REQUEST

internal class EditTransClickListener(
    private val adapter: OrderFragment.OrderAdapter,
    private val tHdr: Trans
) : View.OnClickListener {
    override fun onClick(v: View) {
        val settings = adapter.orderFrag.activity!!.getSharedPreferences("MyPref", 0)
        val editor = settings.edit()
        editor.putInt("transTypeID", adapter.orderFrag.transTypeID)
        editor.apply()
        // Unlike the payment listener, there is no linked-document check, so every transaction row
        // opens for edit.
        val intent = Intent(adapter.orderFrag.activity, CartListingActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", tHdr)
        intent.putExtra("isEditMode", true)
        adapter.orderFrag.activity!!.startActivityForResult(intent, END_TRANS_REQUEST)
        adapter.orderFrag.activity!!.overridePendingTransition(
            R.anim.anim_slide_in_left,
            R.anim.anim_slide_in_right
        )
    }


}

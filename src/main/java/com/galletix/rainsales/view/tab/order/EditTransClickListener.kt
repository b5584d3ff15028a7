package com.galletix.rainsales.view.tab.order

import android.content.Intent
import android.view.View
import com.galletix.rainsales.R
import com.galletix.rainsales.model.Trans
import kotlin.jvm.internal.Ref
import java.io.Serializable

/**
 * Opens the transaction in CartListingActivity in edit mode, storing transTypeID first, as the
 * payment edit does.
 */
internal class EditTransClickListener(
    private val adapter: OrderFragment.OrderAdapter,
    private val tHdr: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(v: View) {
        val settings = adapter.fragment.activity!!.getSharedPreferences("MyPref", 0)
        val editor = settings.edit()
        editor.putInt("transTypeID", adapter.fragment.transTypeID)
        editor.apply()
        val intent = Intent(adapter.fragment.activity, CartListingActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", tHdr.element as Serializable)
        intent.putExtra("isEditMode", true)
        // Request code 10001 separates this result from the payment edit's 10013.
        adapter.fragment.activity!!.startActivityForResult(intent, 10001)
        adapter.fragment.activity!!.overridePendingTransition(
            R.anim.anim_slide_in_left,
            R.anim.anim_slide_in_right
        )
    }


}

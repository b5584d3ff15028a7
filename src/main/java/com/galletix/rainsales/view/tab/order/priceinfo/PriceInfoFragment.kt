package com.galletix.rainsales.view.tab.order.priceinfo

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galletix.rainsales.R
import com.galletix.rainsales.view.adapter.PriceInfoCustomAdapter

/**
 * "Info" page of PriceInfoActivity: shows the priceAdapter the activity hands in.
 */
class PriceInfoFragment : Fragment() {

    var priceAdapter: PriceInfoCustomAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance() = PriceInfoFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val recView = inflater.inflate(R.layout.fragment_price_info, container, false) as RecyclerView
        recView.layoutManager = LinearLayoutManager(activity)
        recView.adapter = priceAdapter
        return recView
    }
}

package com.galletix.rainsales.view.tab.order.priceinfo

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galletix.rainsales.R
import com.galletix.rainsales.view.adapter.PriceTagAdapter

/**
 * "Price Tag" page of PriceInfoActivity: secTitle above the priceTagAdapter the activity hands in.
 */
class PriceTagFragment : Fragment() {

    var secTitle: String = ""
    var priceTagAdapter: PriceTagAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance() = PriceTagFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_price_tag, container, false)
        rootView.findViewById<TextView>(R.id.secTitleTxtView).text = secTitle
        val recView = rootView.findViewById<RecyclerView>(R.id.priceTagRecView)
        recView.layoutManager = LinearLayoutManager(activity)
        recView.adapter = priceTagAdapter
        return rootView
    }
}

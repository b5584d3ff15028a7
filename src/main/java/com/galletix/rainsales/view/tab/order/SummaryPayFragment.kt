package com.galletix.rainsales.view.tab.order

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galletix.rainsales.R
import com.galletix.rainsales.view.adapter.SummaryPayAdapter

/**
 * The summary's "Payment" page: the transaction's payments, listed by the adapter its activity sets.
 */
class SummaryPayFragment : Fragment() {

    var payAdapter: SummaryPayAdapter? = null

    companion object {

        @JvmStatic
        fun newInstance() = SummaryPayFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_summary_pay, container, false)
        val recView = rootView.findViewById<RecyclerView>(R.id.summaryPayRecView)
        recView.layoutManager = LinearLayoutManager(activity)
        recView.adapter = payAdapter
        return rootView
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
        fun updateActivityUI(uri: Uri)
    }
}

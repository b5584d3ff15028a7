/*
 * Displays transaction detail lines in a vertical list. onCreateView inflates the layout, and
 * setRecyclerView wires a TransDtlHistoryAdapter, built with this fragment, to the RecyclerView.
 * The adapter exists only after the view has been created.
 */
package com.galletix.rainsales.view.tab.setting.transhistory

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galletix.rainsales.R
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.adapter.TransDtlHistoryAdapter

import java.util.ArrayList

class HistoryDtlFragment : Fragment() {
    private var summaryView: View? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Because this is lateinit, reading it before onCreateView runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dtlAdapter: TransDtlHistoryAdapter
    /**
     * Not assigned in this class; a caller must set both managers before they are read, or the
     * same exception is thrown.
     */
    lateinit var transManager: TransManager
    lateinit var settingManager: SettingManager
    var imgPathURL = ""
    var compInfo = CompanyInfo()
    var transDtlList = ArrayList<TransDtl>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        summaryView = inflater.inflate(R.layout.fragment_history_dtl, container, false)
        setRecyclerView()
        return summaryView
    }

    private fun setRecyclerView() {
        recyclerView = summaryView!!.findViewById<View>(R.id.summaryHisRecView) as RecyclerView
        dtlAdapter = TransDtlHistoryAdapter(this@HistoryDtlFragment)
        recyclerView!!.adapter = dtlAdapter
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // relayout on item updates.
        recyclerView!!.setHasFixedSize(true)
        // LinearLayoutManager defaults to vertical orientation, so items stack top to bottom.
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
    }

    companion object {
        @JvmStatic
        fun newInstance(): HistoryDtlFragment {
            return HistoryDtlFragment()
        }
    }
}

/*
 * Shows a transaction's detail lines in a vertical list. The fragment holds the transaction, its
 * detail list, company info, an image path and a paid flag. It saves them to the instance-state
 * bundle and restores them in onCreate under the same keys. onCreateView gives the fragment itself
 * to a new adapter and attaches that adapter to the RecyclerView. The public setters change one
 * value and then reload the adapter, so they must run after the view exists.
 */
package com.galletix.rainsales.view.tab.order

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galletix.rainsales.R
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.adapter.SummaryDtlAdapter

class SummaryDtlFragment : Fragment() {

    private lateinit var rootView: View
    lateinit var dtlAdapter: SummaryDtlAdapter
    private lateinit var recView: RecyclerView
    var imgPathURL: String = ""
    var trans: Trans = Trans()
    var transDtlList = ArrayList<TransDtl>()
    var compInfo: CompanyInfo = CompanyInfo()
    var isTransPaid: Boolean = false

    lateinit var transManager: TransManager
    lateinit var settingManager: SettingManager

    companion object {

        @JvmStatic
        fun newInstance() = SummaryDtlFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start the bundle is null and the defaults stay: an empty Trans, an empty list
        // and false.
        if (savedInstanceState != null) {
            trans = savedInstanceState.getSerializable("trans") as Trans
            transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
            // The `!!` holds because onSaveInstanceState always stores a non-null String under
            // this key; a bundle without it would throw here.
            imgPathURL = savedInstanceState.getString("imgPathURL")!!
            isTransPaid = savedInstanceState.getBoolean("isTransPaid", false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("trans", trans)
        outState.putSerializable("transDtlList", transDtlList)
        outState.putSerializable("compInfo", compInfo)
        outState.putString("imgPathURL", imgPathURL)
        outState.putBoolean("isTransPaid", isTransPaid)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_summary_dtl, container, false)
        // initView must follow the inflate, since initRecyclerView looks up the list inside
        // rootView.
        initView()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initView() {
        // dtlAdapter is lateinit, so the setters below throw UninitializedPropertyAccessException
        // if called before onCreateView.
        setUpAdapter()
        initRecyclerView()
    }

    private fun setUpAdapter() {
        dtlAdapter = SummaryDtlAdapter(this)
    }

    private fun initRecyclerView() {
        recView = rootView.findViewById(R.id.summaryDtlRecView) as RecyclerView
        // Tells RecyclerView that adapter content changes do not change the list's own size, so it
        // can skip re-measuring.
        recView.setHasFixedSize(true)
        recView.layoutManager = LinearLayoutManager(activity)
        recView.adapter = dtlAdapter
    }

    fun setTranDtlList(listOfDtl: ArrayList<TransDtl>) {
        // Stores the caller's list reference without copying, so later changes the caller makes to
        // listOfDtl are seen here too.
        transDtlList = listOfDtl
        dtlAdapter.reload()
    }

    fun reloadSummaryDtlRecView(tempTrans: Trans) {
        trans = tempTrans
        dtlAdapter.reload()
    }

    fun updateTransPaidStatus(transPaid: Boolean) {
        isTransPaid = transPaid
        dtlAdapter.reload()
    }
}

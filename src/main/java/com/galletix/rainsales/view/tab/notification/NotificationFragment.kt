package com.galletix.rainsales.view.tab.notification

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galletix.rainsales.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [NotificationFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class NotificationFragment : Fragment() {
    /**
     * One entry, so the list always shows exactly one row.
     */
    private val notifyList = arrayOf("No New Notification")
    private var param1: String? = null
    private var param2: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are null when the fragment is built without newInstance; both params then stay
        // null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_notification, container, false)
        // Without this call the framework never invokes onCreateOptionsMenu for this fragment, so
        // the clear action would not appear.
        setHasOptionsMenu(true)

        val recyclerView = view.findViewById(R.id.notify_rview) as RecyclerView

        // use a linear layout manager
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.itemAnimator = DefaultItemAnimator()
        // specify an adapter
        recyclerView.adapter = NotifyAdapter(notifyList)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.notification_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var THREAD = -1
        when (item!!.itemId) {
            R.id.action_clear -> THREAD = 0
        }
        // Only the clear action is consumed here; every other item falls through to the superclass
        // so the host can still handle it.
        if (THREAD == 0) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    inner class NotifyAdapter(private val dataSource: Array<String>) : RecyclerView.Adapter<NotifyViewHolder>() {

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotifyViewHolder {
            // create a new view
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_notification_row, parent, false)
            return NotifyViewHolder(v)
        }

        // Replace the contents of a view (invoked by the layout manager)

        override fun onBindViewHolder(holder: NotifyViewHolder, position: Int) {
            // get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.title.text = dataSource[position]
            // Content and date are the same for every row; only the title comes from the data
            // source.
            holder.content.text = "You don't have any new notification at this moment."
            holder.date.text = "-"
            holder.vm.setOnClickListener {
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int = dataSource.size

    }
    class NotifyViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var title: TextView = vm.findViewById(R.id.titleTxtView) as TextView
        var content: TextView = vm.findViewById(R.id.contentTxtView) as TextView
        var date: TextView = vm.findViewById(R.id.dateTxtView) as TextView
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                NotificationFragment().apply {
                    // Arguments in the Bundle are restored when the system recreates the fragment,
                    // so onCreate reads them back from there.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}

/*
 * Filters the activity's cart adapter from a SearchView: a submit filters at once, while each text
 * change cancels the stored job and starts a new 300 ms delayed filter on the main thread.
 */
package com.galletix.rainsales.view.tab.order

import android.support.v7.widget.SearchView
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AddToCartQueryListener(val act: AddToCartActivity): SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String): Boolean {
        act.addCartAdapter!!.getFilter() .filter(query)
        // Returning false lets the SearchView keep its default submit handling.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        //debounce: cancel the pending filter and wait before filtering again
        act.queryTextChangedJob?.cancel ()
        act.queryTextChangedJob = GlobalScope.launch (Dispatchers.Main) {
            delay(300)
            act.addCartAdapter!!.getFilter() .filter(newText)
            Log.d("jordan", newText)
        }
        return false
    }

}

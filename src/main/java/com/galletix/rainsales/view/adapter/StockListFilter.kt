/*
 * Narrows a list of Stock rows to those matching a typed search, for use with a list adapter. The
 * Android Filter framework calls performFiltering off the main thread with the query text, then
 * passes the FilterResults it returns to publishResults on the main thread. publishResults hands
 * the matched list to the adapter and asks it to redraw. Filtering only reads the source list in
 * filterList. setFilterStockList swaps that list so later searches run over new data, and an empty
 * or null query returns the whole source list.
 */
package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.Stock

import java.util.Locale

/**
 * filterList is the full set of rows searched on each call, and adapter receives each result. Both
 * are set here, and afterwards only filterList can be replaced, through setFilterStockList.
 */
class StockListFilter(
    private var filterList: ArrayList<Stock>, private var adapter: StockListAdapter
) : Filter() {

    /**
     * Builds a fresh result on each call from filterList and the query. Matched rows keep their
     * source order because the loop walks the list by index and only appends. Matching ignores
     * case: the query and every field tested are lowercased with the device default locale before
     * contains() is called.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // Carries the count and the list that publishResults later receives; one of the two
        // branches below always fills both.
        val results = FilterResults()
        //valid for search
        if (constraint != null && constraint.isNotEmpty()) {
            // Lowercased once here, so the single-word branch can test it directly against the
            // lowercased fields.
            val query = constraint.toString().lowercase(Locale.getDefault())

            // Split query into keywords
            val words = query.split(" ").toTypedArray()

            // Filtered data
            val filteredList = ArrayList<Stock>()

            // The query is split on a single space character, so repeated or trailing spaces
            // produce empty words, and an empty word is contained in every string. For example,
            // "bolt " becomes ["bolt", ""] and takes the two-word rule, where the empty second
            // word matches any field. A query of one space becomes ["", ""] and matches every row.
            for (i in filterList.indices) {
                val row = filterList[i]


                // A query with no space is one word and goes to the else branch below, which tests
                // the whole query against stock_code and both descriptions. Two to six words each
                // have their own rule. Seven or more words match none of the branches here, so no
                // row is added and the result is empty.
                if (words.size > 1) {
                    // diff logic as query has more words
                    if (words.size == 2) {
                        // Two words match when both appear in description, both in description2,
                        // or both in stock_code. The last two alternatives also accept the first
                        // word in description with the second in description2, but only if
                        // stock_code contains one of the two words as well. Example: "red box"
                        // against description "Red cap" and description2 "Box of 10" fails with
                        // stock_code "RB01", because "rb01" contains neither word. With stock_code
                        // "BOX-7" it matches.
                        if ((row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) &&
                                    row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())))
                            || (row.description2.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) &&
                                    row.description2.lowercase(Locale.getDefault())
                                        .contains(words[1].lowercase(Locale.getDefault())))
                            || (row.stock_code.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) &&
                                    row.stock_code.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) &&
                                    row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) &&
                                    row.stock_code.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) &&
                                    row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) &&
                                    row.stock_code.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())))
                        ) {
                            // All alternatives form one condition, so a row is added at most once
                            // per call however many of them hold.
                            filteredList.add(row)
                        }
                    } else if (words.size == 3) {
                        // From three words on, stock_code is never checked. A row matches when the
                        // words, kept in query order, can be cut into a leading part all found in
                        // description and a trailing part all found in description2; either part
                        // may be empty. The four alternatives here are the cuts after three, zero,
                        // two and one words. Example: "steel m8 bolt" matches description "Steel
                        // M8 nut" with description2 "Bolt pack" through the cut after two words.
                        // "bolt steel m8" does not match, because no cut puts "bolt" in
                        // description2.
                        if ((row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())))
                            || (row.description2.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())))
                        ) {
                            // Reached only when one of the four cuts holds; each tested word must
                            // appear somewhere in its field, in any position and possibly inside a
                            // longer word.
                            filteredList.add(row)
                        }
                    } else if (words.size == 4) {
                        // Four words follow the same prefix-and-suffix rule. The five alternatives
                        // are the cuts after four, zero, three, two and one words, so every cut
                        // point is covered.
                        if ((row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())))
                            || (row.description2.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())))
                        ) {
                            // Reached for a four-word query when one of the five cuts holds;
                            // stock_code plays no part.
                            filteredList.add(row)
                        }
                    } else if (words.size == 5) {
                        // Five words follow the same rule with six alternatives, the cuts after
                        // five, zero, four, three, two and one words.
                        if ((row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())))
                            || (row.description2.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())))
                        ) {
                            // Reached for a five-word query when one of the six cuts holds.
                            filteredList.add(row)
                        }
                    } else if (words.size == 6) {
                        //six-word combined search
                        if ((row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[5].lowercase(Locale.getDefault())))
                            || (row.description2.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[5].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[5].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[5].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[5].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[5].lowercase(Locale.getDefault())))
                            || (row.description.lowercase(Locale.getDefault()).contains(words[0].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[1].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[2].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[3].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[4].lowercase(Locale.getDefault())) && row.description2.lowercase(Locale.getDefault()).contains(words[5].lowercase(Locale.getDefault())))
                        ) {
                            // Reached when the six-word test above holds. Its seven alternatives
                            // are the cuts after six, zero, five, four, three, two and one words,
                            // the same prefix-and-suffix rule used for three to five words.
                            filteredList.add(row)
                        }
                    }

                } else {
                    // single word: match it against the code and both descriptions
                    if (row.stock_code.lowercase(Locale.getDefault()).contains(query) || row.description.lowercase(Locale.getDefault())
                            .contains(query) || row.description2.lowercase(Locale.getDefault())
                            .contains(query)
                    ) filteredList.add(row)
                }
            }
            // The count always equals the size of the list stored in values, so it is zero when no
            // row matched.
            results.count = filteredList.size
            results.values = filteredList
        } else {
            //not valid
            results.count = filterList.size
            // The source list object itself is stored here, not a copy. After an empty query the
            // adapter therefore receives the very list that later searches read from.
            results.values = filterList
        }


        // The framework delivers this same object to publishResults once filtering finishes.
        return results
    }


    /**
     * Receives the result built by performFiltering. The cast holds because both branches there
     * store an ArrayList<Stock> in values. filterStockList is called before notifyDataSetChanged,
     * so the adapter already has the new list when the change is signalled.
     */
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        // REQUIRED CAST
        adapter.filterStockList(results.values as ArrayList<Stock>)
        //below line is to refresh the list
        adapter.notifyDataSetChanged()
    }

    /**
     * Replaces the rows that later performFiltering calls search. It neither refilters nor touches
     * the adapter, so the shown rows change only after the next filter run publishes its result.
     */
    fun setFilterStockList(listOfStock: ArrayList<Stock>) {
        filterList = listOfStock
    }



}

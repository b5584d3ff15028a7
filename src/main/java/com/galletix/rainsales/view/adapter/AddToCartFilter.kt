package com.galletix.rainsales.view.adapter

import android.widget.Filter

import com.galletix.rainsales.model.Stock

import java.util.ArrayList

/**
 * Filter for AddToCartAdapter that searches filterList by stock_code, description and
 * description2, then hands the matches to the adapter.
 */
class AddToCartFilter(
    private var filterList: ArrayList<Stock>,
    private var adapter: AddToCartAdapter
) : Filter() {

    private fun has(text: String, term: String): Boolean {
        // Both sides are lowered with the default locale so matching ignores case.
        return text.toLowerCase().contains(term.toLowerCase())
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()

        // A null or empty query returns filterList itself, not a copy, so the adapter then holds
        // that same list object.
        if (constraint != null && constraint.isNotEmpty()){
            //CHANGE TO LOWER
            val constraint= constraint.toString().toLowerCase()
            // Split on single spaces only, so doubled or trailing spaces give empty words. An
            // empty word is contained in every text, so "onion " acts as a two-word query whose
            // second word always matches.
            val words: Array<String> = constraint.split(" ").toTypedArray()
            val filteredStocks=ArrayList<Stock>()
            //STORE OUR FILTERED STOCKS
            for (i in filterList.indices){
                val desc1=filterList[i].description
                val desc2=filterList[i].description2
                val code=filterList[i].stock_code

                // For 2 to 6 words the query is cut at one point. Every word before the cut must
                // occur in description and every word after it in description2, and either side
                // may be empty. E.g. "basmati pakistan 5k" matches description "BASMATI PAKISTAN"
                // with description2 "P/B 5K", but "5k basmati pakistan" does not, since word order
                // decides which field each word is tested against.
                if (words.size>1){
                    //MORE THAN ONE SEARCH TERM (EG ONION RED)
                    if (words.size==2){
                        // The last two clauses each already require the third clause, so a
                        // two-word match never depends on stock_code.
                        if (
                            //EG AMRI CONDIMENTS HERBS
                            (has(desc1,words[0]) && has(desc1,words[1]))
                            //EG BASMATI AMRI RO
                            || (has(desc2,words[0]) && has(desc2,words[1]))
                            //EG BASMATI IP P/B 5K
                            || (has(desc1,words[0]) && has(desc2,words[1]))
                            //EG BASMATI PAKISTAN BUFFALO 10K
                            || (has(desc1,words[0]) && has(desc2,words[1]) && has(code,words[0]))
                            //EG BASMATI IMPORTED P/B 5KGS
                            || ( has(desc1,words[0]) && has(desc2,words[1]) && has(code,words[1]) )
                        ){
                            //IF MATCH ADD TO FILTERLIST FOR DYNAMIC SEARCH
                            filteredStocks.add(filterList[i])
                        }
                    }
                    //THREE SEARCH TERMS TEST AND APPEND IF TRUE
                    else if (words.size==3){
                        if (
                            //EG BASMATI PAKISTAN BUFFALO
                            (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]))
                            //EG BASMATI IP P/B 5K
                            || (has(desc2,words[0]) && has(desc2,words[1]) && has(desc2,words[2]))
                            //BASMATI PAKISTAN BUFFALO RO
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc2,words[2]))
                            //BASMATI PAKISTAN BUFFALO RO
                            || (has(desc1,words[0]) && has(desc2,words[1]) && has(desc2,words[2]))

                        ){
                            //IF MATCH ADD TO FILTERLIST FOR DYNAMIC SEARCH
                            filteredStocks.add(filterList[i])
                        }
                    }else if (words.size==4){
                        if(
                            //EG BASMATI IP P/B 5K RO
                            (has(desc1,words[0]) && has(desc1,words[1]) && has(desc2,words[2]) && has(desc2,words[3]))
                            //EG BASMATI IP P/B 5K RO
                            || (has(desc2,words[0]) && has(desc2,words[1]) && has(desc2,words[2]) && has(desc2,words[3]))
                            //EG BASMATI IP P/B 5K RO
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc1,words[3]))
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc2,words[3]))
                            //EG BASMATI IP P/B 5K RO
                            || (has(desc1,words[0]) && has(desc2,words[1]) && has(desc2,words[2]) && has(desc2,words[3]))
                        ){
                            //IF MATCH ADD TO FILTERLIST FOR DYNAMIC SEARCH
                            filteredStocks.add(filterList[i])
                        }
                    }else if (words.size==5){
                        if(
                            //EG BASMATI PAKISTAN BUFFALO RO 5K
                            (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc1,words[3]) && has(desc1,words[4]))
                            //EG BASMATI PAKISTAN BUFFALO RO 5K
                            || (has(desc2,words[0]) && has(desc2,words[1]) && has(desc2,words[2]) && has(desc2,words[3]) && has(desc2,words[4]))
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc1,words[3]) && has(desc2,words[4]))
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc2,words[3]) && has(desc2,words[4]))
                            //EG BASMATI PAKISTAN BUFFALO RO 5K
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc2,words[2]) && has(desc2,words[3]) && has(desc2,words[4]))
                            //EG BASMATI PAKISTAN BUFFALO RO 5K
                            || (has(desc1,words[0]) && has(desc2,words[1]) && has(desc2,words[2]) && has(desc2,words[3]) && has(desc2,words[4]))
                        ){
                            //IF MATCH ADD TO FILTERLIST FOR DYNAMIC SEARCH
                            filteredStocks.add(filterList[i])
                        }
                    }
                    else if (words.size==6){
                        if(
                            //EG BASMATI PAKISTAN BUFFALO RO 5K AB
                            (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc1,words[3]) && has(desc1,words[4]) && has(desc1,words[5]))
                            //EG BASMATI PAKISTAN BUFFALO RO 5K AB
                            || (has(desc2,words[0]) && has(desc2,words[1]) && has(desc2,words[2]) && has(desc2,words[3]) && has(desc2,words[4]) && has(desc2,words[5]))
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc1,words[3]) && has(desc1,words[4]) && has(desc2,words[5]))
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc1,words[3]) && has(desc2,words[4]) && has(desc2,words[5]))
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc1,words[2]) && has(desc2,words[3]) && has(desc2,words[4]) && has(desc2,words[5]))
                            //EG BASMATI PAKISTAN BUFFALO RO 5K AB
                            || (has(desc1,words[0]) && has(desc1,words[1]) && has(desc2,words[2]) && has(desc2,words[3]) && has(desc2,words[4]) && has(desc2,words[5]))
                            //EG BASMATI PAKISTAN BUFFALO RO 5K AB
                            || (has(desc1,words[0]) && has(desc2,words[1]) && has(desc2,words[2]) && has(desc2,words[3]) && has(desc2,words[4]) && has(desc2,words[5]))
                        ){
                            //IF MATCH ADD TO FILTERLIST FOR DYNAMIC SEARCH
                            filteredStocks.add(filterList[i])
                        }
                    }

                    // Multi-word queries never reach the whole-string check below, so a query of
                    // seven or more words matches nothing.
                    continue

                }

                // Only a query with no space reaches here. It is matched as a substring of
                // stock_code, description or description2.
                if(has(code,constraint) || has(desc1,constraint) || has(desc2,constraint)){
                    filteredStocks.add(filterList[i])
                }
            }
            //ASSIGN FILTERED STOCK LIST

            results.count = filteredStocks.size
            //SEND IT BACK TO publishResults WE USE THIS METHOD TO START A FILTER
            results.values=filteredStocks
        }else{
            //RETURNS ORIGINAL VALUES IF THERES NO CONSTRAINT
            results.count=filterList.size
            //SEND IT BACK TO publishResults WE USE THIS METHOD TO START A FILTER
            results.values=filterList
        }

        return results
        //PASS RESULTS TO publishResults
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread. The
     * values cast holds because performFiltering always stores an ArrayList<Stock>.
     */
    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        adapter.filterStockList(results.values as ArrayList<Stock>)
        //STARTS ADAPTER APPLYING FILTERED ITEMS
        adapter.notifyDataSetChanged()
    }

    //REPLACES THE STOCK LIST TO FILTER
    fun setFilterStockList(listOfStock: ArrayList<Stock>){
        // Takes effect on the next filter call only. The adapter's current contents are not
        // re-filtered.
        this.filterList=listOfStock
    }
}

/*
 * Collects per-agent totals from a summary response into SummaryReport rows and passes the list to
 * the supplied function, then counts the latch down. The response must hold a summary object with
 * arrays under the keys "1" through "6"; their entries are flattened into one list in key order.
 */
package com.galletix.rainsales.utils

import android.util.Log

import com.galletix.rainsales.model.SummaryReport

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SummarySalesCallback (val myCallback : (ArrayList<SummaryReport>) -> Unit, private val countDownLatch: CountDownLatch) : Callback {
    /**
     * Shared across calls and never reset; it is what the function receives on success and on each
     * handled error.
     */
    var tempArr = ArrayList<SummaryReport>()
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error","Failed to connect: "+e)
        myCallback(tempArr)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response){
        if(response.code() == 200) {
            val json = response.body()?.string()
            try {
                val json1 = JSONObject(json)
                val jsonObject0: JSONObject = json1.getJSONObject("summary")
                // All six arrays are fetched before any row is built, so one missing key throws
                // and the function gets the list with nothing added.
                val jsonArrays: Array<JSONArray> = arrayOf(jsonObject0.getJSONArray("1"), jsonObject0.getJSONArray("2"), jsonObject0.getJSONArray("3"), jsonObject0.getJSONArray("4"), jsonObject0.getJSONArray("5"),jsonObject0.getJSONArray("6"))

                for(i in 0 until jsonArrays.size){
                    // E.g. two rows under "1" and one under "3" give three rows, the two from "1"
                    // first.
                    for (j in 0 until jsonArrays[i].length()) {
                        val tempModel = SummaryReport()
                        tempModel.agent = jsonArrays[i].getJSONObject(j).getString("agent")
                        tempModel.company_id = jsonArrays[i].getJSONObject(j).getInt("company_id")
                        // total is copied as a string, not parsed as a number.
                        tempModel.total = jsonArrays[i].getJSONObject(j).getString("total")
                        tempModel.trans_type = jsonArrays[i].getJSONObject(j).getInt("trans_type")
                        tempArr.add(tempModel)
                    }
                }
                myCallback(tempArr)
            }catch(e: JSONException){
                Log.e("Error", e.toString())
                myCallback(tempArr)
            }
        }else{
            response.body()?.close()
            myCallback(tempArr)
        }
        countDownLatch.countDown()
    }
}

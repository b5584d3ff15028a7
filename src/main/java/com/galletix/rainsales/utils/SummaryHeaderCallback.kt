/*
 * Turns a summary response into Trans rows from its header array and SummaryReport agent rows from
 * its agents array, then hands both lists to the supplied function and counts the latch down. The
 * lists are fields that each call appends to and passes by reference, so a connection failure or
 * non-200 status delivers whatever they already hold, which is empty on a fresh instance.
 */
package com.galletix.rainsales.utils

import android.util.Log

import com.galletix.rainsales.model.SummaryReport
import com.galletix.rainsales.model.Trans

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SummaryHeaderCallback(val myCallback : (ArrayList<Trans>,ArrayList<SummaryReport>) -> Unit,private val countDownLatch: CountDownLatch) : Callback {
    /**
     * Never cleared, so reusing one instance for a second request would add to the rows from the
     * first.
     */
    var tempArr = ArrayList<Trans>()
    var tempAgentArr = ArrayList<SummaryReport>()
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error","Failed to connect: "+e)
        myCallback(tempArr,tempAgentArr)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response){
        if(response.code() == 200) {
            val json = response.body()?.string()
            try {
                val json1 = JSONObject(json)
                val header: JSONArray = json1.getJSONArray("header")
                val agents: JSONArray = json1.getJSONArray("agents")
                // Each header entry needs every field read below; a missing or mistyped one throws
                // JSONException mid-loop, leaving earlier entries in tempArr.
                for (j in 0 until header.length()) {
                    val tempModel = Trans()
                    tempModel.company_id = header.getJSONObject(j).getInt("company_id")
                    tempModel.cust_code = header.getJSONObject(j).getString("cust_code")
                    tempModel.cust_name = header.getJSONObject(j).getString("cust_name")
                    tempModel.cust_name2 = header.getJSONObject(j).getString("cust_name2")
                    tempModel.total_amt = header.getJSONObject(j).getDouble("total_amt")
                    tempModel.area = header.getJSONObject(j).getString("area")
                    tempModel.trans_no = header.getJSONObject(j).getString("trans_no")
                    tempModel.trans_type = header.getJSONObject(j).getInt("trans_type")
                    tempModel.is_cancelled = header.getJSONObject(j).getInt("is_cancelled")
                    tempModel.created_at = header.getJSONObject(j).getString("created_at")
                    tempModel.sent_at = header.getJSONObject(j).getString("sent_at")
                    tempModel.app_version = header.getJSONObject(j).getString("app_version")
                    tempModel.address1 = header.getJSONObject(j).getString("address1")
                    tempModel.address2 = header.getJSONObject(j).getString("address2")
                    tempModel.address3 = header.getJSONObject(j).getString("address3")
                    tempModel.address4 = header.getJSONObject(j).getString("address4")
                    tempModel.agent = header.getJSONObject(j).getString("agent")
                    tempModel.term = header.getJSONObject(j).getString("term")
                    // Status maps to an id: "new" gives 3 and any other text, such as "sent",
                    // gives 4.
                    if(header.getJSONObject(j).getString("trans_status") == "new") {
                        tempModel.trans_status_id = 3
                    }else{
                        tempModel.trans_status_id = 4
                    }
                    tempArr.add(tempModel)
                }

                // Agents are parsed only after every header succeeds, so a header parse error
                // leaves tempAgentArr empty.
                for(j in 0 until agents.length()) {
                    val agentsArr = SummaryReport()
                    agentsArr.agent = agents.getJSONObject(j).getString("code")
                    agentsArr.company_id = agents.getJSONObject(j).getInt("company_id")
                    tempAgentArr.add(agentsArr)
                }

                myCallback(tempArr,tempAgentArr)
            }catch(e: JSONException){
                // The catch still reports the partial lists, e.g. two good headers before a bad
                // third arrive with no agents.
                Log.e("Error", e.toString())
                myCallback(tempArr,tempAgentArr)
            }
        }else{
            // Non-200 responses are closed without reading and deliver the lists untouched.
            response.close()
            myCallback(tempArr,tempAgentArr)
        }
        countDownLatch.countDown()
    }
}

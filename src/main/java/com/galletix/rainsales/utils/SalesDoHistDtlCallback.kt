/*
 * Does the same job as the delivery history handler but reads next_page_url from the
 * delivery_history_detail object. The function receives the raw JSON and the page link, or two
 * empty strings on connection failure, non-200 status or malformed JSON, and the latch is counted
 * down after each of those outcomes.
 */
package com.galletix.rainsales.utils

import android.util.Log

import java.io.IOException
import java.util.concurrent.CountDownLatch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class SalesDoHistDtlCallback(val myCallback : (String,String) -> Unit, private val countDownLatch: CountDownLatch) : Callback {

    override fun onResponse(call: Call, response: Response){
        if(response.code() == 200) {
            try {
                val json = response.body()!!.string()
                val json1 = JSONObject(json)
                // A missing delivery_history_detail key throws JSONException here, which lands in
                // the catch and yields empty strings.
                val jsondtl = json1.getJSONObject("delivery_history_detail")
                var nextPageUrl = jsondtl?.optString("next_page_url")
                if(nextPageUrl.isNullOrEmpty() || nextPageUrl=="null"){
                    nextPageUrl = ""
                }
                myCallback(json,nextPageUrl!!)
            }catch(e: JSONException){
                Log.e("Error", e.toString())
                myCallback("","")
            }
        }else{
            response.close()
            myCallback("","")
        }
        countDownLatch.countDown()
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error","Failed to connect: "+e)
        myCallback("","")
        countDownLatch.countDown()
    }

}

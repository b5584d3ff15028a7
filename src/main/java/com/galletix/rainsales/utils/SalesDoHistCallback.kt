/*
 * Parses an OkHttp response for delivery history and passes the raw body plus its next_page_url
 * value to the supplied function, then counts down the latch so a thread waiting on it can
 * proceed. A transport failure, a non-200 status or a JSONException each deliver two empty strings
 * instead.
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

class SalesDoHistCallback(val myCallback: (String,String) -> Unit, private val countDownLatch: CountDownLatch) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error","Failed to connect: "+e)
        myCallback("","")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code() == 200) {
            try {
                val json = response.body()!!.string()
                val json1 = JSONObject(json)
                val jsondtl = json1.getJSONObject("delivery_history")
                var nextPageUrl = jsondtl?.optString("next_page_url")
                // An empty value or the text "null" both become "", so the second argument is
                // either real link text or empty.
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
}

/*
 * Handles a sales history response by forwarding the raw body and a next-page link to the supplied
 * function, then counting the latch down. Unlike the delivery variants, next_page_url is read from
 * the top-level object, and on connection failure, a non-200 status or bad JSON the function gets
 * two empty strings.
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

class SalesHistCallback(val myCallback : (String,String) -> Unit, private val countDownLatch: CountDownLatch) : Callback {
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
                var nextPageUrl : String
                // A missing key or an empty or "null" value all give "", so the caller can test
                // one value to see whether more pages follow.
                if(json1.has("next_page_url")) {
                    nextPageUrl = json1.optString("next_page_url")
                    if(nextPageUrl.isNullOrEmpty() || nextPageUrl=="null"){
                        nextPageUrl = ""
                    }
                }else nextPageUrl = ""
               myCallback(json,nextPageUrl!!)
            }catch(e: JSONException){
                Log.e("Error", e.toString())
                myCallback("","")
            }
        }else{
            response.body()?.close()
            myCallback("","")
        }
        countDownLatch.countDown()
    }

}

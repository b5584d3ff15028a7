/*
 * Handles a sales history detail response the same way as the sales history one: the raw JSON and
 * the top-level next_page_url go to the supplied function, empty strings replace both on failure,
 * non-200 or parse error, and the latch is counted down once the function returns.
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

class SalesHistDtlCallback(val myCallback : (String,String) -> Unit, private val countDownLatch: CountDownLatch) :
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error","Failed to connect: "+e)
        myCallback("","")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response){
        if(response.code() == 200) {
            try {
                val json = response.body()!!.string()
                val json1 = JSONObject(json)
                var nextPageUrl : String
                // For example {"next_page_url":null} or a body without the key both make the
                // second argument "", while a text value is passed through unchanged.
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
            response.close()
            myCallback("","")
        }
        countDownLatch.countDown()
    }

}

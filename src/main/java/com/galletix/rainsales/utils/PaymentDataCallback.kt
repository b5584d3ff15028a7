/*
 * OkHttp callback for a payment request that turns the server's JSON reply into calls to
 * myCallback and then releases a CountDownLatch so a waiting thread can go on. A status of 200
 * with a "payment" array reports success once per entry with its payment_id. Other outcomes report
 * a failure message with id 0. The failure handler and each branch of the response handler shown
 * count the latch down once.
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

/**
 * myCallback gets a message, a payment id (0 on failure) and a success flag; the caller owns the
 * latch and waits on it.
 */
class PaymentDataCallback(private val myCallback: (message : String, payment_id: Long, isSuccess: Boolean) -> Unit, private val countDownLatch: CountDownLatch ) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: ${e}")
        myCallback("Failed to connect server", 0, false)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                // Reading the body as a string consumes it, so it can be parsed only here.
                val resObj: JSONObject = JSONObject(response.body()?.string())
                //check JSONObject before using
                if(resObj.has("status") == true){
                    val status = resObj.get("status")
                    val message = resObj.get("message").toString()
                    // status is compared as a boxed value: a JSON number 200 matches, but a string
                    // "200" falls to the else branch.
                    when (status) {
                        200 -> {
                            // If status is 200 but "payment" is absent, myCallback is never called
                            // and only the latch release signals completion.
                            if (resObj.has("payment") == true) {
                                val payment_id_array = resObj.optJSONArray("payment")
                                if (payment_id_array != null) {
                                    // Each entry produces a separate callback; an empty array
                                    // produces none, and an entry without payment_id reports id 0.
                                    for (i in 0 until payment_id_array.length()) {
                                        val entities = payment_id_array.getJSONObject(i)
                                        val payment_id = entities.optLong("payment_id", 0)
                                        myCallback(message, payment_id, true)
                                    }
                                }else{
                                    // optJSONArray returns null when "payment" exists but is not
                                    // an array.
                                    myCallback("No trans id found",  0, false)
                                }
                            }
                        }
                        401 -> {
                            myCallback(message, 0, false)//Unauthorized
                        }
                        else -> {
                            myCallback(message, 0, false)
                        }
                    }
                }else{
                    myCallback("Failed to receive transaction status from server", 0, false) //server return a json that does not contains 'status'
                }
            }
            catch(e: JSONException) {

                Log.e("Error", e.toString())
                myCallback("Something went wrong when sending data", 0, false)
                // The latch must be counted down here because the return skips the countdown at
                // the end of the method.
                countDownLatch.countDown()
                return
            }

        }

        else {

            // An unsuccessful response's body is never read, so it is closed explicitly to release
            // the connection.
            response.close()
            myCallback("No response from server", 0, false)//unsuccessful response
        }
        countDownLatch.countDown()
    }
}

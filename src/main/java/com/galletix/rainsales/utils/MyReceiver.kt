/*
 * Broadcast receiver that throws UnsupportedOperationException for every broadcast it receives.
 */
package com.galletix.rainsales.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        throw UnsupportedOperationException("Not yet implemented")
    }
}

// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a push message read from the delivering intent's extras.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {

    val from: String? = extras.getString("from")

    /** Every string extra but the sender and Firebase's own keys ("google.", "gcm."). */
    val data: Map<String, String> = extras.keySet()
        .filter { it != "from" && !it.startsWith("google.") && !it.startsWith("gcm.") }
        .mapNotNull { key -> extras.getString(key)?.let { key to it } }
        .toMap()

    /** Present when the message carries a notification body ("gcm.notification.body"). */
    val notification: Notification? = extras.getString("gcm.notification.body")?.let { Notification(it) }

    class Notification(val body: String)
}

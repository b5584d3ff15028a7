/*
 * Handles Firebase Cloud Messaging callbacks for the app. When a message arrives with a non-empty
 * data map, a heads-up notification is shown from that map's "title" and "body" entries and then
 * scheduleJob runs; a notification payload is only logged. A refreshed token is logged and handed
 * to sendRegistrationToServer, which only logs. Of the two notification builders,
 * showHeadUpNotification uses its own high-importance channel and a fresh id for each
 * notification, while sendNotification uses a channel id from resources and the fixed id 0.
 */
package com.galletix.rainsales.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galletix.rainsales.R
import com.galletix.rainsales.view.tab.MainActivity

import java.util.UUID

/**
 * The Firebase library invokes onMessageReceived and onNewToken on this service; app code does not
 * call them.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    private var uniqueID = 1

    /**
     * The message is nullable, so every access goes through safe calls and a null message does
     * nothing beyond logging "From: null".
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d(TAG, "From: ${remoteMessage?.from}")

        // Check if message contains a data payload.
        remoteMessage?.data?.takeIf { it.isNotEmpty() }?.let {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            // The !! throws NullPointerException if a non-empty data map lacks "title" or "body",
            // so each data message must carry both keys.
            showHeadUpNotification(remoteMessage.data["title"]!!,remoteMessage.data["body"]!!)

            scheduleJob()

        }

        // Check if message contains a notification payload.
        remoteMessage?.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
    }

    /**
     * Called with the new registration token whenever Firebase issues or rotates one.
     */
    override fun onNewToken(token: String?) {
        Log.d(TAG, "Refreshed token: $token")

        sendRegistrationToServer(token)
    }

    private fun scheduleJob() {
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String?) {
        // TODO: Implement this method to send token to your app server.
        Log.d(TAG, "Prepare to send token to server")
    }

    /**
     * Tapping opens MainActivity with CLEAR_TOP, which removes any activities above an existing
     * MainActivity; FLAG_ONE_SHOT lets the pending intent fire only once.
     */
    private fun sendNotification(title: String, messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.app_logo)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_ALL) // use Notification.DEFAULT_ALL to enable all default settings
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)

        // From Oreo on, a notification needs an existing channel; creating one whose id already
        // exists does not reset its importance.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }



        // The fixed id 0 makes each notification from this method replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    /**
     * Uses the "thunder_sales_app" channel at IMPORTANCE_HIGH, the level that lets Oreo and later
     * show the notification as heads-up.
     */
    private fun showHeadUpNotification(title: String, messageBody: String) {
        val notificationManager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is looked up first so that it is configured and created only once; after
            // that, vibration, light colour and importance stay as first set.
            var mNotificationChannel = notificationManager!!.getNotificationChannel("thunder_sales_app")
            if (mNotificationChannel == null) {
                mNotificationChannel = NotificationChannel("thunder_sales_app", "App Notification", NotificationManager.IMPORTANCE_HIGH)
                mNotificationChannel.setDescription("thunder_sales_app_first_channel")
                // Configure the notification channel.
                mNotificationChannel.enableVibration(true)
                mNotificationChannel.setLightColor(Color.GREEN)
                notificationManager.createNotificationChannel(mNotificationChannel)
            }
        }

        val notificationBuilder = NotificationCompat.Builder(this, "thunder_sales_app")
        val resultIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP plus SINGLE_TOP reuses a MainActivity already on top, delivering the intent to
        // it instead of starting a new instance.
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // Request code 0 returns the same PendingIntent for every notification, since the intent
        // never differs. Targeting Android 12+, flags without FLAG_IMMUTABLE (or MUTABLE) throw.
        val resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE)

        notificationBuilder
            .setSmallIcon(R.mipmap.app_logo)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.app_logo))
            .setContentTitle(title)
            .setContentText(messageBody)
            .setDefaults(Notification.DEFAULT_ALL) // use Notification.DEFAULT_ALL to enable all default settings
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent).setTicker("Notification")
        val notification = notificationBuilder.build()

        // A random id derived from a UUID hash gives each notification its own slot, so new ones
        // do not overwrite earlier ones.
        notificationManager!!.notify(UUID.randomUUID().hashCode(), notification)
    }

}

/*
 * Feeds MyFirebaseMessagingService a raw MESSAGING_EVENT intent carrying from, title and body
 * extras, the way a data message arrives. It then checks the one notification posted: its title
 * and text come from those extras, and its content intent names MainActivity.
 */
package com.galletix.rainsales.utils

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.galletix.rainsales.view.tab.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @Test
    fun aDataMessagePostsANotificationThatOpensTheMainWindow() {
        val message = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("from", "sales-server").putExtra("title", "New price list").putExtra("body", "Rice is now 18.50")
        // create then startCommand hands the intent to the service much as the system would
        // deliver it.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().startCommand(0, 1)

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single fails unless exactly one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("New price list", shadowOf(posted).contentTitle)
        assertEquals("Rice is now 18.50", shadowOf(posted).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }
}

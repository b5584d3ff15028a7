/*
 * Checks the launcher path with nobody signed in. The launch intent the package declares is
 * resolved to its activity class by name, and the test builds it and advances the looper 500 ms.
 * After that, the next activity it started must be LoginActivity.
 */
package com.galletix.rainsales.view.module.splash

import android.app.Activity
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    @Test
    fun launcherLeadsToLoginWhenNobodySignedIn() {
        val app: Context = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        // Posted work due within 500 ms of looper time runs here; the login start must have
        // happened by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        assertEquals("com.galletix.rainsales.view.module.login.LoginActivity",
            shadowOf(splash).nextStartedActivity.component!!.className)
    }
}

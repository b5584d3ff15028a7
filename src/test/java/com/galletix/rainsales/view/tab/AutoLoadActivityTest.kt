/*
 * Models a restart after an earlier sign-in. startSignedIn clears the three singletons and logs in
 * as the given user with the password name plus "123". It then creates the database, sets
 * fromLogin false, launches the splash and follows it to AutoLoadActivity. For alice the screen
 * syncs and opens MainActivity. For carol it clears every preference, deletes her database file
 * and shows a dialog whose negative button leads to login.
 */
package com.galletix.rainsales.view.tab

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.module.splash.SplashScreenActivity
import com.galletix.rainsales.view.tab.order.dialogButton
import com.galletix.rainsales.view.tab.order.dialogTexts
import com.galletix.rainsales.view.tab.order.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoLoadActivityTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

    /** [user] signed in and synced on an earlier run; the app is started again from its launcher. */
    private fun startSignedIn(user: String): AutoLoadActivity {
        for (c in listOf(DatabaseManager::class.java, SettingManager::class.java, TransManager::class.java))
            // Static fields, so the receiver passed to set is null; each singleton is reset before
            // the login.
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertEquals(200, APIManager(app).postLoginAPI(user, user + "123").response)
        DatabaseManager.getInstance(app).createDatabase()
        prefs.edit().putBoolean("fromLogin", false).commit()

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Advances the splash's looper clock 500 ms so its start of the next screen has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val next = shadowOf(splash).nextStartedActivity
        // With a login stored and fromLogin false, the splash goes to AutoLoadActivity, where
        // SplashScreenActivityTest, with nobody signed in, sees LoginActivity.
        assertEquals(AutoLoadActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(AutoLoadActivity::class.java, next).setup().get()
    }

    @Test
    fun anActiveAccountIsSyncedThenTheMainWindowOpens() {
        val auto = startSignedIn("alice")
        settle(100) { shadowOf(auto).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(auto).nextStartedActivity.component!!.className)
        assertTrue(auto.isFinishing)
        val db = DatabaseManager.getInstance(app)
        // The table name is the assertion message, so a failure names the empty table.
        for (table in listOf("company_info", "customer", "setting"))
            assertTrue(table, db.getTableCount(table, "").toInt() > 0)
    }

    @Test
    fun anInactiveAccountIsWipedAndSentToLogin() {
        val auto = startSignedIn("carol")
        // The database file is named after the user, here "carol-master.sqlite", and must exist
        // before the screen acts on it.
        val dbFile = app.getDatabasePath("carol-master.sqlite")
        assertTrue(dbFile.exists())
        settle(100) { ShadowDialog.getLatestDialog() != null }

        assertTrue(dialogTexts().toString(), dialogTexts().contains("Account Not Exist"))
        // A size of 0 means every key in MyPref was removed, not only the login keys.
        assertEquals(0, prefs.all.size)
        assertFalse(dbFile.exists())
        // Pressing the negative button must start LoginActivity.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(auto).nextStartedActivity.component!!.className)
    }
}

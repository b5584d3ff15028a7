/*
 * Drives the sign-in screen against the backend and follows a good login into the main window and
 * its first sync. Before each test the static instance fields of DatabaseManager, SettingManager
 * and TransManager are set to null by reflection, so no object from an earlier test carries over.
 * Picasso's provider is registered before the activity is built. The signIn helper types into both
 * fields and taps the button; settle is given a limit and a condition to wait for before the
 * assertions read the result.
 */
package com.galletix.rainsales.view.module.login

import android.content.Context
import android.support.design.widget.BottomNavigationView
import android.widget.EditText
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.home.HomeFragment
import com.galletix.rainsales.view.tab.order.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    private lateinit var login: LoginActivity

    @Before
    fun openLogin() {
        for (c in listOf(DatabaseManager::class.java, SettingManager::class.java, TransManager::class.java))
            // The fields are static, so the receiver passed to set is null.
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        // setup takes the activity through create, start and resume, so its views exist for
        // signIn.
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun signIn(username: String, password: String) {
        login.findViewById<EditText>(R.id.usernameEditTxt).setText(username)
        login.findViewById<EditText>(R.id.passwordEditTxt).setText(password)
        login.findViewById<android.view.View>(R.id.signInBtn).performClick()
    }

    @Test
    fun aGoodPasswordOpensHomeAndTheFullSyncRuns() {
        signIn("alice", "alice123")
        // The started activity is awaited instead of being checked right after the click.
        settle(100) { shadowOf(login).peekNextStartedActivity() != null }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)

        // The intent LoginActivity started is the one MainActivity is built with, so it sees the
        // same extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(R.id.navigation_home, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertTrue(main.supportFragmentManager.primaryNavigationFragment is HomeFragment)
        // fromLogin is read with default true, so the wait ends only once the key exists and is
        // false. The test takes that as the end of the post-login sync, then expects the "Sync
        // Completed" dialog and stock rows.
        settle(300) { !prefs.getBoolean("fromLogin", true) }
        assertEquals("Sync Completed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(DatabaseManager.getInstance(main).getTableCount("stock", "").toInt() > 0)
    }

    @Test
    fun anEmptyFieldOrAWrongPasswordIsRefusedAndTheScreenStays() {
        // An empty password is refused at once with a toast; no waiting is needed.
        signIn("alice", "")
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast())

        signIn("alice", "wrong")
        // The wrong password's toast puts "Sign in failed: " before the server's 401 message, the
        // same text APIManagerTest expects.
        settle(100) { ShadowToast.getTextOfLatestToast().startsWith("Sign in failed") }
        assertEquals("Sign in failed: Invalid username or password.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
        // isLogin read with default 0 stays 0: the refused login wrote no signed-in flag.
        assertEquals(0, prefs.getInt("isLogin", 0))
    }
}

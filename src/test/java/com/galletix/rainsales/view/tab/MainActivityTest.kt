/*
 * Drives MainActivity under Robolectric, with every test starting from a signed-in, synced user,
 * and checks the bottom-navigation tabs, the stored push token, the transaction badge, the exit
 * prompt and the logout after a rejected sync. Each test builds the activity through open(). tab()
 * switches screens the way a tap does, and badge() reads the navigation bar's count. The tests
 * share the "MyPref" preferences and the database handle from setup. A value written in one step,
 * such as an order row or a replaced access token, is what the later assertions observe.
 */
package com.galletix.rainsales.view.tab

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.tab.home.HomeFragment
import com.galletix.rainsales.view.tab.notification.NotificationFragment
import com.galletix.rainsales.view.tab.order.OrderFragment
import com.galletix.rainsales.view.tab.order.dialogButton
import com.galletix.rainsales.view.tab.order.dialogTexts
import com.galletix.rainsales.view.tab.order.pickDialogItem
import com.galletix.rainsales.view.tab.order.settle
import com.galletix.rainsales.view.tab.order.signInAndSync
import com.galletix.rainsales.view.tab.report.ReportFragment
import com.galletix.rainsales.view.tab.setting.SettingFragment
import com.google.firebase.iid.FirebaseInstanceId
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
import org.robolectric.shadows.ShadowDialog
import q.rorbin.badgeview.QBadgeView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * The app's own preferences file, opened directly so tests can seed values such as the access
     * token and read back values such as the push token.
     */
    private val prefs = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    private lateinit var db: DatabaseManager

    /**
     * Runs before each test, so every activity opens for a signed-in user; the returned manager is
     * kept for direct SQL in the badge test.
     */
    @Before
    fun signIn() {
        db = signInAndSync(app)
    }

    /**
     * setup() runs the full create/start/resume lifecycle; settle() afterwards runs the work
     * posted during startup, so the token and badge are in place before any assertion.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /**
     * Setting selectedItemId goes through the view's selection listener like a tap; settle() then
     * runs the fragment change it triggers.
     */
    private fun tab(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        settle()
    }

    /** The badge's text, or null while it is hidden. */
    private fun badge(main: MainActivity): String? {
        // Depth-first search that returns the first QBadgeView under a view, trying a group's
        // children in index order; a plain view that is not a badge yields null.
        fun find(v: View): QBadgeView? = v as? QBadgeView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! fails the test if no badge view was ever attached; a badge that is not VISIBLE
        // maps to null, so assertNull means "no badge", and the count is read from
        // contentDescription.
        return find(main.findViewById(R.id.bottom_navigation))!!.takeIf { it.visibility == View.VISIBLE }?.contentDescription?.toString()
    }

    @Test
    fun theFiveTabsShowTheirScreensAndTitles_theNotificationListAndThePushToken() {
        // Before the activity opens the token preference is empty, so the next assertion shows
        // that opening MainActivity stored the Firebase instance token.
        assertEquals("", prefs.getString("token", ""))
        val main = open()
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result!!.token, prefs.getString("token", ""))

        // Each entry pairs a navigation item with the single fragment class that should be visible
        // and the title the activity should show.
        val tabs = listOf<Triple<Int, Class<out Fragment>, String>>(
            Triple(R.id.navigation_trans, OrderFragment::class.java, "Transaction"),
            Triple(R.id.navigation_report, ReportFragment::class.java, "Report"),
            Triple(R.id.navigation_notification, NotificationFragment::class.java, "Notification"),
            Triple(R.id.navigation_account, SettingFragment::class.java, "Account"),
            Triple(R.id.navigation_home, HomeFragment::class.java, "RainSales"))
        for ((id, screen, title) in tabs) {
            tab(main, id)
            // Only visible fragments are compared, so fragments kept hidden in the manager from
            // earlier tabs do not break the one-element list check.
            val shown = main.supportFragmentManager.fragments.filter { it.isVisible }
            assertEquals(title, listOf(screen), shown.map { it.javaClass })
            assertEquals(title, main.title.toString())
        }

        tab(main, R.id.navigation_notification)
        val list = main.findViewById<RecyclerView>(R.id.notify_rview)
        // A RecyclerView only creates rows during layout; measuring with unspecified specs and
        // laying out into 480x2000 binds the rows so childCount is meaningful.
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        // With nothing to show, the list still has exactly one row, a placeholder titled "No New
        // Notification".
        assertEquals(1, list.childCount)
        assertEquals("No New Notification", list.getChildAt(0).findViewById<TextView>(R.id.titleTxtView).text.toString())
    }

    /**
     * The badge counts order rows of the current company: the first order gives "1", and after it
     * is moved to company 2, two more orders give "2" rather than "3".
     */
    @Test
    fun theTransactionBadgeCountsTheCompanysUnsentOrders() {
        var main = open()
        assertNull(badge(main))
        tab(main, R.id.navigation_trans)
        // Starts an order from the menu and answers the started screen with RESULT_CANCELED; the
        // badge still rises, so the order row exists once the menu item is handled.
        fun newOrder() {
            shadowOf(main).clickMenuItem(R.id.action_new_order)
            val started = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
            settle()
        }
        newOrder()
        assertEquals("1", badge(main))
        db.runAnySQLQuery("UPDATE temp_trans SET company_id = 2")
        newOrder(); newOrder()
        assertEquals("2", badge(main))

        // A second activity reads the same database and shows "2" again, so the count comes from
        // stored orders, not from the first activity's state.
        main = open()
        assertEquals("2", badge(main))
    }

    /**
     * Back shows a confirmation dialog instead of finishing: the negative button keeps the
     * activity, and the positive button on a second back finishes it.
     */
    @Test
    fun backAsksBeforeExiting() {
        val main = open()
        main.onBackPressed()
        assertTrue(dialogTexts().contains("Are you sure you want to exit?"))
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aSyncByAnAccountTheServerNoLongerKnowsWipesAndReturnsToLogin() {
        // commit() writes synchronously, so the replacement token is stored before MainActivity
        // reads it; the sync below is then answered with "Account Not Exist".
        prefs.edit().putString("accessToken", "stale").commit()
        val main = open()
        val dbFile = app.getDatabasePath("alice-master.sqlite")
        assertTrue(dbFile.exists())
        shadowOf(main).clickMenuItem(R.id.action_sync_data)
        pickDialogItem(0) // Sync All Data
        // The sync runs off the main thread, so settling continues until the failure dialog shows
        // or settle's bound runs out.
        settle(100) { dialogTexts().contains("Account Not Exist") }

        // The shown texts are passed as the failure message, so a wrong dialog is visible in the
        // report.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Account Not Exist"))
        // The rejection empties every preference entry and deletes the user's database file; the
        // dialog's negative button then starts LoginActivity and finishes MainActivity.
        assertEquals(0, prefs.all.size)
        assertFalse(dbFile.exists())
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}

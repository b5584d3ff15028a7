/*
 * Holds the shared helpers for this package's screen tests and the order tab tests. signInAndSync
 * gives each test a new database filled by the login and sync calls. settle, pickDialogItem,
 * dialogButton and dialogTexts drive the main looper and the latest dialog, and the catalogue and
 * print tests reuse them. OrderTabTest opens MainActivity on the order tab and creates orders
 * through the tab's new-order menu. It edits temp_trans directly to make confirmed or
 * other-company rows, then checks the list rows, the tab title count, deletion by long press and
 * the screens a tap opens.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.adapter.HomeRecentUseDataAdapter
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.order.customer.CustomerActivity
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

/** Signs alice in against the backend stand-in and syncs what the order screens read. */
internal fun signInAndSync(app: Context): DatabaseManager {
    // a fresh app: no managers left from an earlier test, Picasso's provider started as the manifest asks
    for (c in listOf(DatabaseManager::class.java, com.galletix.rainsales.utils.SettingManager::class.java, com.galletix.rainsales.utils.TransManager::class.java))
        // Each manager's static instance is cleared, so the getInstance calls that follow start
        // over on the new database.
        c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
    val api = APIManager(app)
    // The test stops here unless the login answers 200.
    assertEquals(200, api.postLoginAPI("alice", "alice123").response)
    val db = DatabaseManager.getInstance(app)
    db.createDatabase()
    // The pulls run only after createDatabase. The customers C001 and C002 and stock such as RICE5
    // that later tests read come from them.
    api.getIsActiveFromAPI(); api.getCompanyInfoFromAPI(); api.getCustFromAPI(); api.getSettingFromAPI()
    api.getStkOnlyFromAPI(); api.getStkUOMOnlyFromAPI(); api.getStkMISCOnlyFromAPI()
    // synced here already: Home's sync-after-sign-in is not run again
    app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("fromLogin", false).commit()
    return db
}

/** Runs the main looper until [done] holds (the screens load on Dispatchers.IO, then post back). */
internal fun settle(tries: Int = 5, done: () -> Boolean = { false }) {
    // Each round moves the main looper's clock on by 100 ms and checks done. It then sleeps 20 ms
    // of real time so work on other threads can finish and post back.
    for (i in 0 until tries) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // With the default done, which never holds, all rounds run; five rounds give 500 ms of
        // looper time.
        if (done()) return
        Thread.sleep(20)
    }
}

/** Picks item [which] of the latest list dialog (support or framework AlertDialog). */
internal fun pickDialogItem(which: Int) {
    val d = ShadowDialog.getLatestDialog()
    // The latest dialog may be either the support or the framework AlertDialog; anything that is
    // not the support one is cast to the framework one.
    val list = (d as? android.support.v7.app.AlertDialog)?.listView ?: (d as android.app.AlertDialog).listView
    // The row view is built from the adapter and passed with the click, so the item listener gets
    // a view and position without the list being laid out.
    list.performItemClick(list.adapter.getView(which, null, list), which, which.toLong())
    settle()
}

internal fun dialogButton(which: Int) {
    val d = ShadowDialog.getLatestDialog()
    ((d as? android.support.v7.app.AlertDialog)?.getButton(which) ?: (d as android.app.AlertDialog).getButton(which)).performClick()
    settle()
}

/** The texts on the latest dialog: its title, message and buttons. */
internal fun dialogTexts(): List<String> {
    // Walks the view tree depth first. Buttons are TextViews too, so their labels are collected
    // along with the title and message.
    fun texts(v: android.view.View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    // Empty texts are dropped, so blank views do not shift the indexes callers read, such as
    // element 0 holding the title.
    return texts(ShadowDialog.getLatestDialog().window!!.decorView).filter { it.isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class OrderTabTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager
    private lateinit var main: MainActivity

    @Before
    fun openOrderTab() {
        db = signInAndSync(app)
        // MainActivity is built only after the sync, and its first load settles before the bottom
        // bar switches to the order tab.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_trans
        settle()
    }

    /**
     * The order tab's fragment is found by its tag; the cast fails if it has not been added.
     */
    private fun orderFragment() = main.supportFragmentManager.findFragmentByTag("OrderFragment") as OrderFragment

    private fun rows(): List<String> {
        val rv = main.findViewById<RecyclerView>(R.id.order_r_view)
        // The list is laid out 480 wide and 2000 high so every row in these tests becomes a child.
        // Each row's number, customer and total are joined with " | ".
        rv.measure(0, 0); rv.layout(0, 0, 480, 2000)
        return (0 until rv.childCount).map { i ->
            val v = rv.getChildAt(i)
            listOf(R.id.transNoTxt, R.id.custInfoTxt, R.id.totalAmtTxt).joinToString(" | ") { v.findViewById<TextView>(it).text }
        }
    }

    /** A new order from the tab's menu; back from the catalogue the tab reloads (MainActivity, 10001). */
    private fun newOrder() {
        shadowOf(main).clickMenuItem(R.id.action_new_order)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(AddToCartActivity::class.java.name, started.intent.component!!.className)
        // Handing back a cancelled result from the catalogue makes the tab reload. The wait of up
        // to 100 rounds ends when the tab's list matches the row count of temp_trans.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        settle(100) { orderFragment().transList.size == db.getTableCount("temp_trans", "").toInt() }
    }

    @Test
    fun theTabListsTheCompanysUnsentOrdersWithTheirCount() {
        newOrder(); newOrder()
        // another company's order stays off this company's list
        db.runAnySQLQuery("UPDATE temp_trans SET company_id = 2 WHERE id = (SELECT MAX(id) FROM temp_trans)")
        newOrder()
        // The oldest order gets a number and is confirmed; reloadPaymentOrTransList is called
        // directly so the tab reads the change.
        db.runAnySQLQuery("UPDATE temp_trans SET trans_no = 'SO-A00001', is_confirm = 1 WHERE id = (SELECT MIN(id) FROM temp_trans)")
        orderFragment().reloadPaymentOrTransList(); settle()

        // Two of the three orders are listed. The confirmed one shows its number and "Confirmed";
        // the other has no number yet and shows its id and a total of 0.00.
        assertEquals(listOf("1. SO-A00001 | (C001) Kedai Runcit Ali | Confirmed", "2. ${orderFragment().transList[1].id} | (C001) Kedai Runcit Ali | Total : 0.00"), rows())
        val tabs = main.findViewById<TabLayout>(R.id.transTabLayout)
        // The tab title counts only this company's two orders.
        assertEquals("Sales Order (2)", tabs.getTabAt(0)!!.text)
    }

    @Test
    fun aLongPressDeletesAnOrderButAConfirmedOneIsRefused() {
        newOrder(); newOrder()
        db.runAnySQLQuery("UPDATE temp_trans SET trans_no = 'SO-A00001', is_confirm = 1 WHERE id = (SELECT MIN(id) FROM temp_trans)")
        orderFragment().reloadPaymentOrTransList(); settle()
        val rv = main.findViewById<RecyclerView>(R.id.order_r_view)
        // rows() is called for its layout, which creates the children the long presses need.
        rows()

        rv.getChildAt(0).performLongClick()
        pickDialogItem(0) // "Delete"
        // The confirmed order brings up a refusal dialog and stays in the table.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Confirmed Transaction"))
        assertEquals("2", db.getTableCount("temp_trans", ""))

        // The unconfirmed second row is deleted, leaving only the confirmed order.
        rv.getChildAt(1).performLongClick()
        pickDialogItem(0)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" has been deleted from the list"))
        assertEquals("1", db.getTableCount("temp_trans", ""))
        assertEquals(listOf("1. SO-A00001 | (C001) Kedai Runcit Ali | Confirmed"), rows())
    }

    @Test
    fun aTapOpensTheOrderInTheSummaryForEditing() {
        newOrder()
        rows()
        main.findViewById<RecyclerView>(R.id.order_r_view).getChildAt(0).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(CartListingActivity::class.java.name, started.intent.component!!.className)
        // The summary opens in edit mode with request code 10001, the code the tab's reload
        // answers to.
        assertEquals(10001, started.requestCode)
        assertTrue(started.intent.getBooleanExtra("isEditMode", false))
    }

    @Test
    fun aHomeCardLetsTheUserPickTheCustomerOfANewOrder() {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_home
        settle()
        // Collects every RecyclerView in the tree, since the cards' list is not reached by an id
        // here.
        fun list(v: View): List<RecyclerView> = (if (v is RecyclerView) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { list(v.getChildAt(it)) } else emptyList())
        fun laidOut(rv: RecyclerView) = rv.apply { measure(0, 0); layout(0, 0, 480, 2000) }
        // The home list is laid out first, so the card list inside it exists before the tree is
        // searched.
        laidOut(main.findViewById(R.id.mainHomeRecView))
        val cards = laidOut(list(main.window.decorView).first { it.adapter is HomeRecentUseDataAdapter })
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) // cards ignore taps in the first second of uptime
        cards.getChildAt(0).performClick()
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(10001, asked.requestCode)

        val pick = Robolectric.buildActivity(CustomerActivity::class.java, asked.intent).setup().get()
        val custs = pick.findViewById<RecyclerView>(R.id.cust_rview)
        // The customer list fills asynchronously and is waited on until both synced customers
        // show; the second, C002, is tapped.
        settle(50) { custs.adapter!!.itemCount == 2 }
        laidOut(custs).getChildAt(1).performClick()
        assertEquals(AddToCartActivity::class.java.name, shadowOf(pick).nextStartedActivityForResult.intent.component!!.className)
        // the new order carries the user's location from user_info
        assertEquals(listOf(Triple("C002", 2, "HQ")), db.getAllTrans().map { Triple(it.cust_code, it.trans_type, it.location) })

        // The cancelled result makes the order tab reload, and its title counts the one order just
        // made.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, Intent())
        settle(100) { orderFragment().transList.size == 1 }
        assertEquals("Sales Order (1)", main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(0)!!.text)
    }
}

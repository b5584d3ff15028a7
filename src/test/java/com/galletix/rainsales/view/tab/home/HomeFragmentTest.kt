/*
 * Tests the home tab of MainActivity: the first sync after login, the dashboard sections and
 * tiles, switching company, menu syncs, and the expired-session and offline paths. Setup resets
 * three singletons, registers Picasso's provider, logs in through APIManager and creates the
 * tables, but does not sync. The activity's first launch does the sync, and signedInHome() waits
 * for its "Sync Completed" dialog and dismisses it. Sync work runs on other threads, so
 * dialogTitled() alternates main-looper idling with short sleeps. Views are read by forcing
 * measure and layout at fixed sizes. section() picks a row of the home list, items() the list
 * inside a row, and tile() a dashboard tile of section 2.
 */
package com.galletix.rainsales.view.tab.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.home.company.CompanyActivity
import com.smarteist.autoimageslider.SliderLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val pref = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    private lateinit var db: DatabaseManager

    @Before
    fun signIn() {
        // Each manager keeps a static "instance"; nulling it by reflection makes getInstance build
        // a fresh one for this test instead of reusing the previous test's database and settings.
        for (c in listOf(DatabaseManager::class.java, com.galletix.rainsales.utils.SettingManager::class.java, com.galletix.rainsales.utils.TransManager::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Registers Picasso's provider explicitly, since the home page loads images through
        // Picasso.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        // Logging in through the API stores the session the activity will use; anything but status
        // 200 fails setup.
        assertEquals(200, APIManager(app).postLoginAPI("alice", "alice123").response)
        db = DatabaseManager.getInstance(app)
        // The tables exist but hold no synced data until the activity's first launch fills them.
        db.createDatabase()
    }

    /** The app after sign-in: MainActivity opens on Home, which syncs all data (fromLogin) until "Sync Completed". */
    private fun signedInHome(): MainActivity {
        // The launch sync ends with this dialog; dismissing it with the negative button keeps
        // later dialogTitled calls from matching it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialogTitled("Sync Completed").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        return main
    }

    /**
     * Looked up by the tag "HomeFragment" rather than by view id.
     */
    private fun home(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment

    /** Idles the main looper while the sync's IO steps run, until the dialog [title] shows. */
    private fun dialogTitled(title: String): AlertDialog {
        // A 15-second wall-clock bound. Each round runs the main looper's posted work, checks the
        // newest alert dialog and sleeps 20 ms so the sync threads can progress.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            // Only the newest alert dialog is checked, and it must still be showing, so a
            // dismissed dialog with the same title does not end the wait.
            if (d != null && d.isShowing && shadowOf(d).title == title) return d
            Thread.sleep(20)
        }
        throw AssertionError("no dialog $title")
    }

    private fun section(main: MainActivity, i: Int): View {
        // 1080x8000 with EXACTLY specs is tall enough for all five sections to get view holders; a
        // section off screen would have none, and the !! would fail.
        val list = main.findViewById<RecyclerView>(R.id.mainHomeRecView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun items(section: View): RecyclerView {
        val rv = section.findViewById<RecyclerView>(R.id.recycler_view_list)
        // A 20000-pixel width lets every item of the inner list be laid out, so any index used by
        // tile() has a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 20000, 600)
        return rv
    }

    /**
     * Section 2 is the dashboard; i indexes its tiles, 0 to 5, in the order asserted by the first
     * test.
     */
    private fun tile(main: MainActivity, i: Int): View = items(section(main, 2)).findViewHolderForAdapterPosition(i)!!.itemView

    private fun tileText(main: MainActivity, i: Int) =
        tile(main, i).let { it.findViewById<TextView>(R.id.dashTitle).text.toString() + " | " + it.findViewById<TextView>(R.id.dashDesc).text }

    private fun menuSync(main: MainActivity, item: Int) {
        // Calls the fragment's handler directly with a fake menu item, then taps an entry of the
        // choice list; the tests use 0 for all data, 1 for stock and 2 for sales history.
        home(main).onOptionsItemSelected(RoboMenuItem(R.id.action_sync_data))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    /**
     * Builds the activity itself instead of using signedInHome, so it can read the completion
     * dialog's message.
     */
    @Test
    fun afterSignInHomeSyncsAllDataAndShowsItsPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val done = dialogTitled("Sync Completed")
        assertTrue(shadowOf(done).message.toString().contains("Stock: done"))
        // The read defaults to true, so false here means the launch wrote "fromLogin" as false
        // after the sync.
        assertFalse(pref.getBoolean("fromLogin", true))
        // The default "-" marks an unset value; the stored sync time is reused to check the Last
        // Sync Time tile.
        val last = pref.getString("lastSyncDate", "-")!!
        assertNotEquals("-", last)
        for (t in listOf("company", "customer", "setting", "stock", "stock_img", "stock_price_tag", "sales_inv_history_dtl"))
            assertTrue(t, db.getTableCount(t, "").toInt() > 0)

        // Sections in order: 0 is an image slider with four children, 1 is Transaction with Sales
        // Order first, 2 is the dashboard, 3 is Promotions and 4 is Reward.
        assertEquals(4, section(main, 0).findViewById<SliderLayout>(R.id.imageSlider).childCount)
        assertEquals("Transaction", section(main, 1).findViewById<TextView>(R.id.itemTitle).text)
        assertEquals("Sales Order", items(section(main, 1)).getChildAt(0).findViewById<TextView>(R.id.tvTitle).text)
        // Right after sign-in there are no orders, so the count is "0" and the amount "RM 0.00";
        // the customer and stock tiles show 2 each.
        assertEquals(listOf("alice | Rain Trading Sdn Bhd", "$last | Last Sync Time", "0 | Total Transaction",
            "RM 0.00 | Total Amount", "2 | Total Customers", "2 | Total Stocks"), (0..5).map { tileText(main, it) })
        assertEquals("Promotions", section(main, 3).findViewById<TextView>(R.id.itemTitle).text)
        assertEquals("Reward", section(main, 4).findViewById<TextView>(R.id.itemTitle).text)
    }

    /**
     * A 200-pixel window is scrolled 50 pixels at a time, 60 times. Each time, any of sections 2
     * to 4 that is bound must show its title and keep its inner list at WRAP_CONTENT height.
     */
    @Test
    fun eachSectionScrolledIntoViewShowsItsTitleAtItsOwnHeight() {
        val list = signedInHome().findViewById<RecyclerView>(R.id.mainHomeRecView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 200)
        repeat(60) {
            list.scrollBy(0, 50)
            for (i in 2..4) list.findViewHolderForAdapterPosition(i)?.itemView?.let {
                assertEquals(View.VISIBLE, it.findViewById<TextView>(R.id.itemTitle).visibility)
                assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, it.findViewById<RecyclerView>(R.id.recycler_view_list).layoutParams.height)
            }
        }
    }

    @Test
    fun theDashboardCountsUnsentOrdersAndTheirTotalUnlessPriceHide() {
        val main = signedInHome()
        // Each round creates an order and sets total_amt on every temp_trans row to 18.5 before
        // returning a cancelled result. After two rounds both orders hold 18.5, so the count is 2
        // and the total is 2 x 18.5 = RM 37.00.
        for (n in 1..2) {
            main.addNewTrans()
            val started = shadowOf(main).nextStartedActivityForResult
            db.runAnySQLQuery("UPDATE temp_trans SET total_amt = 18.5")
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        }
        assertEquals(listOf("2 | Total Transaction", "RM 37.00 | Total Amount"), (2..3).map { tileText(main, it) })

        // Changes the setting row with id 3, which the test name calls price hide; with it set,
        // the total tile reads RM 0.00.
        db.runAnySQLQuery("UPDATE setting SET value = '1' WHERE id = 3")
        // The setting manager's list is reloaded before the dashboard is rebuilt, so the rebuild
        // sees the changed value.
        home(main).settingManager.reloadSettingList()
        home(main).updateDashAdapter()
        assertEquals("RM 0.00 | Total Amount", tileText(main, 3))
    }

    @Test
    fun theCompanyTileChoosesTheCompanyTheDashboardThenShows() {
        val main = signedInHome()
        // Tile 0 starts CompanyActivity for a result; Robolectric does not run it, so the test
        // builds it from the same intent.
        tile(main, 0).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(CompanyActivity::class.java.name, started.intent.component!!.className)
        val company = Robolectric.buildActivity(CompanyActivity::class.java, started.intent).setup().get()
        val list = company.findViewById<RecyclerView>(R.id.companyRecView)
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        // Row 1 is the second company; the positive button confirms, and idling runs the posted
        // work before the result is read.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Returning the company screen's result updates tile 0 to the new company and shrinks the
        // customer and stock tiles to that company's 1 and 1.
        shadowOf(main).receiveResult(started.intent, shadowOf(company).resultCode, shadowOf(company).resultIntent)
        assertEquals("alice | Rain Foods Sdn Bhd", tileText(main, 0))
        assertEquals(listOf("1 | Total Customers", "1 | Total Stocks"), (4..5).map { tileText(main, it) })
    }

    @Test
    fun theMenuSyncsStockThenEveryPageOfSalesHistory() {
        val main = signedInHome()
        // Emptying both tables shows that each menu sync refills them.
        db.runAnySQLQuery("DELETE FROM stock")
        db.runAnySQLQuery("DELETE FROM sales_inv_history_dtl")
        menuSync(main, 1)
        // Item 1 syncs stock and its price tags and leaves 3 stock rows; the dialog is dismissed
        // before the next sync so dialogTitled cannot return it again at once.
        assertTrue(shadowOf(dialogTitled("Sync Completed")).message.toString().contains("Price tag: done"))
        assertEquals(3, db.getTableCount("stock", "").toInt())
        dialogTitled("Sync Completed").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        menuSync(main, 2)
        // Item 2 syncs sales history, and the test expects 4 detail rows, the count it takes for
        // all pages.
        assertTrue(shadowOf(dialogTitled("Sync Completed")).message.toString().contains("Sales history detail: done"))
        assertEquals(4, db.getTableCount("sales_inv_history_dtl", "").toInt())
    }

    @Test
    fun syncAllWithAnExpiredSessionLeadsToLoginAndOfflineSaysSo() {
        val main = signedInHome()
        // Replacing the fragment's access token makes sync-all end in "Account Not Exist"; its
        // negative button clears isLogin and starts LoginActivity.
        home(main).apiManager.setAccessToken("expired")
        menuSync(main, 0)
        dialogTitled("Account Not Exist").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pref.getInt("isLogin", 0))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // With no active network, the sync item still reports it was handled but shows only a
        // toast.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertTrue(home(main).onOptionsItemSelected(RoboMenuItem(R.id.action_sync_data)))
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }
}

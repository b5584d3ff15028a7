/*
 * Robolectric tests of the jobs behind the Account tab of MainActivity: transaction history and
 * its summary screens, a summary surviving recreation, the version, configuration, numbering and
 * printer screens, resetting history tables, downloading catalog images, and logout. Before each
 * test, signInAndSync logs in, syncs and returns the DatabaseManager. MainActivity is then built
 * and the account item selected, so SettingFragment is attached under the tag that setting() looks
 * up. list lays a RecyclerView out by hand, and row finds a setting row by its title. opens turns
 * the intent a click records into a built activity, so a test can walk from screen to screen.
 */
package com.galletix.rainsales.view.tab.setting

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.PaymentDtl
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.module.splash.SplashScreenActivity
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.order.dialogButton
import com.galletix.rainsales.view.tab.order.dialogTexts
import com.galletix.rainsales.view.tab.order.settle
import com.galletix.rainsales.view.tab.order.signInAndSync
import com.galletix.rainsales.view.tab.setting.transhistory.TransSummaryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingJobsTest {
    companion object {
        /**
         * A class rule: one BackendRule wraps all the tests of this class.
         */
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager
    private lateinit var main: MainActivity

    @Before
    fun openAccountTab() {
        db = signInAndSync(app)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Setting the item through the view fires its listener; the following settle lets the
        // fragment transaction finish before setting() runs.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_account
        settle()
    }

    /**
     * A fresh APIManager carrying the access token the login stored in MyPref, for calls the tests
     * make outside the UI; an absent token becomes an empty string.
     */
    private fun api() = APIManager(app).apply { setAccessToken(prefs().getString("accessToken", "")) }
    private fun prefs() = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

    private fun setting() = main.supportFragmentManager.findFragmentByTag("SettingFragment") as SettingFragment

    /**
     * measure(0, 0) is UNSPECIFIED. Laying out 4000 px tall makes every row a child, and only
     * laid-out children are returned.
     */
    private fun list(rv: RecyclerView): List<View> {
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Joins the text of each id with a pipe. Every id must exist in v, since a missing view gives
     * null and reading its text throws.
     */
    private fun texts(v: View, vararg ids: Int) = ids.joinToString(" | ") { v.findViewById<TextView>(it).text }

    /**
     * Header rows have no settingTitleTxtView, so the safe call skips them; first throws if no row
     * carries the title.
     */
    private fun row(title: String) = list(setting().view!!.findViewById(R.id.settingRecView))
        .first { it.findViewById<TextView>(R.id.settingTitleTxtView)?.text == title }

    /** Taps a row (or view) and builds the screen it starts, as the system would. */
    private fun opens(from: Activity, click: () -> Unit): Activity {
        click()
        // Pops the intent the click recorded; the !! needs that intent to name its component, as
        // an explicit intent does.
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives the activity to resumed, and settle lets its asynchronous loads finish
        // before the caller reads it.
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle() }
    }

    @Test
    fun historyShowsSentOrdersAndPaymentsWithTheirSummaries() {
        // a sent order and a sent payment, moved out of the temp tables as sending does
        val compID = db.compID
        // The insert helpers write to the temp tables; the loop below copies their rows into the
        // sent tables.
        db.insertIntoTrans(Trans().apply { id = 7; company_id = compID; trans_type = 2; trans_no = "SO-A00001"
            cust_code = "C001"; cust_name = "Kedai Runcit Ali"; remark1 = "Leave at the back door"; total_amt = 37.0 })
        db.insertIntoTransDtl(TransDtl().apply { trans_id = 7; stock_code = "RICE5"; description = "Rice 5kg"; uom = "BAG"; quantity = 2.0; sub_total = 37.0 })
        val payID = db.insertIntoPayment(Payment().apply { company_id = compID; trans_type = 6; trans_no = "OR-A00001"
            cust_code = "C001"; cust_name = "Kedai Runcit Ali"; payment_method = "CASH"; total_amt = 50.0 })
        // The line is tied to its payment through the id that insertIntoPayment returned.
        db.insertIntoPaymentDtl(PaymentDtl().apply { trans_id = payID; ko_trans_no = "IV00001"; ko_pay_amt = 50.0; doc_term = "30 Days" })
        // INSERT INTO x SELECT * FROM temp_x copies whole rows, so each sent table needs the same
        // columns, in the same order, as its temp table. The temp rows stay where they are.
        for (q in listOf("trans SELECT * FROM temp_trans", "trans_dtl SELECT * FROM temp_trans_dtl",
                "payment SELECT * FROM temp_payment", "payment_dtl SELECT * FROM temp_payment_dtl")) db.runAnySQLQuery("INSERT INTO $q")

        val history = opens(main) { row("Transaction History").performClick() }
        val rv = history.findViewById<RecyclerView>(R.id.transHistoryRView)
        settle(100) { rv.adapter!!.itemCount == 1 }
        assertEquals("1. SO-A00001 | (C001) Kedai Runcit Ali", texts(list(rv)[0], R.id.transNoTxt, R.id.custInfoTxt))

        // the order's summary, its remark and an item
        val summary = opens(history) { list(rv)[0].performClick() }
        settle(100) { summary.findViewById<TabLayout>(R.id.tabLayoutTransSummary).tabCount > 0 }
        // The Cart tab title counts the order's single line.
        assertEquals("Cart (1)", summary.findViewById<TabLayout>(R.id.tabLayoutTransSummary).getTabAt(0)!!.text)
        val remark = opens(summary) { summary.findViewById<View>(R.id.remarkBtn).performClick() }
        assertEquals("Leave at the back door", texts(remark.window.decorView, R.id.transRemark1dEditTxt))
        val item = opens(summary) { list(summary.findViewById(R.id.summaryHisRecView))[0].performClick() }
        assertEquals("RICE5", texts(item.window.decorView, R.id.stkCodeTxtView))

        // the Payment tab and a payment's summary
        val tabs = history.findViewById<TabLayout>(R.id.transHistoryTabLayout)
        tabs.getTabAt(1)!!.select()
        // The wait checks the number, not only the count, because the order list also has one row
        // and a count check alone would pass before the switch.
        settle(100) { rv.adapter!!.itemCount == 1 && list(rv)[0].findViewById<TextView>(R.id.transNoTxt).text == "1. OR-A00001" }
        val pay = opens(history) { list(rv)[0].performClick() }
        settle(100) { texts(pay.window.decorView, R.id.recordTxtView) == "1 Record(s)" }
        // 50.00 is the payment's total_amt, and 1 Record(s) counts its single knock-off line.
        assertEquals("50.00 | CASH | 1 Record(s)", texts(pay.window.decorView, R.id.payAmtTxtView, R.id.payMethodTxtView, R.id.recordTxtView))
    }

    @Test
    fun aHistorySummaryStillListsItsLinesAfterTheScreenTurns() {
        // Only one sent order exists, so getAllTrans on the trans table gives it first, and it is
        // handed to the screen as the trans extra.
        db.insertIntoTrans(Trans().apply { id = 7; company_id = db.compID; trans_type = 2; trans_no = "SO-A00001"; cust_code = "C001" })
        db.insertIntoTransDtl(TransDtl().apply { trans_id = 7; stock_code = "RICE5"; description = "Rice 5kg"; uom = "BAG"; quantity = 2.0 })
        for (q in listOf("trans SELECT * FROM temp_trans", "trans_dtl SELECT * FROM temp_trans_dtl")) db.runAnySQLQuery("INSERT INTO $q")
        val screen = Robolectric.buildActivity(TransSummaryActivity::class.java,
            Intent(app, TransSummaryActivity::class.java).putExtra("trans", db.getAllTrans("trans", "", "").first())).setup()
        settle(100) { screen.get().findViewById<TabLayout>(R.id.tabLayoutTransSummary).tabCount > 0 }
        // recreate destroys the activity and builds a new one, which screen.get() returns from
        // then on. The wait is repeated because the new instance loads its tabs again.
        screen.recreate()
        settle(100) { screen.get().findViewById<TabLayout>(R.id.tabLayoutTransSummary).tabCount > 0 }
        assertEquals("RICE5", texts(list(screen.get().findViewById(R.id.summaryHisRecView))[0], R.id.stkCodeTxtView))
    }

    @Test
    fun versionAndTheSettingScreensOfTheGeneralList() {
        val version = opens(main) { row("Version").performClick() }
        // The shadow records the last URL handed to the WebView, so no page is fetched.
        assertEquals("https://play.google.com/store/apps/details?id=com.galletix.rainsales",
            shadowOf(version.findViewById<WebView>(R.id.playStoreWebView)).lastLoadedUrl)

        // a switch the cart reads
        val config = opens(main) { row("Configuration").performClick() }
        config.findViewById<Switch>(R.id.switchItemCost).isChecked = true
        // The default is false, so the assertion fails if the switch did not write the key at
        // once.
        assertTrue(prefs().getBoolean("showItemCostSetting", false))

        val numbers = opens(main) { row("Transaction Number").performClick() }
        val rows = list(numbers.findViewById(R.id.transNumRecView)).map { texts(it, R.id.transTitleTxtView, R.id.transDtlTxtView) }
        // rows.toString() is the failure message, listing every numbering row.
        assertTrue(rows.toString(), rows.contains("Sales Order | SO-A00004"))

        val printer = opens(main) { row("Printer Setting").performClick() }
        // isShown needs the view and all its ancestors to be visible and attached to a window.
        assertTrue(printer.findViewById<View>(R.id.printSpinner).isShown)
    }

    @Test
    fun resetDataEmptiesTheHistoryTables() {
        // The history tables are filled first, with waiting calls, so the reset has rows to
        // remove.
        api().apply { callAndWaitSalesHistAPI(); callAndWaitSalesHistDtlAPI() }
        assertTrue(db.getTableCount("sales_inv_history", "").toInt() > 0)

        row("Reset Data").performClick()
        assertEquals("Reset Data", dialogTexts()[0])
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The reset completes asynchronously, so the test waits for one table to read "0" and then
        // checks all four.
        settle(100) { db.getTableCount("sales_do_history", "") == "0" }
        for (t in listOf("sales_inv_history", "sales_inv_history_dtl", "sales_do_history", "sales_do_history_dtl"))
            assertEquals(t, "0", db.getTableCount(t, ""))
    }

    @Test
    fun downloadCatalogFetchesEveryImageAndRefusesASecondRun() {
        // The stock image list is fetched first, so the catalog has images to download.
        api().getStkImgFromAPI()
        row("Download Catalog").performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE) // nothing fetched yet counts as complete: download again
        assertEquals("Download Image", dialogTexts()[0])
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the click only: Picasso hands results over in 200 ms batches
        // while the images come, a second tap is refused
        row("Download Catalog").performClick()
        // While isDownloadingImg is set, a second tap shows this refusal dialog instead of
        // starting another run.
        assertEquals(listOf("Downloading Image", "Image is still downloading", "OK"), dialogTexts())
        dialogButton(DialogInterface.BUTTON_POSITIVE)

        settle(200) { !setting().isDownloadingImg }
        // After the run ends, the counter matches the images fetched, and the row reports
        // completion as a percentage with two decimals.
        assertEquals(3, setting().downloadedCount)
        assertEquals("100.00 %", texts(row("Download Catalog"), R.id.settingDtlTxtView))
    }

    @Test
    fun logoutIsRefusedWithUnsentOrdersElseWipesAndShowsLogin() {
        // One order left in temp_trans counts as unsent and blocks logout with a toast.
        db.insertIntoTrans(Trans().apply { id = 1; company_id = db.compID; trans_type = 2 })
        shadowOf(main).clickMenuItem(R.id.action_logout)
        assertEquals("Please send out all the pending transactions before logout", ShadowToast.getTextOfLatestToast())

        db.runAnySQLQuery("DELETE FROM temp_trans")
        // The token is kept before logout so the server session can be checked after the app
        // clears it.
        val token = prefs().getString("accessToken", "")!!
        shadowOf(main).clickMenuItem(R.id.action_logout)
        assertEquals("Are you sure you want to logout?", dialogTexts()[0])
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        settle(100) { main.isFinishing }

        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Logout emptied the synced customer table.
        assertEquals("0", db.getTableCount("customer", ""))
        assertFalse(APIManager(app).logoutUser(token)) // the backend ended the session
        // and so did the app: the next start opens the login screen
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The splash screen starts its next screen after a delay; advancing the looper clock by
        // 500 ms runs that start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}

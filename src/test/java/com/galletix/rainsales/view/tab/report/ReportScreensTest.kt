/*
 * Tests the report tab of the main screen, the report filter screens and the customer picker.
 * Setup resets the database singleton, signs in and pulls company, customer, stock, misc stock and
 * sales history data. Four helpers carry the tests. waitUntil polls a condition while running
 * main-looper tasks, row lays out a list and returns one row view, swipe triggers a
 * pull-to-refresh, and reportTab opens the main screen on its report tab. The tests check which
 * screen each report row opens and what happens offline. They also check the where clause the
 * filter returns once a group or customer is picked.
 */
package com.galletix.rainsales.view.tab.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.report.customer.ReportCustActivity
import com.galletix.rainsales.view.tab.report.customreport.CustomReportActivity
import com.galletix.rainsales.view.tab.report.filter.ReportFilterActivity
import com.galletix.rainsales.view.tab.report.filter.ReportFilterDtlActivity
import com.galletix.rainsales.view.tab.report.aging.AgingReportActivity
import com.galletix.rainsales.view.tab.report.outstandingso.OutstandingSOActivity
import com.galletix.rainsales.view.tab.report.salesdo.SalesDOActivity
import com.galletix.rainsales.view.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.rainsales.view.tab.report.salesiv.SalesIVActivity
import com.galletix.rainsales.view.tab.report.summary.SummaryReportActivity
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

@RunWith(RobolectricTestRunner::class)
class ReportScreensTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager

    @Before
    fun signInAndSync() {
        // Sets the private static field instance to null by reflection before getInstance, so each
        // test builds its database handle from scratch.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        db = DatabaseManager.getInstance(app)
        val api = APIManager(app)
        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        db.createDatabase()
        db.compID = 1
        // This test class also fetches misc stock, but not settings or aging data.
        api.getCompanyInfoFromAPI(); api.getCustFromAPI(); api.getStkOnlyFromAPI(); api.getStkMISCOnlyFromAPI()
        api.callAndWaitSalesHistAPI(); api.callAndWaitSalesHistDtlAPI()
    }

    private fun waitUntil(check: () -> Boolean) {
        // Polls for at most ten seconds, idling the main looper and sleeping 20 ms on each pass.
        val end = System.currentTimeMillis() + 10000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle runs tasks posted just as the condition became true. The final assertion
        // then fails the test if the deadline was reached instead.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(check())
    }

    /**
     * Measures the list at an exact 1080 by 4000 and lays it out so view holders exist, then
     * returns the row at position. The !! fails if that position was not laid out.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun swipe(swipeRefresh: SwipeRefreshLayout) {
        // Setting isRefreshing from code does not notify the refresh listener, so the private
        // mListener field is read by reflection and called directly. Setting isRefreshing to true
        // first matches the state of a real swipe, so the test can see the code clear it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipeRefresh.isRefreshing = true
        (listener.get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun reportTab(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the item by id goes through the same navigation listener as a tap, and the
        // idle below runs what that posts.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_report
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun swipingLoadsTheReportListWhereALinkOpensACustomReportAndNoLinkAsksToSubscribe() {
        val activity = reportTab()
        val list = activity.findViewById<RecyclerView>(R.id.reportRecView)
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The list is empty until the first swipe.
        assertEquals(0, list.adapter!!.itemCount)

        swipe(swipeRefresh)
        waitUntil { !swipeRefresh.isRefreshing }
        // The swipe fills ten rows, and the row at position 4 is titled "Sales Invoice".
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals("Sales Invoice", (row(list, 4).findViewById<TextView>(R.id.titleTxtView)).text)
        // each report the app knows opens by its name
        for ((position, screen) in listOf(1 to SummaryReportActivity::class, 2 to SalesDOActivity::class, 3 to SalesIVActivity::class,
                5 to OutstandingSOActivity::class, 6 to SalesEnquiryActivity::class, 8 to AgingReportActivity::class)) {
            // nextStartedActivity removes the intent it returns, so each pass sees only the start
            // caused by its own click.
            row(list, position).performClick()
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }

        row(list, 9).performClick()
        val started = shadowOf(activity).nextStartedActivity
        // Row 9 starts the custom report screen, whose WebView loads the report's URL.
        val custom = Robolectric.buildActivity(CustomReportActivity::class.java, started).setup().get()
        assertEquals("https://reports.example/udf/42",
            shadowOf(custom.findViewById<WebView>(R.id.customReportWebView)).lastLoadedUrl)

        // Tapping row 4 starts no screen and instead shows a dialog asking the user to subscribe.
        row(list, 4).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Please subscribe to view this report", message.text.toString())

        // the next start shows the stored list without a swipe
        val again = reportTab().findViewById<RecyclerView>(R.id.reportRecView)
        // A new main screen fills ten rows with no swipe, loaded from what the first swipe kept.
        waitUntil { again.adapter!!.itemCount == 10 }
    }

    @Test
    fun swipingOfflineSaysSoAndStops() {
        // With no active network info, the app sees the device as offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = reportTab()
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

        swipe(swipeRefresh)
        // Both checks run with no waiting, so the toast and the end of refreshing must happen
        // during the onRefresh call.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals(false, swipeRefresh.isRefreshing)
    }

    /**
     * Builds the filter screen for the report named by viewFrom.
     */
    private fun filterFor(viewFrom: String) = Robolectric.buildActivity(ReportFilterActivity::class.java,
        Intent(app, ReportFilterActivity::class.java).putExtra("viewFrom", viewFrom)).setup().get()

    /**
     * Presses Apply and returns the result intent, which carries whereQuery and orderBy.
     */
    private fun apply(filter: ReportFilterActivity): Intent {
        filter.findViewById<View>(R.id.btnApply).performClick()
        return shadowOf(filter).resultIntent
    }

    @Test
    fun groupFilterNarrowsTheDeliveryOrderReport() {
        val filter = filterFor("DO")
        // Filter row 2 opens the detail picker with request code 10019 and the title "Group".
        row(filter.findViewById(R.id.reportFilterRecView), 2).performClick()
        val started = shadowOf(filter).nextStartedActivityForResult
        assertEquals(10019, started.requestCode)
        assertEquals("Group", started.intent.getStringExtra("barTitle"))

        val dtl = Robolectric.buildActivity(ReportFilterDtlActivity::class.java, started.intent).setup().get()
        row(dtl.findViewById(R.id.reportFilterDtlRecView), 0).performClick()
        // The first group in the picker has the value GROC.
        assertEquals("GROC", shadowOf(dtl).resultIntent.getStringExtra("value"))
        shadowOf(filter).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(dtl).resultIntent)

        val result = apply(filter)
        val where = result.getStringExtra("whereQuery")!!
        // The where clause is the assertion message, so a failure shows the clause that was built.
        assertTrue(where, where.contains("s.stock_group = 'GROC'"))
        val orders = db.getSalesDOHistory(where, result.getStringExtra("orderBy")!!)
        assertEquals(listOf("DO00001"), orders.map { it.trans_no })
        // Swapping in BAKE returns no orders, which shows the clause really narrows the history
        // rather than matching everything.
        assertEquals(0, db.getSalesDOHistory(where.replace("GROC", "BAKE"), "").size)
    }

    @Test
    fun customerRowOfTheFilterPicksFromTheReportCustomers() {
        val filter = filterFor("DO")
        row(filter.findViewById(R.id.reportFilterRecView), 0).performClick()
        val started = shadowOf(filter).nextStartedActivityForResult
        // Filter row 0 starts the report customer picker with request code 10014 and reportType 0,
        // the type given for viewFrom DO.
        assertEquals(10014, started.requestCode)
        assertEquals(ReportCustActivity::class.java.name, started.intent.component!!.className)
        assertEquals(0, started.intent.getIntExtra("reportType", -1))

        val picker = Robolectric.buildActivity(ReportCustActivity::class.java, started.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.reportCustRecView)
        // The picker loads its single customer later, so the test waits before clicking it.
        waitUntil { list.adapter!!.itemCount == 1 }
        row(list, 0).performClick()
        shadowOf(filter).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)

        val where = apply(filter).getStringExtra("whereQuery")!!
        // The picked customer comes back as a cust_code condition on the header alias h.
        assertTrue(where, where.contains("h.cust_code = 'C001'"))
    }

    @Test
    fun customerPickerSearchFindsNothingForAStranger() {
        // Opens the picker directly with reportType 1 instead of from a filter screen.
        val picker = Robolectric.buildActivity(ReportCustActivity::class.java,
            Intent(app, ReportCustActivity::class.java).putExtra("reportType", 1)).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.reportCustRecView)
        // Waiting for at least one row first means the empty list below comes from the search, not
        // from data that had not loaded yet.
        waitUntil { list.adapter!!.itemCount > 0 }
        (list.adapter as ReportCustActivity.ReportCustAdapter).getFilter().filter("nobody here")
        waitUntil { list.adapter!!.itemCount == 0 }
    }
}

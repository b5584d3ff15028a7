/*
 * Checks the report screens that show server data in a WebView, along with their PDF views and the
 * aging sync. Before each test the database singleton is reset and rebuilt, a user signs in, and
 * company, customer, setting, stock, sales history and aging data are pulled in that order. shown
 * waits until a WebView has been given HTML and returns it, and each test checks report numbers,
 * names and amounts in that text. The aging test also covers the customer picker it starts for a
 * result, the picker's search, and the sync menu.
 */
package com.galletix.rainsales.view.tab.report

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.report.aging.AgingCustActivity
import com.galletix.rainsales.view.tab.report.aging.AgingReportActivity
import com.galletix.rainsales.view.tab.report.outstandingso.OutstandingSOActivity
import com.galletix.rainsales.view.tab.report.salesdo.SalesDOActivity
import com.galletix.rainsales.view.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.rainsales.view.tab.report.salesiv.SalesIVActivity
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun signInAndSync() {
        // Sets the private static field instance to null by reflection before getInstance is
        // called, so a test does not start with the object the previous one left behind.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val db = DatabaseManager.getInstance(app)
        val api = APIManager(app)
        // The sign-in must return HTTP 200 before any of the data fetches below.
        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        db.createDatabase()
        // The company id is set before the fetches that follow it.
        db.compID = 1
        api.getCompanyInfoFromAPI(); api.getCustFromAPI(); api.getSettingFromAPI(); api.getStkOnlyFromAPI()
        api.callAndWaitSalesHistAPI(); api.callAndWaitSalesHistDtlAPI(); api.fetchAgingData()
    }

    private fun shown(view: WebView): String {
        // Ten seconds, in milliseconds, is the longest the loop waits.
        val end = System.currentTimeMillis() + 10000
        // The loop stops once either loadDataWithBaseURL or loadData has been recorded. Each pass
        // runs the tasks posted to the main looper and sleeps 20 ms so background work can
        // advance.
        while (shadowOf(view).lastLoadDataWithBaseURL == null && shadowOf(view).lastLoadData == null
            && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Prefers data loaded with a base URL. If nothing was loaded before the deadline, the !!
        // throws and the test fails here.
        return shadowOf(view).lastLoadDataWithBaseURL?.data ?: shadowOf(view).lastLoadData!!.data
    }

    @Test
    fun deliveryOrderReportAndItsPdf() {
        val activity = Robolectric.buildActivity(SalesDOActivity::class.java).setup().get()
        val page = shown(activity.salesDOWebView)
        assertTrue(page.contains("DO00001") && page.contains("Kedai Runcit Ali") && page.contains("74.00"))

        // Calls the page's JavaScript interface directly, as a click in the report would, to make
        // the PDF view load.
        activity.WebAppInterface(activity).showPDF("DO00001")
        val pdf = shown(activity.pdfWebView)
        assertTrue(pdf.contains("DO00001") && pdf.contains("Rice 5kg"))
    }

    @Test
    fun salesInvoiceReportAndItsPdf() {
        val activity = Robolectric.buildActivity(SalesIVActivity::class.java).setup().get()
        val page = shown(activity.salesIVWebView)
        assertTrue(page.contains("IV00001"))
        // The invoice report must list IV00001 and must leave out IV00101.
        assertFalse(page.contains("IV00101"))

        activity.WebAppInterface(activity).showPDF("IV00001")
        val pdf = shown(activity.pdfWebView)
        assertTrue(pdf.contains("IV00001") && pdf.contains("Cooking Oil 2L"))
    }

    @Test
    fun outstandingOrdersAndSalesEnquiry() {
        val so = Robolectric.buildActivity(OutstandingSOActivity::class.java).setup().get()
        assertTrue(shown(so.outstdSOWebView).contains("C001"))

        val enquiry = Robolectric.buildActivity(SalesEnquiryActivity::class.java).setup().get()
        assertTrue(shown(enquiry.salesEnquiryWebView).contains("RICE5"))
    }

    @Test
    fun agingOfAPickedCustomer() {
        val aging = Robolectric.buildActivity(AgingReportActivity::class.java).setup().get()
        val started = shadowOf(aging).nextStartedActivityForResult
        // Creating the aging screen immediately starts the customer picker for a result with
        // request code 10010.
        assertEquals(10010, started.requestCode)

        val picker = Robolectric.buildActivity(AgingCustActivity::class.java, started.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.agingCustRecView)
        // One deadline is shared by all three queries, not renewed for each.
        val end = System.currentTimeMillis() + 10000
        // Each pair is a search text and the rows expected after it. The empty text applies no
        // filter and leaves one row, "nobody" leaves none and "runcit" leaves one.
        for ((query, count) in listOf("" to 1, "nobody" to 0, "runcit" to 1)) {
            if (query.isNotEmpty()) (list.adapter as AgingCustActivity.AgingCustAdapter).getFilter().filter(query)
            // The filtered rows arrive later, so the main looper is idled until the count matches
            // or the deadline passes.
            while (list.adapter!!.itemCount != count && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // The query is passed as the assertion message, so a failure names the search that
            // gave the wrong count.
            assertEquals(query, count, list.adapter!!.itemCount)
        }
        // An exact 1080 by 4000 size gives the first row a view holder that can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Delivers the picker's result to the aging screen as the result for the request it
        // started.
        shadowOf(aging).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)

        // After a customer is picked, the aging page holds a PDF link for invoice IV00001.
        assertTrue(shown(aging.agingWebView).contains("showAndroidPDF('IV00001')"))

        shadowOf(aging).clickMenuItem(R.id.action_sync_data)
        // The sync asks for confirmation first, and this presses the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val end2 = System.currentTimeMillis() + 10000
        // Unlike shown, this loop asserts the deadline on every pass, so a sync that never
        // finishes fails the test rather than hanging it.
        while (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title != "Sync Completed") {
            assertTrue(System.currentTimeMillis() < end2)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Aging: done"))
    }
}

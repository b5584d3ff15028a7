/*
 * Robolectric tests of the summary report screens: agent totals per date tab and per transaction
 * type, the drill-down from an agent to its orders, the order's PDF HTML, and the message shown
 * when an order is opened offline. signIn runs before each test. It resets the DatabaseManager
 * singleton, logs in through APIManager, creates the local database for company 1 and pulls
 * company, customer and setting data. postAnOrderNow stores one order with one line locally and
 * posts it, and transNo receives the number the server returns. settle and row pump the main
 * looper and lay lists out by hand, so asynchronous adapter updates are visible before assertions
 * read them.
 */
package com.galletix.rainsales.view.tab.report

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.report.summary.SummaryReportActivity
import com.galletix.rainsales.view.tab.report.summary.SummaryReportDtlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SummaryReportTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    @get:Rule val backend = BackendRule()
    /**
     * Holds the server-assigned number only after the postTransDataAPI callback in postAnOrderNow
     * has run.
     */
    private var transNo = ""
    private lateinit var api: APIManager

    @Before
    fun signIn() {
        // Clears the private static instance by reflection, so getInstance below builds a new
        // manager for this context instead of returning one left by an earlier test in the same
        // JVM.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val db = DatabaseManager.getInstance(app)
        api = APIManager(app)
        // The login must succeed before createDatabase runs; SettingFragmentTest opens a database
        // file named after the signed-in user, so this order matters.
        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        db.createDatabase()
        db.compID = 1
        api.getCompanyInfoFromAPI(); api.getCustFromAPI(); api.getSettingFromAPI()
    }

    /**
     * The id differs by type: type 2 gives 1700000000002 and type 4 gives 1700000000004. The
     * header total follows the argument, but the single line is always 2 × 18.5 = 37.0, so the
     * 20.0 type-4 order still carries a 37.0 line.
     */
    private fun postAnOrderNow(type: Int = 2, total: Double = 37.0) {
        val db = DatabaseManager.getInstance(app)
        val trans = Trans()
        trans.id = 1700000000000 + type
        trans.company_id = 1
        trans.trans_type = type
        trans.cust_code = "C001"
        trans.cust_name = "Kedai Runcit Ali"
        trans.agent = "A01"
        trans.total_amt = total
        trans.created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        db.insertIntoTrans(trans)
        val dtl = TransDtl()
        dtl.trans_id = trans.id
        dtl.stock_code = "RICE5"
        dtl.description = "Rice 5kg"
        dtl.quantity = 2.0
        dtl.unit_price = 18.5
        dtl.sub_total = 37.0
        db.insertIntoTransDtl(dtl)
        api.postTransDataAPI(trans, 0, 0) { _, _, _, json -> transNo = json.getString("trans_no") }
    }

    /**
     * Polls done for up to ten seconds. Each round idles the main looper so posted callbacks run,
     * then sleeps 20 ms so work on other threads can finish. On timeout it returns quietly and the
     * next assertion reports the failure.
     */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Waits for a row at that position, then measures and lays out at 1080 × 2000. Robolectric
        // does not lay views out by itself, and findViewHolderForAdapterPosition gives null for
        // rows that are not bound, which the !! turns into an exception.
        settle { list.adapter!!.itemCount > position }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun agentDetail(): SummaryReportDtlActivity {
        postAnOrderNow()
        val summary = Robolectric.buildActivity(SummaryReportActivity::class.java).setup().get()
        // The values 1 and 0 only mark the two passes. The first reads the list as setup left it;
        // the second selects the first date tab and waits for the reload.
        for (date in listOf(1, 0)) {
            val before = summary.allDataArr
            if (date == 0) summary.findViewById<TabLayout>(R.id.dateTabLayout).getTabAt(0)!!.select()
            // !== compares references, so the wait ends once allDataArr is replaced by a new list,
            // not when the old one changes. On the first pass, date == 1 ends the wait at once.
            settle { date == 1 || summary.allDataArr !== before }
            val agent = row(summary.findViewById(R.id.summaryRptRecView), 0)
            assertEquals("A01", agent.findViewById<TextView>(R.id.agentTxtView).text.toString())
            assertEquals("RM 37.00", agent.findViewById<TextView>(R.id.amountTxtView).text.toString())
        }
        assertEquals(listOf(2), summary.transTypeArr)
        // measure(0, 0) is UNSPECIFIED; the layout makes the ViewPager create its pages, so child
        // 0, the type-2 page, can be read.
        val page = summary.findViewById<ViewPager>(R.id.view_pager).apply { measure(0, 0); layout(0, 0, 1080, 400) }.getChildAt(0)
        assertEquals("Sales Order", page.findViewById<TextView>(R.id.txtTransType).text.toString())
        assertEquals("RM 37.00", page.findViewById<TextView>(R.id.txtAmt).text.toString())
        assertEquals(2, summary.findViewById<TabLayout>(R.id.companyTabLayout).tabCount)

        // The click only records the started intent; nextStartedActivity pops it, and the return
        // statement builds the detail activity from it.
        row(summary.findViewById(R.id.summaryRptRecView), 0).performClick()
        val started = shadowOf(summary).nextStartedActivity
        assertEquals("A01", started.getStringExtra("agent"))
        // Today is expected because the loop's second pass selected the first date tab.
        assertEquals("Today", started.getStringExtra("date"))
        return Robolectric.buildActivity(SummaryReportDtlActivity::class.java, started).setup().get()
    }

    @Test
    fun agentTotalsThenTheAgentsOrderAsPdf() {
        val detail = agentDetail()
        val order = row(detail.findViewById(R.id.summaryRptDtlRecView), 0)
        assertEquals(transNo, order.findViewById<TextView>(R.id.transNoTxtView).text.toString())

        order.performClick()
        // pdfHTMLStr is private, so it is read by reflection and polled until the click's
        // asynchronous load fills it.
        val html = SummaryReportDtlActivity::class.java.getDeclaredField("pdfHTMLStr").apply { isAccessible = true }
        settle { (html.get(detail) as String).isNotEmpty() }
        val pdf = html.get(detail) as String
        assertTrue(pdf.contains(transNo) && pdf.contains("RICE5") && pdf.contains("37.00"))
        assertTrue(pdf.contains("<td>Kedai Runcit Ali</td><td>Kedai Runcit Ali</td>"))
    }

    @Test
    fun eachTransTypesPageShowsItsOwnTotal() {
        postAnOrderNow()
        postAnOrderNow(4, 20.0)
        val summary = Robolectric.buildActivity(SummaryReportActivity::class.java).setup().get()
        // Waits until both posted types have reached transTypeArr, which is expected in ascending
        // order, 2 then 4.
        settle { summary.transTypeArr.size == 2 }
        assertEquals(listOf(2, 4), summary.transTypeArr)
        val pager = summary.findViewById<ViewPager>(R.id.view_pager).apply { measure(0, 0); layout(0, 0, 1080, 400) }
        // By default ViewPager keeps one page beside the current one, so after layout children 0
        // and 1 are the type-2 and type-4 pages, each with its own total.
        assertEquals(listOf("RM 37.00", "RM 20.00"), (0..1).map { pager.getChildAt(it).findViewById<TextView>(R.id.txtAmt).text.toString() })
    }

    @Test
    fun openingAnOrderOfflineSaysSo() {
        val detail = agentDetail()
        val order = row(detail.findViewById(R.id.summaryRptDtlRecView), 0)
        // With no active network info the connectivity check fails, so the click shows a toast
        // instead of loading the order.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        order.performClick()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }
}

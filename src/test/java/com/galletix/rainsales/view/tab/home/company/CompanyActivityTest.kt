/*
 * Tests the company chooser. Setup resets the database singleton, logs in, creates the tables and
 * sets company 1 as current. It then calls APIManager directly to fetch company info, customers
 * and sales history. pick() lays out the list, checks the row's name (the current company carries
 * a trailing check mark), taps the row and answers the confirmation dialog. One test confirms a
 * switch and follows it into the sales invoice report, and the other declines and checks that
 * nothing changed.
 */
package com.galletix.rainsales.view.tab.home.company

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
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
class CompanyActivityTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager

    @Before
    fun signInAndSync() {
        // Nulling the static instance makes getInstance create a fresh manager instead of reusing
        // one from an earlier test.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        db = DatabaseManager.getInstance(app)
        val api = APIManager(app)
        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        db.createDatabase()
        // Company 1 is current, which is why pick() expects the check mark on row 0.
        db.compID = 1
        api.getCompanyInfoFromAPI(); api.getCustFromAPI(); api.callAndWaitSalesHistAPI(); api.callAndWaitSalesHistDtlAPI()
    }

    private fun pick(company: CompanyActivity, position: Int, button: Int) {
        val list = company.findViewById<RecyclerView>(R.id.companyRecView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // Only row 0, the current company, carries the check mark suffix; any other position is
        // expected to read plainly "Rain Foods Sdn Bhd".
        assertEquals(if (position == 0) "Rain Trading Sdn Bhd \u2705" else "Rain Foods Sdn Bhd",
            row.findViewById<TextView>(R.id.compNameTxtView).text.toString())
        row.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Idling runs the work the dialog button posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun chosenCompanyIsStoredAndTheReportsFollowIt() {
        val company = Robolectric.buildActivity(CompanyActivity::class.java).setup().get()
        pick(company, 1, DialogInterface.BUTTON_POSITIVE)

        // Confirming returns RESULT_OK with the chosen name and stores company 2 both in the
        // preferences and in the database manager.
        assertEquals(Activity.RESULT_OK, shadowOf(company).resultCode)
        assertEquals("Rain Foods Sdn Bhd", shadowOf(company).resultIntent.getStringExtra(CompanyActivity.EXTRA_TASK_DESCRIPTION))
        assertEquals(2, app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("companyID", 0))
        assertEquals(2, db.compID)

        val invoices = Robolectric.buildActivity(SalesIVActivity::class.java).setup().get()
        val view = shadowOf(invoices.salesIVWebView)
        // The report fills its web view asynchronously, so the test polls for up to 10 seconds
        // until loadDataWithBaseURL has been called.
        val end = System.currentTimeMillis() + 10000
        while (view.lastLoadDataWithBaseURL == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The page lists IV00101 but not IV00001, so the report follows the newly chosen company.
        assertTrue(view.lastLoadDataWithBaseURL.data.contains("IV00101"))
        assertFalse(view.lastLoadDataWithBaseURL.data.contains("IV00001"))
    }

    @Test
    fun answeringNoKeepsTheCompany() {
        val company = Robolectric.buildActivity(CompanyActivity::class.java).setup().get()
        pick(company, 1, DialogInterface.BUTTON_NEGATIVE)

        // Declining leaves the activity open and both stored company ids at 1.
        assertFalse(company.isFinishing)
        assertEquals(1, app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("companyID", 0))
        assertEquals(1, db.compID)
    }
}

/*
 * Runs APIManager against the backend started by the class rule, under Robolectric, so preferences
 * and the SQLite database are real. Most tests sign in through postLoginAPI first, which stores
 * the access token under "MyPref". They then call createDatabase so the sync calls have tables to
 * write into. Sync results are judged from syncResult and isUserActive after the calls, and from
 * row counts read back with getTableCount. The last test signs in with nobody and passes a token
 * by hand to reach the refusal path.
 */
package com.galletix.rainsales.utils

import android.content.Context
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class APIManagerTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseManager.getInstance(app)

    /**
     * The 200 is asserted so a failed sign-in stops the test here rather than showing up later as
     * an empty sync; createDatabase only runs after the login has stored the user.
     */
    private fun signedIn(): APIManager {
        val api = APIManager(app)
        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        db.createDatabase()
        return api
    }

    @Test
    fun signInAcceptedAndRefused() {
        val api = APIManager(app)
        // A wrong password must give 401 with the server's own message; LoginActivityTest expects
        // the same text inside its toast.
        val refused = api.postLoginAPI("alice", "wrong")
        assertEquals(401, refused.response)
        assertEquals("Invalid username or password.", refused.message)

        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        // The defaults passed to each read differ from the expected values, so a key the login
        // failed to write makes the check fail.
        val pref = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        assertEquals(api.accessToken, pref.getString("accessToken", ""))
        assertEquals("alice", pref.getString("username", ""))
        assertEquals(1, pref.getInt("isLogin", 0))
        assertTrue(pref.getBoolean("fromLogin", false))
    }

    @Test
    fun fullSyncFillsTheTablesAndAResyncDoesNotDoubleThem() {
        val api = signedIn()
        val tables = listOf("company", "customer", "customer_info", "setting", "trans_type", "stock", "stock_uom",
            "stock_group", "stock_img", "stock_price_tag", "sales_inv_history", "sales_inv_history_dtl",
            "sales_do_history", "report_section", "customer_aging", "sync_log")
        // Runs the same full sync twice and keeps one list of counts per round, in the order of
        // tables.
        val counts = (1..2).map {
            // syncResult is cleared so the check below sees only what this round reported.
            api.setSyncResult("")
            api.getIsActiveFromAPI(); api.getCompanyInfoFromAPI(); api.getCustFromAPI(); api.getSettingFromAPI()
            api.getStkOnlyFromAPI(); api.getStkUOMOnlyFromAPI(); api.getStkMISCOnlyFromAPI(); api.getStkImgFromAPI()
            api.getStkPriceTagFromAPI(); api.callAndWaitSalesHistAPI(); api.callAndWaitSalesHistDtlAPI()
            api.getReportFromAPI(); api.fetchAgingData()
            assertTrue(api.isUserActive())
            // syncResult is the assertion message, so a failure prints what the calls reported;
            // "401" is matched as text because the stale-token test shows syncResult holds exactly
            // that on refusal.
            assertFalse(api.syncResult, api.syncResult.contains("error") || api.syncResult.contains("401"))
            tables.map { db.getTableCount(it, "").toInt() }
        }
        // First-round counts match the backend's data, for example stock holds 3 rows, the same 3
        // the catalogue test shows as "Stock List (3)".
        assertEquals(listOf(2, 3, 5, 4, 6, 3, 4, 2, 3, 2, 3, 4, 1, 2, 2, 2), counts[0])
        // Equal lists after the second round show a resync does not insert rows it already has;
        // even sync_log stays at 2.
        assertEquals(counts[0], counts[1])
    }

    @Test
    fun aPostedOrderComesBackWithTheServersNumber() {
        val api = signedIn()
        val trans = Trans()
        trans.id = 1700000000001
        trans.company_id = 1
        trans.trans_type = 2
        trans.cust_code = "C001"
        trans.agent = "A01"
        trans.total_amt = 37.0
        trans.created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        db.insertIntoTrans(trans)
        val dtl = TransDtl()
        dtl.trans_id = trans.id
        // 2 at 18.5 gives the sub total 37.0, equal to total_amt, which the summary later reports
        // as "37.00".
        dtl.stock_code = "RICE5"
        dtl.quantity = 2.0
        dtl.unit_price = 18.5
        dtl.sub_total = 37.0
        db.insertIntoTransDtl(dtl)

        var reply = JSONObject()
        var serverId = 0L
        // The callback fills the locals, and the assertions right after rely on it having run
        // before postTransDataAPI returns.
        api.postTransDataAPI(trans, 0, 0) { _, id, ok, json -> assertTrue(ok); serverId = id; reply = json }
        // The server assigns its own number, here "SO-A00004", and an id above zero.
        assertEquals("SO-A00004", reply.getString("trans_no"))
        assertTrue(serverId > 0)

        // The window is one hour either side of now, in seconds as a Double, so the order stamped
        // with Date() above falls inside it.
        val now = System.currentTimeMillis() / 1000.0
        var total = ""
        // single fails if the summary holds no entry, or more than one, of trans_type 2.
        api.getSummarySalesFromAPI(1, now - 3600, now + 3600) { list -> total = list.single { it.trans_type == 2 }.total }
        assertEquals("37.00", total)
    }

    @Test
    fun aStaleTokenGives401() {
        // No login here: the token is given by hand and the server refuses it.
        val api = APIManager(app)
        api.getStockDataFromServerAsync("stale-token")
        // On refusal syncResult is exactly "401", and the activity check after it leaves
        // isUserActive false.
        assertEquals("401", api.syncResult)
        api.getIsActiveFromAPI()
        assertFalse(api.isUserActive())
    }
}

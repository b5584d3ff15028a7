/*
 * Tests the order summary screen, CartListingActivity, against the backend class rule. Before each
 * test a synced sign-in runs and an order is created from the order tab with two units of RICE5,
 * so every test starts with one order holding one line. openSummary() reaches the summary by
 * tapping the order's row, while some tests build it directly from an intent carrying the order
 * and the edit-mode flag. option() opens the action_more list and picks an entry, which the tests
 * use as 0 draft, 1 send, 2 discard or cancel and 3 preview. order() rereads the order from the
 * database, so assertions check what was stored, not what the screen shows.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Payment
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.order.deliveryAddress.DeliveryAddressActivity
import com.galletix.rainsales.view.tab.order.printer.PrinterActivity
import com.galletix.rainsales.view.tab.order.printer.PrinterTwoActivity
import com.galletix.rainsales.view.tab.order.remark.RemarkActivity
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CartSummaryTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager
    /**
     * Built in setup and reused by openSummary, which taps rows in this activity's order tab.
     */
    private lateinit var main: MainActivity

    /** From the order tab: a new order, two bags of rice from the catalogue, back to the tab. */
    @Before
    fun anOrderWithALine() {
        db = signInAndSync(app)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_trans
        settle()
        shadowOf(main).clickMenuItem(R.id.action_new_order)
        val started = shadowOf(main).nextStartedActivityForResult
        val cart = Robolectric.buildActivity(AddToCartActivity::class.java, started.intent).setup().get()
        // The catalogue loads stock asynchronously, so the test waits until the list is filled
        // before looking up RICE5.
        settle(100) { cart.stockList.isNotEmpty() }
        // The item is added by calling addNewItem with quantity 2; the catalogue is then answered
        // with a cancelled result, as when it is left without picking.
        cart.addNewItem(cart.stockList.first { it.stock_code == "RICE5" }, 2.0)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        settle()
    }

    /**
     * Rereads the first order by ascending id, so each assertion sees the stored row after the
     * latest step.
     */
    private fun order(): Trans = db.getAllTrans("", "", "ORDER BY ID ASC").first()

    /** The summary as a tap on the order's row opens it. */
    private fun openSummary(): CartListingActivity {
        val orders = (main.supportFragmentManager.findFragmentByTag("OrderFragment") as OrderFragment)
        // The order tab's list is reloaded and awaited so the row exists before it is tapped.
        orders.reloadPaymentOrTransList(); settle(100) { orders.transList.isNotEmpty() }
        val rv = main.findViewById<RecyclerView>(R.id.order_r_view)
        rv.measure(0, 0); rv.layout(0, 0, 480, 2000)
        rv.getChildAt(0).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val summary = Robolectric.buildActivity(CartListingActivity::class.java, intent).setup().get()
        // The summary counts as ready when its tabs are built: two for an order, three for the
        // cash sale with a payment.
        settle(100) { summary.findViewById<TabLayout>(R.id.tabLayoutCartList).tabCount == 2 }
        return summary
    }

    private fun option(summary: CartListingActivity, which: Int) {
        shadowOf(summary).clickMenuItem(R.id.action_more)
        settle()
        pickDialogItem(which)
    }

    @Test
    fun theSummaryShowsTheCartTheCustomerTheDeliveryAddressAndTheRemark() {
        val summary = openSummary()
        val tabs = summary.findViewById<TabLayout>(R.id.tabLayoutCartList)
        // The cart tab counts lines, so one line gives "Cart (1)"; the total of 37.0 for two units
        // means 18.5 each.
        assertEquals(listOf("Cart (1)", "Customer"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val lines = summary.findViewById<RecyclerView>(R.id.summaryDtlRecView)
        lines.measure(0, 0); lines.layout(0, 0, 480, 2000)
        assertEquals("Rice 5kg (Beras 5kg)", lines.getChildAt(0).findViewById<TextView>(R.id.stkDescTxtView).text.toString())
        assertEquals(37.0, order().total_amt, 0.001)

        // Customer page: the delivery address picked from the customer's D branches, a typed contact
        summary.findViewById<android.support.v4.view.ViewPager>(R.id.viewPagerCartList).currentItem = 1
        settle()
        assertEquals("C001", summary.findViewById<EditText>(R.id.custCodeEditTxt).text.toString())
        summary.findViewById<Button>(R.id.btnEditDAddress).performClick()
        val pick = shadowOf(summary).nextStartedActivityForResult
        assertEquals(DeliveryAddressActivity::class.java.name, pick.intent.component!!.className)
        val addresses = Robolectric.buildActivity(DeliveryAddressActivity::class.java, pick.intent).setup().get()
        val rv = addresses.findViewById<RecyclerView>(R.id.deliveryAddrRecView)
        rv.measure(0, 0); rv.layout(0, 0, 480, 2000)
        rv.getChildAt(0).performClick()
        shadowOf(summary).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(addresses).resultIntent)
        settle()
        assertEquals("Lot 5 Gudang Ali", summary.findViewById<EditText>(R.id.custDAddress1EditTxt).text.toString())
        summary.findViewById<EditText>(R.id.custDPhoneEditTxt).setText("03-1234 5678")
        assertEquals("Lot 5 Gudang Ali", order().d_address1)
        assertEquals("03-1234 5678", order().d_phone)

        // Remark
        summary.findViewById<Button>(R.id.remarkBtn).performClick()
        val remarkIntent = shadowOf(summary).nextStartedActivityForResult
        val remark = Robolectric.buildActivity(RemarkActivity::class.java, remarkIntent.intent).setup().get()
        remark.findViewById<EditText>(R.id.transRemark1dEditTxt).setText("Deliver before noon")
        // Saving from the remark screen's menu writes remark1 to the stored order.
        shadowOf(remark).clickMenuItem(R.id.action_save_id)
        assertEquals("Deliver before noon", order().remark1)
    }

    @Test
    fun aCartLineChangesAndTheTotalsFollow_minusAtOneRemovesIt() {
        val summary = openSummary()
        val lines = summary.findViewById<RecyclerView>(R.id.summaryDtlRecView)
        lines.measure(0, 0); lines.layout(0, 0, 480, 2000)
        // One tap on plus gives 3 x 18.5 = 55.5. Two taps on minus bring it back to 1, for 18.5,
        // and a third tap at 1 removes the line with a toast, leaving zero detail rows and a zero
        // total.
        lines.getChildAt(0).findViewById<Button>(R.id.plusBtn).performClick()
        assertEquals("3", lines.getChildAt(0).findViewById<EditText>(R.id.qtyEditTxt).text.toString())
        assertEquals(55.5, order().total_amt, 0.001)
        assertEquals(3.0, db.getAllTransDtl("", order()).first().quantity, 0.001)

        lines.getChildAt(0).findViewById<Button>(R.id.minusBtn).performClick()
        lines.getChildAt(0).findViewById<Button>(R.id.minusBtn).performClick()
        assertEquals(18.5, order().total_amt, 0.001)
        lines.getChildAt(0).findViewById<Button>(R.id.minusBtn).performClick()
        assertEquals(" 1 item has been removed from cart", ShadowToast.getTextOfLatestToast())
        // getTableCount returns the count as a string, hence the comparison with "0".
        assertEquals("0", db.getTableCount("temp_trans_dtl", ""))
        assertEquals(0.0, order().total_amt, 0.001)
    }

    @Test
    fun afterTheScreenTurnsItsCartLinesStillChange() {
        // Built directly with the order in edit mode. recreate() rebuilds the activity as a
        // configuration change does, and the rebuilt list must still change the quantity to 3 and
        // the total to 55.5.
        val screen = Robolectric.buildActivity(CartListingActivity::class.java,
            Intent(app, CartListingActivity::class.java).putExtra("trans", order()).putExtra("isEditMode", true)).setup()
        settle(100) { screen.get().findViewById<TabLayout>(R.id.tabLayoutCartList).tabCount == 2 }
        screen.recreate()
        settle(100) { screen.get().findViewById<TabLayout>(R.id.tabLayoutCartList).tabCount == 2 }
        val lines = screen.get().findViewById<RecyclerView>(R.id.summaryDtlRecView)
        lines.measure(0, 0); lines.layout(0, 0, 480, 2000)
        lines.getChildAt(0).findViewById<Button>(R.id.plusBtn).performClick()
        assertEquals("3", lines.getChildAt(0).findViewById<EditText>(R.id.qtyEditTxt).text.toString())
        assertEquals(55.5, order().total_amt, 0.001)
    }

    @Test
    fun sendNumbersTheOrderAndPostsIt_offlineIsRefused() {
        val summary = openSummary()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.activeNetworkInfo
        // The real network info is kept so it can be restored; with no network, Send only shows a
        // toast and the order stays in temp_trans.
        shadowOf(cm).setActiveNetworkInfo(null)
        option(summary, 1) // Send
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals("1", db.getTableCount("temp_trans", ""))

        shadowOf(cm).setActiveNetworkInfo(online)
        option(summary, 1)
        assertTrue(dialogTexts().contains("Send Transaction"))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // After confirming, the send runs off the main thread, so the test waits until temp_trans
        // is empty.
        settle(200) { db.getTableCount("temp_trans", "") == "0" }
        assertEquals("0", db.getTableCount("temp_trans", ""))
        val sent = db.getAllTrans("trans", "", "")
        assertEquals(1, sent.size)
        // The sent order moves to the trans table with number SO-A00004 and its one line in
        // trans_dtl under the new id; the summary then returns to MainActivity.
        assertEquals("SO-A00004", sent[0].trans_no)
        assertEquals("1", db.getTableCount("trans_dtl", "WHERE trans_id = ${sent[0].id}"))
        assertEquals(MainActivity::class.java.name, shadowOf(summary).nextStartedActivity.component!!.className)
    }

    @Test
    fun sendWithAnAccountTheServerNoLongerKnowsLogsOut() {
        // With the replaced token, Send ends in "Account Not Exist", which empties the
        // preferences; the negative button then starts LoginActivity.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("accessToken", "stale").commit()
        val summary = openSummary()
        option(summary, 1)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        settle(200) { dialogTexts().contains("Account Not Exist") }
        assertTrue(dialogTexts().contains("Account Not Exist"))
        assertEquals(0, app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).all.size)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(summary).nextStartedActivity.component!!.className)
    }

    @Test
    fun draftKeepsTheOrder_discardDeletesIt_aConfirmedOneIsRefused() {
        var summary = openSummary()
        // Draft shows a toast and returns to MainActivity, and the order keeps its line.
        option(summary, 0) // Draft
        assertEquals("The transaction has been saved as draft", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(summary).nextStartedActivity.component!!.className)
        assertEquals("1", db.getTableCount("temp_trans_dtl", ""))

        // Given a number and is_confirm = 1, the order cannot be discarded: the dialog says
        // "Confirmed Transaction" and the row stays.
        db.runAnySQLQuery("UPDATE temp_trans SET trans_no = 'SO-A00009', is_confirm = 1")
        summary = openSummary()
        option(summary, 2) // Discard
        assertTrue(dialogTexts().contains("Confirmed Transaction"))
        assertEquals("1", db.getTableCount("temp_trans", ""))

        // Clearing the number and the flag makes the order discardable; confirming deletes both
        // the order and its lines.
        db.runAnySQLQuery("UPDATE temp_trans SET trans_no = '', is_confirm = 0")
        summary = openSummary()
        option(summary, 2)
        assertTrue(dialogTexts().contains("Discard Transaction"))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("The transaction has been discarded successful", ShadowToast.getTextOfLatestToast())
        assertEquals("0", db.getTableCount("temp_trans", ""))
        assertEquals("0", db.getTableCount("temp_trans_dtl", ""))
    }

    @Test
    fun aNumberedInvoiceIsCancelledNotDiscarded() {
        // With trans_type 3 and an IV- number, option 2 offers to cancel instead. Confirming sets
        // is_cancelled to 1 and keeps the line.
        db.runAnySQLQuery("UPDATE temp_trans SET trans_type = 3, trans_no = 'IV-A00001'")
        val intent = Intent(app, CartListingActivity::class.java).putExtra("trans", order()).putExtra("isEditMode", true)
        val summary = Robolectric.buildActivity(CartListingActivity::class.java, intent).setup().get()
        settle(100) { summary.findViewById<TabLayout>(R.id.tabLayoutCartList).tabCount == 2 }
        option(summary, 2)
        assertTrue(dialogTexts().contains("Cancel Transaction"))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, order().is_cancelled)
        assertEquals("1", db.getTableCount("temp_trans_dtl", ""))
    }

    @Test
    fun previewOpensThePrinterScreenThePrinterSettingNames() {
        var summary = openSummary()
        // With the default printer setting, Preview starts PrinterActivity with request code
        // 10011. After printerType is set to 1, it starts PrinterTwoActivity and passes the
        // order's single line in "transDtlList".
        option(summary, 3) // Preview
        var started = shadowOf(summary).nextStartedActivityForResult
        assertEquals(PrinterActivity::class.java.name, started.intent.component!!.className)
        assertEquals(10011, started.requestCode)

        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("printerType", 1).commit()
        summary = openSummary()
        option(summary, 3)
        started = shadowOf(summary).nextStartedActivityForResult
        assertEquals(PrinterTwoActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1, (started.intent.getSerializableExtra("transDtlList") as ArrayList<*>).size)
    }

    @Test
    fun aCashSaleShowsItsPaymentOnThePaymentPage() {
        // A trans_type 4 sale with a matching payment row gets a third tab, "Payment (1)", whose
        // row shows the number followed by the payment method in brackets.
        db.runAnySQLQuery("UPDATE temp_trans SET trans_type = 4, trans_no = 'CS-A00001'")
        val sale = order()
        db.insertIntoPayment(Payment().apply {
            company_id = sale.company_id; cust_code = sale.cust_code; trans_type = 4; trans_no = sale.trans_no
            doc_trans_id = sale.id; doc_trans_no = sale.trans_no; payment_method = "CASH"; total_amt = sale.total_amt
        })
        val summary = Robolectric.buildActivity(CartListingActivity::class.java,
            Intent(app, CartListingActivity::class.java).putExtra("trans", sale).putExtra("isEditMode", true)).setup().get()
        val tabs = summary.findViewById<TabLayout>(R.id.tabLayoutCartList)
        settle(100) { tabs.tabCount == 3 }
        assertEquals("Payment (1)", tabs.getTabAt(2)!!.text.toString())

        summary.findViewById<android.support.v4.view.ViewPager>(R.id.viewPagerCartList).currentItem = 2
        settle()
        val rows = summary.findViewById<RecyclerView>(R.id.summaryPayRecView)
        rows.measure(0, 0); rows.layout(0, 0, 480, 2000)
        assertEquals("CS-A00001 (CASH)", rows.getChildAt(0).findViewById<TextView>(R.id.payNoTxtView).text.toString())
    }
}

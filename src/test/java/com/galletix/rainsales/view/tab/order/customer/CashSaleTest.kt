/*
 * Runs a cash sale through the order screens under Robolectric, then checks the database rows each
 * step leaves. Before each test the shared helper signs in and syncs, returning the database, and
 * the main screen is started. cashSale opens the customer screen for transaction type 4, taps the
 * first customer and builds the cart from the intent that tap starts. It then adds two RICE5
 * items. summary opens the cart listing and checks that it shows one payment. option confirms an
 * entry of the listing's more menu, so the tests can send, discard or cancel the sale.
 */
package com.galletix.rainsales.view.tab.order.customer

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.order.AddToCartActivity
import com.galletix.rainsales.view.tab.order.CartListingActivity
import com.galletix.rainsales.view.tab.order.dialogButton
import com.galletix.rainsales.view.tab.order.pickDialogItem
import com.galletix.rainsales.view.tab.order.settle
import com.galletix.rainsales.view.tab.order.signInAndSync
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CashSaleTest {
    companion object {
        /**
         * JUnit runs a JvmField ClassRule once around the whole class, so every test here shares
         * one BackendRule.
         */
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager

    @Before
    fun signIn() {
        // Later queries and assertions all go through this database handle.
        db = signInAndSync(app)
        Robolectric.buildActivity(MainActivity::class.java).setup() // the screen CustomerActivity is started from
        settle()
    }

    /** A cash sale for the first customer with two bags of rice from the catalogue. */
    private fun cashSale(): AddToCartActivity {
        // transTypeID 4 and isFromHome false are the only extras given, and cashSale's name treats
        // them as a cash sale.
        val c = Robolectric.buildActivity(CustomerActivity::class.java,
            Intent(app, CustomerActivity::class.java).putExtra("transTypeID", 4).putExtra("isFromHome", false)).setup().get()
        val rv = c.findViewById<RecyclerView>(R.id.cust_rview)
        // A RecyclerView creates no child views until it is measured and laid out, so without this
        // getChildAt(0) would return null.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the row ignores taps in the first second of uptime
        rv.getChildAt(0).performClick()
        // The tap starts the cart for a result, and that recorded intent is what the cart activity
        // is built from.
        val cart = Robolectric.buildActivity(AddToCartActivity::class.java, shadowOf(c).nextStartedActivityForResult.intent).setup().get()
        // Both the stock and payment lists must be filled before an item can be picked from them.
        settle(100) { cart.stockList.isNotEmpty() && cart.payList.isNotEmpty() }
        // first throws if the synced catalogue has no RICE5 item, which fails the test at this
        // point.
        cart.addNewItem(cart.stockList.first { it.stock_code == "RICE5" }, 2.0)
        return cart
    }

    /**
     * Opens the cart listing from the given intent and returns it after it has its three tabs.
     */
    private fun summary(intent: Intent): CartListingActivity {
        val s = Robolectric.buildActivity(CartListingActivity::class.java, intent).setup().get()
        settle(100) { s.findViewById<TabLayout>(R.id.tabLayoutCartList).tabCount == 3 }
        // The third tab's label counts the payments, so "Payment (1)" means exactly one.
        assertEquals("Payment (1)", s.findViewById<TabLayout>(R.id.tabLayoutCartList).getTabAt(2)!!.text.toString())
        return s
    }

    /**
     * which is the dialog item's index: the calls below use 1 for Send and 2 for Discard or
     * Cancel.
     */
    private fun option(s: CartListingActivity, which: Int) {
        shadowOf(s).clickMenuItem(R.id.action_more)
        settle()
        pickDialogItem(which)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun theCashPaymentTakesTheSalesTotalAndIsSentWithIt() {
        val cart = cashSale()
        // getTableCount returns a string, so the expected counts are compared as text.
        assertEquals("1", db.getTableCount("temp_payment", "WHERE doc_trans_id = ${cart.trans.id} AND payment_method = 'CASH' AND total_amt = 37"))
        assertEquals("1", db.getTableCount("temp_payment_dtl", "WHERE ko_pay_amt = 37"))

        shadowOf(cart).clickMenuItem(R.id.action_cart)
        val s = summary(shadowOf(cart).nextStartedActivityForResult.intent)
        option(s, 1) // Send
        // The settle condition is an empty temp_trans, which the send leads to when it moves the
        // sale out of the temporary tables.
        settle(200) { db.getTableCount("temp_trans", "") == "0" }
        assertEquals("0", db.getTableCount("temp_payment", ""))
        val sale = db.getAllTrans("trans", "", "").single()
        assertEquals("1", db.getTableCount("payment", "WHERE id >= 5000 AND doc_trans_id = ${sale.id} AND trans_no = 'CS-A00001' AND total_amt = 37"))
        // The detail row must point at the payment row and at the sent sale.
        assertEquals("1", db.getTableCount("payment_dtl", "WHERE trans_id = (SELECT id FROM payment) AND ko_trans_id = ${sale.id}"))
    }

    @Test
    fun theCashPaymentIsDiscardedOrCancelledWithItsSale() {
        val first = cashSale()
        shadowOf(first).clickMenuItem(R.id.action_cart)
        option(summary(shadowOf(first).nextStartedActivityForResult.intent), 2) // Discard
        // Both counts go into one string so that a single assertion covers both tables.
        assertEquals("0 0", db.getTableCount("temp_payment", "") + " " + db.getTableCount("temp_payment_dtl", ""))

        val id = cashSale().trans.id
        // A sale that has a number is cancelled rather than discarded, as the two assertions of
        // this test show.
        db.runAnySQLQuery("UPDATE temp_trans SET trans_no = 'CS-A00001'")
        // single() holds because the first sale was discarded and left no row.
        val numbered = db.getAllTrans("", "", "").single()
        // Opens the listing directly in edit mode with the numbered sale instead of through the
        // cart menu.
        option(summary(Intent(app, CartListingActivity::class.java).putExtra("trans", numbered).putExtra("isEditMode", true)), 2) // Cancel
        // A cancel keeps the rows and sets is_cancelled to 1 on both the sale and its payment.
        assertEquals("1 1", db.getStringFromTable("is_cancelled", "temp_trans", "WHERE id = $id") + " " + db.getStringFromTable("is_cancelled", "temp_payment", ""))
    }
}

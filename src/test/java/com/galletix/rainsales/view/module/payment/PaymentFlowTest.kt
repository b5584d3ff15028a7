/*
 * Walks customer payments end to end against the backend. The path runs from the Payment tab of
 * MainActivity through the customer picker, the knock-off screen and the summary, then on to the
 * done, preview or draft paths. paymentTab signs in, creates the database, empties the temp
 * payment tables, pulls company, customer and setting data, and sets fromLogin false before
 * opening MainActivity on its second transaction tab. newPayment follows each started intent by
 * building the activity it names, and keeps the picker intent so a test can later hand
 * MainActivity its result. outstanding reads what is left on invoice IV00001, so tests compare it
 * before and after a payment is sent.
 */
package com.galletix.rainsales.view.module.payment

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.order.printer.BluetoothDeviceListActivity
import com.galletix.rainsales.view.tab.order.printer.DeviceConnFactoryManager
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// Screens are opened by class name from the intents the app starts: they join the build with MainActivity.
@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseManager.getInstance(app)

    @After
    fun closePrinters() = DeviceConnFactoryManager.closeAllPort() // a failed test leaves no printer link

    /**
     * Up to 100 rounds, each advancing the looper clock 50 ms and then sleeping 20 ms of real time
     * so background work can post back. With the default condition it always runs all 100 rounds,
     * about 5 s of looper time.
     */
    private fun settle(until: () -> Boolean = { false }) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(20)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * Reads the latest intent started for result; if none was started the property is null and the
     * call fails.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivityForResult.intent

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The RecyclerView is measured and laid out at 1000 by 4000 so each adapter row gets a view
     * holder. findViewHolderForAdapterPosition gives null for rows not laid out, and the !! would
     * then fail.
     */
    private fun rows(a: Activity, rvId: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(rvId)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 4000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Matches a row whose number text ends in ". " plus no; passing "-" finds a payment that has
     * no number yet. single requires exactly one such row.
     */
    private fun orderRow(main: Activity, no: String) =
        rows(main, R.id.order_r_view).single { it.findViewById<TextView>(R.id.transNoTxt).text.endsWith(". $no") }

    /**
     * Set by newPayment to the picker intent MainActivity started, so a test can deliver a result
     * for it back to MainActivity.
     */
    private lateinit var pickerIntent: Intent

    /**
     * A Double read of the remaining amount on IV00001 in customer_payment_knockoff.
     */
    private fun outstanding() = db.getStringFromTable("outstanding_amt", "customer_payment_knockoff", "WHERE trans_no = 'IV00001'").toDouble()

    /**
     * The cast is to the support AlertDialog; the send dialog in the draft test is a platform one
     * and is cast separately there.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun paymentTab(): Activity {
        val api = APIManager(app)
        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        db.createDatabase()
        // Both temp tables are emptied so payments left by earlier tests do not show on the tab or
        // in the counts.
        db.deleteDataFromTable("temp_payment", "")
        db.deleteDataFromTable("temp_payment_dtl", "")
        api.getCompanyInfoFromAPI(); api.getCustFromAPI(); api.getSettingFromAPI()
        // commit writes at once. In LoginActivityTest, fromLogin is true after a login and turns
        // false once the first sync ends; here it is false before MainActivity opens.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("fromLogin", false).commit()
        // Registered under the app's own authority before any screen that loads images is built.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.galletix.rainsales.com.squareup.picasso")

        val main = open(Intent().setClassName(app, "com.galletix.rainsales.view.tab.MainActivity"))
        // The transaction item is selected, then tab index 1, the Payment tab, each followed by a
        // full settle.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_trans
        settle()
        main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(1)!!.select()
        settle()
        return main
    }

    // New on the Payment tab: customer, the invoice knocked off with the amount, then the summary
    private fun newPayment(main: Activity, amount: String, part: String? = null): Activity {
        // The new-order menu item on the Payment tab starts the customer picker; its intent is
        // kept in pickerIntent.
        shadowOf(main).clickMenuItem(R.id.action_new_order)
        pickerIntent = next(main)
        val cust = open(pickerIntent)
        // The wait ends once the title counts one customer, and that single row is then tapped.
        settle { cust.title.toString() == "Payment Customer (1)" }
        rows(cust, R.id.paymentCustRecView)[0].performClick()
        val pay = open(next(cust))
        settle { text(pay, R.id.recordTxtView) == "1 Record(s)" }
        // a mistake the code checks: no amount and nothing knocked off
        pay.findViewById<Button>(R.id.nextBtn).performClick()
        assertEquals("Payment amount cannot be empty", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Dismissed so the next latestDialog call finds the dialog opened later.
        latestDialog().dismiss()
        pay.findViewById<EditText>(R.id.payAmtEditTxt).setText(amount)
        if (part == null) { // a second tap on the invoice already knocked off adds no second line
            repeat(2) { rows(pay, R.id.knockOffRecView)[0].performClick() }
            // After two taps payDtlList still holds one line.
            assertEquals(1, (pay as PaymentActivity).payDtlList.size)
        } else { // a long press takes a tapped invoice off again, or pays part of it, the amount typed in its dialog
            rows(pay, R.id.knockOffRecView)[0].performClick()
            rows(pay, R.id.knockOffRecView)[0].performLongClick()
            // Taking the invoice off puts the whole amount back as unapplied, e.g. "500.00" for
            // 500.
            latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("$amount.00", text(pay, R.id.unappAmtTxtView))
            rows(pay, R.id.knockOffRecView)[0].performLongClick()
            latestDialog().findViewById<EditText>(R.id.payAmtDialogEditTxt)!!.setText(part)
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // With part "300" the row reads "- RM 300.00".
            assertEquals("- RM $part.00", rows(pay, R.id.knockOffRecView)[0].findViewById<TextView>(R.id.transPayAmtTxtView).text.toString())
        }
        // Unapplied equals amount minus the part knocked off. With amount 500 and part 300 it
        // shows "200.00"; with no part the whole amount is knocked off and it shows "0.00".
        assertEquals(String.format("%.2f", amount.toDouble() - (part ?: amount).toDouble()), text(pay, R.id.unappAmtTxtView))
        pay.findViewById<Button>(R.id.nextBtn).performClick()
        val sum = open(next(pay))
        settle { text(sum, R.id.recordTxtView) == "1 Record(s)" }
        return sum
    }

    /**
     * Taps confirm and picks list entry which. The tests use 0 to save a draft and return to
     * MainActivity, 1 to send after one more confirm, and 2 to preview.
     */
    private fun option(sum: Activity, which: Int) {
        sum.findViewById<Button>(R.id.confirmPayBtn).performClick()
        latestDialog().listView.performItemClick(null, which, which.toLong())
        settle()
    }

    @Test
    fun aNewPaymentGoesFromTheCustomerToTheServer() {
        // 500 paid with 300 knocked off IV00001; the summary still shows the full 500.
        val sum = newPayment(paymentTab(), "500", "300")
        val before = outstanding()
        assertEquals("500.00", text(sum, R.id.payAmtTxtView))
        option(sum, 1)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        // The done screen shows the server's number once the send has finished.
        val done = open(next(sum))
        settle { text(done, R.id.payNumberTxt).isNotEmpty() }
        val no = text(done, R.id.payNumberTxt).removePrefix("Your Payment No. is ")
        assertTrue(no, Regex("OR-A\\d{5}").matches(no))
        // Once sent, the payment leaves temp_payment. It shows in payment with an id of at least
        // 5000 and status 3, with one detail line of 300.
        assertEquals("0", db.getTableCount("temp_payment", "WHERE trans_no = '$no'"))
        assertEquals("1", db.getTableCount("payment", "WHERE id >= 5000 AND trans_no = '$no' AND trans_status_id = 3"))
        assertEquals("1", db.getTableCount("payment_dtl", "WHERE trans_id = (SELECT id FROM payment WHERE trans_no = '$no') AND ko_pay_amt = 300"))
        // Outstanding drops by exactly the 300 knocked off.
        assertEquals(before - 300, outstanding(), 0.001)
    }

    @Test
    fun aPreviewedPaymentIsNumberedAndConfirmedBeforeItPrints() {
        val main = paymentTab()
        val sum = newPayment(main, "200")
        option(sum, 2)
        // The controller is kept so the test can pause, stop and destroy the preview at the end.
        val screen = Robolectric.buildActivity(PaymentPreviewActivity::class.java, next(sum)).setup()
        val prev = screen.get()
        val receipt = text(prev, R.id.previewEditTxt)
        assertTrue(receipt, receipt.contains("Official Receipt") && receipt.contains("Invoice No.      : IV00001") &&
            receipt.contains("Payment Amount   : 200.00"))
        // The receipt number already appears in the preview text, before anything is printed.
        val no = Regex("Receipt No\\.      : (OR-A\\d{5})").find(receipt)!!.groupValues[1]

        val found = ArrayList<View>()
        prev.window.decorView.findViewsWithText(found, "Print", View.FIND_VIEWS_WITH_TEXT)
        // Print is found by its visible text in the window, taking the first Button with that
        // text.
        val print = found.first { it is Button && it.text == "Print" }
        print.performClick()
        // Confirming the print dialog marks the temp payment with that number as is_confirm = 1.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("1", db.getTableCount("temp_payment", "WHERE trans_no = '$no' AND is_confirm = 1"))
        // back on the order tab, the Payment tab counts the payment waiting to be sent
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_OK, Intent()); settle()
        assertEquals("Payment (1)", main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(1)!!.text.toString())

        // the paired printer is picked, connected, and Print sends the receipt to its socket
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true); setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"))) }
        // The first Print tap, with no printer connected, started the device list for result.
        val pick = shadowOf(prev).nextStartedActivityForResult
        assertEquals(BluetoothDeviceListActivity::class.java.name, pick.intent.component!!.className)
        val list = Robolectric.buildActivity(BluetoothDeviceListActivity::class.java, pick.intent).setup().get()
        list.findViewById<ListView>(R.id.deviceListView).performItemClick(null, 0, 0)
        // The list's result goes back to the preview, which connects slot 0 of the connection
        // managers.
        shadowOf(prev).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
        settle { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]?.connState == true }
        print.performClick()
        val port = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].mPort
        // The socket is read by reflection from the port; the shadow's output sink collects every
        // byte written to it.
        val sink = shadowOf(port.javaClass.getDeclaredField("socket").apply { isAccessible = true }.get(port) as BluetoothSocket).outputStreamSink
        val bytes = StringBuilder()
        // Bytes are read one at a time as chars until "Signature" appears, which the test takes as
        // the end of the receipt.
        settle { while (sink.available() > 0) bytes.append(sink.read().toChar()); bytes.contains("Signature") }
        assertTrue(bytes.toString(), bytes.contains("Receipt No.      : $no") && bytes.contains("Invoice No.      : IV00001") &&
            bytes.contains("Payment Amount   : 200.00"))
        // Tearing the screen down must leave slot 0 empty.
        screen.pause().stop().destroy() // the screen closes its printer link
        assertEquals(null, DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0])
    }

    @Test
    fun aDraftIsListedEditedCancelledAndSentFromTheTab() {
        val main = paymentTab()
        val sum = newPayment(main, "300")
        // Option 0 saves a draft; the summary's next intent names MainActivity.
        option(sum, 0)
        assertEquals("com.galletix.rainsales.view.tab.MainActivity", next(sum).component!!.className)
        // back to MainActivity: the picker it started ends, and the tab reloads
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_CANCELED, null)
        settle()
        // The newest temp payment of 300, by id, is the draft just saved.
        val no = db.getStringFromTable("trans_no", "temp_payment", "WHERE total_amt = 300 ORDER BY id DESC")
        assertEquals("Total : 300.00", orderRow(main, no).findViewById<TextView>(R.id.totalAmtTxt).text.toString())

        // Tapping the row opens the summary again; more payment then opens the payment screen for
        // result.
        orderRow(main, no).performClick()
        val editIntent = next(main)
        val sum2 = open(editIntent)
        settle { text(sum2, R.id.recordTxtView) == "1 Record(s)" }
        shadowOf(sum2).clickMenuItem(R.id.action_more_payment)
        val more = shadowOf(sum2).nextStartedActivityForResult
        val pay2 = open(more.intent)
        settle { text(pay2, R.id.recordTxtView) == "1 Record(s)" }
        // The amount is raised to 400 while the 300 knock-off stays, so 100 is left unapplied.
        pay2.findViewById<EditText>(R.id.payAmtEditTxt).setText("400")
        pay2.findViewById<Button>(R.id.nextBtn).performClick()
        // The payment screen's result is passed by hand to the summary, as the system would on
        // return.
        shadowOf(sum2).receiveResult(more.intent, shadowOf(pay2).resultCode, shadowOf(pay2).resultIntent)
        settle { text(sum2, R.id.payAmtTxtView) == "400.00" }
        assertEquals("100.00", text(sum2, R.id.unappAmtTxtView))
        sum2.onBackPressed()
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_CANCELED, null)
        settle()

        // Entry 0 of the long-press list cancels the draft, which stays in temp_payment until it
        // is sent.
        orderRow(main, no).performLongClick()
        latestDialog().listView.performItemClick(null, 0, 0)
        settle()
        assertEquals("Payment no. $no has been cancelled", ShadowToast.getTextOfLatestToast())

        val before = outstanding()
        // Send asks in a platform AlertDialog, hence the different cast.
        shadowOf(main).clickMenuItem(R.id.action_send_order)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { db.getTableCount("temp_payment", "WHERE trans_no = '$no'") == "0" }
        // The cancelled payment still reaches payment, with total 400 and is_cancelled 1.
        assertEquals("1", db.getTableCount("payment", "WHERE trans_no = '$no' AND total_amt = 400 AND is_cancelled = 1"))
        assertEquals("0", db.getTableCount("temp_payment", "WHERE trans_no = '$no'"))
        // a cancelled payment knocks nothing off
        assertEquals(before, outstanding(), 0.001)
    }

    @Test
    fun aPaymentLeftWithoutANumberIsDeletedFromTheTab() {
        val main = paymentTab()
        // Backing out of the summary leaves a payment with no number, found by "-".
        newPayment(main, "100").onBackPressed()
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_CANCELED, null)
        settle()
        orderRow(main, "-").performLongClick()
        latestDialog().listView.performItemClick(null, 0, 0)
        settle()
        // The toast holds two spaces because the number is empty; both temp tables end with 0
        // rows.
        assertEquals("Payment no.  has been deleted from the list", ShadowToast.getTextOfLatestToast())
        assertEquals("0 0", db.getTableCount("temp_payment", "") + " " + db.getTableCount("temp_payment_dtl", ""))
    }
}

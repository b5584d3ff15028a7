/*
 * Prints orders end to end on a paired Bluetooth printer simulated by Robolectric's shadows. Each
 * test sets the printer and receipt types through the printer setting screen and signs in. It then
 * builds an order of two RICE5 items through the catalogue and opens it in the summary. The print
 * preview is opened from that summary or, after the order is sent, from the transaction history.
 * PrinterActivity (P1) connects through slot 0 of DeviceConnFactoryManager and its port's socket,
 * while PrinterTwoActivity (P2) keeps its own socket. In both cases the test reads the bytes
 * written to the socket and checks the receipt text.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.view.tab.MainActivity
import com.galletix.rainsales.view.tab.order.printer.BluetoothDeviceListActivity
import com.galletix.rainsales.view.tab.order.printer.DeviceConnFactoryManager
import com.galletix.rainsales.view.tab.order.printer.DeviceListActivity
import com.galletix.rainsales.view.tab.order.printer.PrinterActivity
import com.galletix.rainsales.view.tab.order.printer.PrinterTwoActivity
import com.galletix.rainsales.view.tab.setting.printersetting.PrinterSettingActivity
import com.galletix.rainsales.view.tab.setting.transhistory.TransSummaryActivity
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

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()

    @After
    fun closePrinters() = DeviceConnFactoryManager.closeAllPort() // a failed test leaves no printer link

    /** The bytes written to [socket] so far (Robolectric's socket keeps them in a pipe). */
    private fun written(socket: BluetoothSocket, until: (String) -> Boolean): String {
        // The shadow socket's sink holds what the screen wrote.
        val sink = shadowOf(socket).outputStreamSink
        val out = StringBuilder()
        // Polls up to 100 rounds of 20 ms, draining every available byte each round, and stops
        // once until holds. If it never holds, whatever arrived in about two seconds is returned
        // for the assertion message.
        for (i in 0 until 100) {
            while (sink.available() > 0) out.append(sink.read().toChar())
            if (until(out.toString())) break
            Thread.sleep(20)
        }
        return out.toString()
    }

    private lateinit var db: DatabaseManager

    /** An order with a line, opened in the summary, with a paired printer. */
    private fun summaryWithAnOrder(printerType: Int, receiptType: Int = 0): CartListingActivity {
        // Signing in resets the managers, so db points at a new database each time.
        db = signInAndSync(app)
        // the printer setting screen names the printer screen and the receipt layout
        val setting = Robolectric.buildActivity(PrinterSettingActivity::class.java).setup().get()
        // The spinner position is the stored type, read back below from the preferences, where -1
        // would mean nothing was saved. In these tests type 0 leads to PrinterActivity and type 1
        // to PrinterTwoActivity.
        setting.findViewById<Spinner>(R.id.printSpinner).setSelection(printerType)
        setting.findViewById<Spinner>(R.id.receiptSpinner).setSelection(receiptType)
        settle()
        val prefs = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        assertEquals(listOf(printerType, receiptType), listOf(prefs.getInt("printerType", -1), prefs.getInt("receiptType", -1)))
        // One bonded device on an enabled default adapter; both device lists must return this
        // address.
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("Receipt Printer")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_trans
        settle()
        shadowOf(main).clickMenuItem(R.id.action_new_order)
        val catalogue = shadowOf(main).nextStartedActivityForResult
        val cart = Robolectric.buildActivity(AddToCartActivity::class.java, catalogue.intent).setup().get()
        // The catalogue loads its stock asynchronously, and RICE5 is added with quantity 2 once
        // the list is filled.
        settle(100) { cart.stockList.isNotEmpty() }
        cart.addNewItem(cart.stockList.first { it.stock_code == "RICE5" }, 2.0)
        val summary = Robolectric.buildActivity(CartListingActivity::class.java,
            Intent(app, CartListingActivity::class.java).putExtra("trans", order()).putExtra("isEditMode", true)).setup().get()
        // The summary is built with the order read from the database in edit mode, then waited on
        // until its total is positive, which shows the line was loaded.
        settle(100) { summary.retrieveTrans().total_amt > 0 }
        return summary
    }

    private fun previewFromTheSummary(printerType: Int): Pair<CartListingActivity, org.robolectric.shadows.ShadowActivity.IntentForResult> {
        val summary = summaryWithAnOrder(printerType)
        shadowOf(summary).clickMenuItem(R.id.action_more); settle()
        // Item 3 of More opens the print preview for a result; which screen opens depends on the
        // printer type saved above.
        pickDialogItem(3)
        return Pair(summary, shadowOf(summary).nextStartedActivityForResult)
    }

    /** P1 asks for a printer: the paired one is picked and connected, and Print sends the receipt to it. */
    private fun printOnP1(p1: PrinterActivity): String {
        val pick = shadowOf(p1).nextStartedActivityForResult
        assertEquals(BluetoothDeviceListActivity::class.java.name, pick.intent.component!!.className)
        val list = Robolectric.buildActivity(BluetoothDeviceListActivity::class.java, pick.intent).setup().get()
        // Tapping the first row returns the paired printer's address. The screen connects to it,
        // and slot 0 of the managers reports the connection.
        list.findViewById<ListView>(R.id.deviceListView).performItemClick(null, 0, 0)
        assertEquals("00:11:22:33:44:55", shadowOf(list).resultIntent.getStringExtra("address"))
        shadowOf(p1).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
        settle(100) { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]?.connState == true }
        assertTrue(p1.findViewById<TextView>(R.id.tv_connState).text.toString().startsWith(p1.getString(R.string.str_conn_state_connected)))

        p1.btnReceiptPrint(View(p1))
        val port = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].mPort
        // The port keeps its socket in a private field named socket, which is read by reflection
        // to see what was sent.
        val socket = port.javaClass.getDeclaredField("socket").apply { isAccessible = true }.get(port) as BluetoothSocket
        return written(socket) { it.contains("Signature") }
    }

    /**
     * The order read back from the database; the helper creates only one.
     */
    private fun order() = db.getAllTrans("", "", "").first()

    @Test
    fun anOrderPrintsOnThePairedPrinterFromTheSummary_P2() {
        val (summary, preview) = previewFromTheSummary(1)
        val trans = order()
        // Print: confirm, pick the paired printer, the receipt goes out over the screen's own socket
        val p2 = Robolectric.buildActivity(PrinterTwoActivity::class.java, preview.intent).setup().get()
        // Printing from the summary asks for confirmation first, and confirming marks the order
        // confirmed before any printer is picked.
        p2.btnReceiptPrint(View(p2))
        assertTrue(dialogTexts().contains("Print Confirmation"))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, order().is_confirm)

        val pick = shadowOf(p2).nextStartedActivityForResult
        assertEquals(DeviceListActivity::class.java.name, pick.intent.component!!.className)
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, pick.intent).setup().get()
        val rows = list.findViewById<ListView>(R.id.deviceListView)
        // A device list row shows the name and the address on a second line.
        assertEquals("Receipt Printer\n00:11:22:33:44:55", rows.adapter.getItem(0))
        rows.performItemClick(null, 0, 0)
        shadowOf(p2).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)

        val field = PrinterTwoActivity::class.java.getDeclaredField("mBluetoothSocket").apply { isAccessible = true }
        // The screen's private socket is reached by reflection and polled until it connects, since
        // the connection does not finish on the click itself.
        settle(100) { (field.get(p2) as BluetoothSocket?)?.isConnected == true }
        // Reading stops once "RM" and more than 200 characters have arrived.
        val receipt = written(field.get(p2) as BluetoothSocket) { it.contains("RM") && it.length > 200 }
        assertTrue(receipt, receipt.contains("Trans No.  : " + trans.trans_no))
        assertTrue(receipt, receipt.contains("Rice 5kg"))

        // back in the summary the confirmed order can no longer take more items
        p2.onBackPressed()
        shadowOf(summary).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(p2).resultIntent)
        // Back in the summary, a confirmed order hides the add-more button.
        assertEquals(View.INVISIBLE, summary.findViewById<View>(R.id.addMoreBtn).visibility)
    }

    @Test
    fun anOrderPrintsThroughThePrinterLinkFromTheSummary_P1() {
        val (_, preview) = previewFromTheSummary(0)
        assertEquals(PrinterActivity::class.java.name, preview.intent.component!!.className)
        val screen = Robolectric.buildActivity(PrinterActivity::class.java, preview.intent).setup()
        val p1 = screen.get()
        p1.btnReceiptPrint(View(p1))
        dialogButton(DialogInterface.BUTTON_POSITIVE) // Print Confirmation
        assertEquals(1, order().is_confirm)

        val receipt = printOnP1(p1)
        // The receipt begins with the escape sequence the test expects. It then carries the item
        // and a total payable of 37.00 for the two items.
        assertTrue(receipt, receipt.startsWith("\u001b@"))
        assertTrue(receipt, receipt.contains("Rice 5kg"))
        assertTrue(receipt, receipt.contains("Total Payable : RM          37.00"))
        // Destroying the screen closes its link, so slot 0 is empty afterwards.
        screen.pause().stop().destroy() // the screen closes its printer link
        assertEquals(null, DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0])
    }

    /** An order sent, and the print preview that its summary in the transaction history opens. */
    private fun previewFromTheHistory(printerType: Int, receiptType: Int = 0): Intent {
        val summary = summaryWithAnOrder(printerType, receiptType)
        shadowOf(summary).clickMenuItem(R.id.action_more); settle()
        // Item 1 of More sends the order once the dialog is confirmed. The wait of up to 200
        // rounds ends when temp_trans is empty.
        pickDialogItem(1) // Send
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        settle(200) { db.getTableCount("temp_trans", "") == "0" }

        // the history's summary of the sent order, as its row opens it, and its Preview button
        val sent = db.getAllTrans("trans", "", "").first()
        val history = Robolectric.buildActivity(TransSummaryActivity::class.java,
            Intent(app, TransSummaryActivity::class.java).putExtra("trans", sent).putExtra("isEditMode", true)).setup().get()
        // The history screen is ready once its tabs exist.
        settle(100) { history.findViewById<TabLayout>(R.id.tabLayoutTransSummary).tabCount > 0 }
        // More > View PDF: the page it prints carries the company's address
        shadowOf(history).clickMenuItem(R.id.action_more); settle()
        pickDialogItem(0)
        // The web view is private and reached by reflection; its shadow records the last HTML
        // loaded.
        val web = shadowOf(TransSummaryActivity::class.java.getDeclaredField("myWebView").apply { isAccessible = true }.get(history) as WebView)
        settle(100) { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("12 Jalan Hujan"))
        history.findViewById<View>(R.id.previewBtn).performClick()
        val preview = shadowOf(history).nextStartedActivityForResult.intent
        // The preview opened from the history carries the history flag in its intent.
        assertTrue(preview.getBooleanExtra("isHistoryMode", false))
        return preview
    }

    @Test
    fun aSentOrderPrintsFromTheTransactionHistory_P1() {
        val preview = previewFromTheHistory(0)
        val screen = Robolectric.buildActivity(PrinterActivity::class.java, preview).setup()
        val p1 = screen.get()
        // In history mode P1 goes straight to the printer pick with no confirmation dialog, unlike
        // P2 below.
        p1.btnReceiptPrint(View(p1))
        val receipt = printOnP1(p1)
        assertTrue(receipt, receipt.contains("Trans No.  : " + (preview.extras!!.get("trans") as Trans).trans_no))
        assertTrue(receipt, receipt.contains("Rice 5kg"))
        screen.pause().stop().destroy()
    }

    @Test
    fun aSentOrderPrintsOnP2FromTheTransactionHistoryInReceipt2() {
        // Printer type 1 with receipt layout 1.
        val preview = previewFromTheHistory(1, 1)
        assertEquals(PrinterTwoActivity::class.java.name, preview.component!!.className)
        val screen = Robolectric.buildActivity(PrinterTwoActivity::class.java, preview).setup()
        val p2 = screen.get()
        p2.btnReceiptPrint(View(p2))
        dialogButton(DialogInterface.BUTTON_POSITIVE) // P2 asks even in the history
        val pick = shadowOf(p2).nextStartedActivityForResult
        assertEquals(DeviceListActivity::class.java.name, pick.intent.component!!.className)
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, pick.intent).setup().get()
        list.findViewById<ListView>(R.id.deviceListView).performItemClick(null, 0, 0)
        shadowOf(p2).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)

        val field = PrinterTwoActivity::class.java.getDeclaredField("mBluetoothSocket").apply { isAccessible = true }
        settle(100) { (field.get(p2) as BluetoothSocket?)?.isConnected == true }
        // This receipt layout is read until the item name and more than 400 characters have
        // arrived.
        val receipt = written(field.get(p2) as BluetoothSocket) { it.contains("Rice 5kg") && it.length > 400 }
        assertTrue(receipt, receipt.startsWith("\u001b@"))
        assertTrue(receipt, receipt.contains("Trans No.  : " + (preview.extras!!.get("trans") as Trans).trans_no))
        screen.pause().stop().destroy()
    }
}

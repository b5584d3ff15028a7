package com.galletix.rainsales.view.module.payment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.SalesBackend
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Paths

// Screens are opened from the intents the app starts (by class name: they join the build with MainActivity).
@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {
    companion object {
        private lateinit var backend: SalesBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = SalesBackend.start(0, Paths.get("stubs/backend"))
            System.setProperty("rainsales.api", backend.apiUrl())
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseManager.getInstance(app)

    private fun settle(until: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivityForResult.intent

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun row(a: Activity, rvId: Int, pos: Int): View {
        val rv = a.findViewById<RecyclerView>(rvId)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 2000)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun summaryOf(amount: String): Activity {
        val api = APIManager(app)
        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        db.createDatabase()
        api.getCompanyInfoFromAPI(); api.getCustFromAPI(); api.getSettingFromAPI()
        db.compID = 1

        val cust = open(Intent().setClassName(app, "com.galletix.rainsales.view.module.payment.PaymentCustActivity"))
        settle { cust.title.toString() == "Payment Customer (1)" }
        row(cust, R.id.paymentCustRecView, 0).performClick()
        val pay = open(next(cust))
        settle { text(pay, R.id.recordTxtView) == "1 Record(s)" }
        // a mistake the code checks: no amount and nothing knocked off
        pay.findViewById<Button>(R.id.nextBtn).performClick()
        assertEquals("Payment amount cannot be empty", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestDialog().dismiss()
        pay.findViewById<EditText>(R.id.payAmtEditTxt).setText(amount)
        row(pay, R.id.knockOffRecView, 0).performClick()
        assertEquals("0.00", text(pay, R.id.unappAmtTxtView))
        pay.findViewById<Button>(R.id.nextBtn).performClick()
        val sum = open(next(pay))
        settle { text(sum, R.id.recordTxtView) == "1 Record(s)" }
        return sum
    }

    private fun option(sum: Activity, which: Int) {
        sum.findViewById<Button>(R.id.confirmPayBtn).performClick()
        latestDialog().listView.performItemClick(null, which, which.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aNewPaymentGoesFromTheCustomerToTheServer() {
        val sum = summaryOf("500")
        assertEquals("500.00", text(sum, R.id.payAmtTxtView))
        option(sum, 1)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val done = open(next(sum))
        settle { text(done, R.id.payNumberTxt).isNotEmpty() }
        val no = text(done, R.id.payNumberTxt).removePrefix("Your Payment No. is ")
        assertTrue(no, Regex("OR-A\\d{5}").matches(no))
        assertEquals("0", db.getTableCount("temp_payment", "WHERE trans_no = '$no'"))
        assertEquals("1", db.getTableCount("payment", "WHERE id >= 5000 AND trans_no = '$no' AND trans_status_id = 3"))
        assertEquals("1", db.getTableCount("payment_dtl", "WHERE trans_id = (SELECT id FROM payment WHERE trans_no = '$no') AND ko_pay_amt = 500"))
        assertEquals("1", db.getTableCount("customer_payment_knockoff", "WHERE trans_no = 'IV00001' AND outstanding_amt = 700"))
    }

    @Test
    fun aPreviewedPaymentIsNumberedAndConfirmedBeforeItPrints() {
        val sum = summaryOf("200")
        option(sum, 2)
        val prev = open(next(sum))
        val receipt = text(prev, R.id.previewEditTxt)
        assertTrue(receipt, receipt.contains("Official Receipt") && receipt.contains("Receipt No.      : OR-A0000") &&
            receipt.contains("Invoice No.      : IV00001") && receipt.contains("Payment Amount   : 200.00"))

        val found = ArrayList<View>()
        prev.window.decorView.findViewsWithText(found, "Print", View.FIND_VIEWS_WITH_TEXT)
        found.first { it is Button && it.text == "Print" }.performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", db.getTableCount("temp_payment", "WHERE trans_no LIKE 'OR-A%' AND is_confirm = 1"))
        assertEquals("com.galletix.rainsales.view.tab.order.printer.BluetoothDeviceListActivity", next(prev).component!!.className)
    }
}

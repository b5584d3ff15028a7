/*
 * Drives the catalogue's order screens in Robolectric against a fresh local database: the
 * line-editing screen (CartDetailActivity), the price information screen it opens for a result,
 * and the brand picker. Each test first resets the three manager singletons. It then seeds stock,
 * price tags, sales history or per-user settings straight into the database, builds a screen from
 * an intent, and reads back views, dialogs and the result intent. A child screen's result reaches
 * the line screen only when the test hands it over with receiveResult. So every flow through
 * PriceInfoActivity builds that screen from the recorded intent and passes its result back by
 * hand.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.CompanyInfo
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.StockBrand
import com.galletix.rainsales.model.StockPriceTag
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.model.UserHasSetting
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.TransManager
import com.galletix.rainsales.view.tab.order.brand.BrandActivity
import com.galletix.rainsales.view.tab.order.priceinfo.PriceInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CatalogueScreensTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager
    /**
     * The stock every line screen opens with has a reference price of 10.0 and a minimum sales
     * price of 8.0. A one-piece line therefore subtotals 10.00, and a unit price of 7 or a 30%
     * discount falls under the minimum.
     */
    private val stk = Stock().apply { company_id = 1; stock_code = "S1"; description = "Soap"; uom = "PCS"; rate = 1.0; ref_price = 10.0; min_sales_price = 8.0 }
    /**
     * The order header given to the line screen; its company and customer C001 match the price tag
     * and sales history rows that the tests seed.
     */
    private val trans = Trans().apply { id = 1; company_id = 1; cust_code = "C001"; trans_type = 2 }

    @Before
    fun openDb() {
        // Clears each manager's static instance by reflection, so getInstance below builds a new
        // one for this test instead of reusing one left by an earlier test.
        for (c in listOf(DatabaseManager::class.java, SettingManager::class.java, TransManager::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("username", "john").commit()
        db = DatabaseManager.getInstance(app)
        db.createDatabase()
        // Company 1 matches the company_id of trans, stk and every row the tests insert.
        db.compID = 1
    }

    private fun cartDetail(): CartDetailActivity {
        // Company info with price_decimal 2 goes along with the order and stock; every amount the
        // tests read is compared with two decimals.
        val i = Intent(app, CartDetailActivity::class.java).putExtra("trans", trans).putExtra("stock", stk).putExtra("imgPathURL", "")
            .putExtra("compInfo", CompanyInfo().apply { price_decimal = 2 })
        return Robolectric.buildActivity(CartDetailActivity::class.java, i).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun clickRow(rv: RecyclerView) {
        // Robolectric does not lay views out on its own, so the list is measured and laid out
        // before its first row exists as a child that can be clicked.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        rv.getChildAt(0).performClick()
    }

    @Test
    fun typedDiscountReachesTheLineAndItsTotals() {
        val a = cartDetail()
        a.findViewById<EditText>(R.id.qtyEditTxt).setText("3")
        // Three pieces at 10.00 are 30.00; 10% off leaves 27.00 and the flat 2 brings it to 25.00,
        // while the "x" and "0" terms change nothing.
        a.findViewById<EditText>(R.id.discountEditTxt).setText("10%+x+0+2")
        assertEquals("25.00", text(a, R.id.subtotalTxtView))

        a.findViewById<TextView>(R.id.saveOrUpdateBtn).performClick()
        // The saved line keeps only the terms that changed the amount, so its pattern drops "x"
        // and "0".
        assertEquals("10%+2", (shadowOf(a).resultIntent.getSerializableExtra("transDtl") as TransDtl).disc_pattern)
    }

    @Test
    fun discountBelowTheMinimumPriceIsRefusedWhenTheUserSettingSaysSo() {
        // Setting 16 for user 7 decides what happens to a price under the minimum: in these tests
        // value 1 saves it, 2 asks with a reminder first and 3 refuses it.
        db.insertIntoUserHasSetting(arrayListOf(UserHasSetting().apply { company_id = 1; user_id = 7; setting_id = 16; value = "3" }))
        val a = cartDetail()
        val disc = a.findViewById<EditText>(R.id.discountEditTxt)
        disc.setText("30%")
        // 30% off 10.00 gives 7.00, under the 8.00 minimum; the subtotal already shows it before
        // Enter is pressed.
        assertEquals("7.00", text(a, R.id.subtotalTxtView))

        disc.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The looper is run after the dialog's positive button so the cleared discount and the
        // restored 10.00 subtotal are posted before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", disc.text.toString())
        assertEquals("10.00", text(a, R.id.subtotalTxtView))
    }

    @Test
    fun aPriceBelowTheMinimumIsSavedOrConfirmedAsTheUserSettingSays_lockedFieldsAreOff() {
        db.insertIntoUserHasSetting(arrayListOf(UserHasSetting().apply { company_id = 1; user_id = 7; setting_id = 16; value = "1" }))
        // Stays null until the screen finishes with a result, so it shows whether the line was
        // saved at all.
        fun savedPrice(a: CartDetailActivity) = (shadowOf(a).resultIntent?.getSerializableExtra("transDtl") as TransDtl?)?.unit_price
        var a = cartDetail()
        a.findViewById<EditText>(R.id.unitPriceEditTxt).setText("7")
        a.findViewById<TextView>(R.id.saveOrUpdateBtn).performClick()
        assertEquals(7.0, savedPrice(a))

        // The same setting row is switched to 2. Save now shows a Reminder dialog and returns
        // nothing, and only its positive button saves the price of 7.
        db.runAnySQLQuery("UPDATE user_has_setting SET value = '2'")
        a = cartDetail()
        a.findViewById<EditText>(R.id.unitPriceEditTxt).setText("7")
        a.findViewById<TextView>(R.id.saveOrUpdateBtn).performClick()
        assertEquals(null, savedPrice(a))
        assertEquals("Reminder", dialogTexts()[0])
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        assertEquals(7.0, savedPrice(a))

        // Settings 4 and 6 set to "F" turn the unit price and discount fields off on the next
        // screen built.
        db.insertIntoUserHasSetting(arrayListOf(UserHasSetting().apply { company_id = 1; user_id = 7; setting_id = 4; value = "F" },
            UserHasSetting().apply { company_id = 1; user_id = 7; setting_id = 6; value = "F" }))
        a = cartDetail()
        assertEquals(listOf(false, false), listOf(R.id.unitPriceEditTxt, R.id.discountEditTxt).map { a.findViewById<EditText>(it).isEnabled })
    }

    @Test
    fun pickingAPriceTagSetsTheLinePriceQuantityAndDiscount() {
        db.insertIntoStock(arrayListOf(stk))
        // A tag for customer C001 of 12 pieces at 9.00 with 5% off.
        db.insertIntoStockPriceTag(arrayListOf(StockPriceTag().apply { company_id = 1; cust_code = "C001"; stock_code = "S1"; uom = "PCS"; quantity = 12.0; ref_price = 9.0; discount = "5%" }))
        val a = cartDetail()
        a.findViewById<android.view.View>(R.id.stkPriceInfoImgView).performClick()
        val asked = shadowOf(a).nextStartedActivityForResult

        val info = Robolectric.buildActivity(PriceInfoActivity::class.java, asked.intent).setup().get()
        val pager = info.findViewById<android.support.v4.view.ViewPager>(R.id.viewPagerPriceInfo)
        // Page 1 of the pager holds the price tags; the looper is run so that page's list is
        // filled before its first row is clicked.
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        clickRow(info.findViewById(R.id.priceTagRecView))
        shadowOf(a).receiveResult(asked.intent, shadowOf(info).resultCode, shadowOf(info).resultIntent)

        assertEquals("9.00", a.findViewById<EditText>(R.id.unitPriceEditTxt).text.toString())
        // 12 × 9.00 = 108.00, and 5% off leaves 102.60, so the tag sets quantity and discount as
        // well as the price.
        assertEquals("102.60", text(a, R.id.subtotalTxtView))
    }

    @Test
    fun thePriceInfoPageKeepsItsRowsAfterTheScreenTurns() {
        val a = cartDetail()
        a.findViewById<android.view.View>(R.id.stkPriceInfoImgView).performClick()
        val screen = Robolectric.buildActivity(PriceInfoActivity::class.java, shadowOf(a).nextStartedActivityForResult.intent).setup()
        // recreate runs the destroy-and-create cycle of a configuration change; the rows are then
        // read from the new instance.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val rv = screen.get().findViewById<RecyclerView>(R.id.priceInfoRecView)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        // The fourth row of the rebuilt list still carries its last purchase price. It shows 0.00
        // because no sales history is seeded here.
        assertEquals("Last Purchase Price 0.00", listOf(R.id.priceTitleTxtView, R.id.priceDtlTxtView).joinToString(" ") { rv.getChildAt(3).findViewById<TextView>(it).text })
    }

    /** The seed's settings and price captions for [user] (alice may change prices, bob may not). */
    private fun signIn(user: String) = APIManager(app).run {
        // The login must answer 200; the settings are then pulled so the screens read that
        // account's permissions and price captions.
        assertEquals(200, postLoginAPI(user, user + "123").response)
        getSettingFromAPI()
    }

    @Test
    fun pickingTheLastPurchasePriceSetsTheLinePrice_whenTheUserMayEditPrices() {
        // One past invoice line for C001 and S1 at 9.50 for 2 pieces is the last price that the
        // fourth row of the price list offers.
        db.runAnySQLQuery("INSERT INTO sales_inv_history (company_id, cust_code, trans_no) VALUES (1, 'C001', 'IV-1')")
        db.runAnySQLQuery("INSERT INTO sales_inv_history_dtl (company_id, trans_no, stock_code, uom, unit_price, quantity) VALUES (1, 'IV-1', 'S1', 'PCS', 9.5, 2)")
        fun pickLastPurchasePrice(): CartDetailActivity {
            val a = cartDetail()
            a.findViewById<android.view.View>(R.id.stkPriceInfoImgView).performClick()
            val asked = shadowOf(a).nextStartedActivityForResult
            val info = Robolectric.buildActivity(PriceInfoActivity::class.java, asked.intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val rv = info.findViewById<RecyclerView>(R.id.priceInfoRecView)
            rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
            assertEquals("Last Price 9.50", listOf(R.id.priceTitleTxtView, R.id.priceDtlTxtView).joinToString(" ") { rv.getChildAt(3).findViewById<TextView>(it).text })
            rv.getChildAt(3).performClick()
            shadowOf(a).receiveResult(asked.intent, shadowOf(info).resultCode, shadowOf(info).resultIntent)
            return a
        }
        signIn("bob")
        var a = pickLastPurchasePrice()
        // The account without edit rights gets a toast, and the line keeps its 10.00.
        assertEquals("You're not allow to edit price !", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals("10.00", text(a, R.id.subtotalTxtView))

        signIn("alice")
        a = pickLastPurchasePrice()
        assertEquals("9.50", a.findViewById<EditText>(R.id.unitPriceEditTxt).text.toString())
        // With edit rights the price becomes 9.50, and the one-piece subtotal is 9.50, so the past
        // quantity of 2 is not taken over.
        assertEquals("9.50", text(a, R.id.subtotalTxtView))
    }

    @Test
    fun brandPickerReturnsTheTappedBrand() {
        db.insertIntoStockBrand(arrayListOf(StockBrand().apply { company_id = 1; stock_brand = "ACME"; description = "Acme Co" }))
        val a = Robolectric.buildActivity(BrandActivity::class.java).setup().get()
        // The brand list loads off the main thread. Up to 50 rounds of a 20 ms real wait and 100
        // ms of looper time let it arrive before the title is read.
        repeat(50) { if (a.stkBrandList.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Brand (1)", a.title.toString())

        clickRow(a.findViewById(R.id.groupRecView))
        // Tapping the row ends the screen with the brand code, not its description.
        assertEquals("ACME", shadowOf(a).resultIntent.getStringExtra("brand"))
    }
}

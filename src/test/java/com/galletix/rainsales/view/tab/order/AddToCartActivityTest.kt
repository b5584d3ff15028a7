/*
 * Tests the add-to-cart catalogue with local data only, with no backend involved. Setup resets
 * three singletons, registers Picasso's provider and stores a username. It then seeds two stocks
 * for company 1, each with a PCS unit: A1 "Apple" (brand FRUIT, group G1, price 2.0) and B1 "Bolt"
 * (brand HW, category K1, price 5.0). catalogue() saves order 99 and opens the activity with it,
 * waiting until both stocks are listed. Each tab starts a picker activity for a result. pick()
 * answers with hand-made extras, while viaPicker() runs the real picker and returns its answer.
 * Both then wait until the list reaches the expected row count.
 */
package com.galletix.rainsales.view.tab.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Stock
import com.galletix.rainsales.model.StockCategory
import com.galletix.rainsales.model.StockGroup
import com.galletix.rainsales.model.StockUOM
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.utils.SettingManager
import com.galletix.rainsales.utils.TransManager
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AddToCartActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager
    /**
     * The same order object is saved, passed to the activity and used to query its lines; its
     * company 1 matches the seeded stock.
     */
    private val trans = Trans().apply { id = 99; company_id = 1; cust_code = "C001"; trans_type = 2 }

    @Before
    fun seed() {
        for (c in listOf(DatabaseManager::class.java, SettingManager::class.java, TransManager::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Robolectric creates manifest providers lazily; Picasso.get() needs its provider's context
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.galletix.rainsales.com.squareup.picasso")
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("username", "john").commit()
        db = DatabaseManager.getInstance(app)
        db.createDatabase()
        db.compID = 1
        db.insertIntoStock(arrayListOf(
            Stock().apply { id = 1; company_id = 1; stock_code = "A1"; description = "Apple"; stock_brand = "FRUIT"; stock_group = "G1" },
            Stock().apply { id = 2; company_id = 1; stock_code = "B1"; description = "Bolt"; stock_brand = "HW"; stock_category = "K1" }))
        db.insertIntoStockUOM(arrayListOf(
            StockUOM().apply { company_id = 1; stock_code = "A1"; uom = "PCS"; rate = 1.0; ref_price = 2.0 },
            StockUOM().apply { company_id = 1; stock_code = "B1"; uom = "PCS"; rate = 1.0; ref_price = 5.0 }))
    }

    private fun settle(until: () -> Boolean) {
        // Up to 60 rounds. While the condition is false, each round sleeps 20 ms for worker
        // threads and then advances the main looper by 100 ms to run delayed posts. The helper
        // never fails by itself; if the condition is never met, the caller's assertions do.
        repeat(60) { if (!until()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun catalogue(): AddToCartActivity {
        db.insertIntoTrans(trans)
        val a = Robolectric.buildActivity(AddToCartActivity::class.java, Intent(app, AddToCartActivity::class.java).putExtra("trans", trans)).setup().get()
        // The adapter must exist once setup returns, hence the !!; waiting for 2 items means both
        // seeded stocks were loaded.
        settle { a.addCartAdapter!!.itemCount == 2 }
        return a
    }

    /**
     * Codes are read from stockList up to the adapter's count, so this relies on stockList being
     * in display order.
     */
    private fun codes(a: AddToCartActivity) = (0 until a.addCartAdapter!!.itemCount).map { a.stockList[it].stock_code }

    private fun pick(a: AddToCartActivity, tab: Int, result: Intent, rows: Int) {
        // Selecting the tab starts a picker for a result, and the test answers it directly with
        // RESULT_OK. The wait requires both the adapter and stockList to reach the row count,
        // since codes() reads both.
        a.findViewById<TabLayout>(R.id.addToCartTabLayout).getTabAt(tab)!!.select()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        settle { a.addCartAdapter!!.itemCount == rows && a.stockList.size == rows }
    }

    /** Opens the picker [tab] starts, taps its row [row] and hands the answer back to the catalogue. */
    private fun viaPicker(a: AddToCartActivity, tab: Int, list: Int, row: Int, rows: Int) {
        // The picker class is taken from the started intent, so the test does not hard-code which
        // activity each tab opens.
        a.findViewById<TabLayout>(R.id.addToCartTabLayout).getTabAt(tab)!!.select()
        val asked = shadowOf(a).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val picker = Robolectric.buildActivity(Class.forName(asked.intent.component!!.className) as Class<Activity>, asked.intent).setup().get()
        val rv = picker.findViewById<RecyclerView>(list)
        // The picker fills its list asynchronously; the row must exist before layout can produce a
        // child view to tap.
        settle { rv.adapter!!.itemCount > row }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        rv.getChildAt(row).performClick()
        shadowOf(a).receiveResult(asked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Also waits until the newest dialog is no longer showing, so the reload the answer
        // triggers has finished.
        settle { !ShadowDialog.getLatestDialog().isShowing && a.addCartAdapter!!.itemCount == rows }
    }

    @Test
    fun theFilterSortingGroupAndCategoryScreensShapeTheCatalogue_aMenuSwitchesToAGrid() {
        db.insertIntoStockGroup(arrayListOf(StockGroup().apply { company_id = 1; stock_group = "G1" }))
        db.insertIntoStockCategory(arrayListOf(StockCategory().apply { company_id = 1; stock_category = "K1" }))
        // The customer C001 bought only B1 on invoice IV-1, so the History filter narrows the list
        // to B1.
        db.runAnySQLQuery("INSERT INTO sales_inv_history (company_id, cust_code, trans_no) VALUES (1, 'C001', 'IV-1')")
        db.runAnySQLQuery("INSERT INTO sales_inv_history_dtl (company_id, trans_no, stock_code, uom) VALUES (1, 'IV-1', 'B1', 'PCS')")
        val a = catalogue()
        viaPicker(a, 1, R.id.filteringRecView, 1, 1) // History: what the customer bought before
        assertEquals(listOf("B1"), codes(a))
        viaPicker(a, 1, R.id.filteringRecView, 0, 2) // All
        viaPicker(a, 2, R.id.sortingRecView, 3, 2) // Description 1 Z-A
        assertEquals(listOf("B1", "A1"), codes(a))
        // Group G1 leaves A1; the category K1 pick that follows leaves B1, so it replaces the
        // group filter rather than adding to it. Both together would match nothing.
        viaPicker(a, 3, R.id.groupRecView, 0, 1)
        assertEquals(listOf("A1"), codes(a))
        viaPicker(a, 4, R.id.categoryRecView, 0, 1)
        assertEquals(listOf("B1"), codes(a))
        // The label keeps the sort and shows only the last filter chosen.
        assertEquals("Sort By Desc 1 Z-A, Filter Category > K1", a.findViewById<TextView>(R.id.filterTxtView).text.toString())

        shadowOf(a).clickMenuItem(R.id.action_change_layout)
        // The layout menu switches the catalogue to a grid of two columns.
        assertEquals(2, (a.findViewById<RecyclerView>(R.id.addToCartRecView).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun quantityButtonsAddChangeAndRemoveALineWithTheOrderTotal() {
        val a = catalogue()
        val rv = a.findViewById<RecyclerView>(R.id.addToCartRecView)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        // Row 0 is A1 at 2.0, so two taps on plus give a quantity of 2 and a total of 2 x 2.0 =
        // 4.0.
        val row = rv.getChildAt(0)
        row.findViewById<TextView>(R.id.plusBtn).performClick()
        row.findViewById<TextView>(R.id.plusBtn).performClick()
        assertEquals(2.0, db.getAllTransDtl("", trans).single().quantity, 0.0)
        assertEquals(4.0, db.getAllTrans().single().total_amt, 0.0)

        // Two taps on minus take the quantity from 2 to 0, which deletes the line and returns the
        // total to 0.0 instead of keeping a zero-quantity line.
        row.findViewById<TextView>(R.id.minusBtn).performClick()
        row.findViewById<TextView>(R.id.minusBtn).performClick()
        assertEquals(0, db.getAllTransDtl("", trans).size)
        assertEquals(0.0, db.getAllTrans().single().total_amt, 0.0)

        // plus straight after the removal puts the item back as a new line
        row.findViewById<TextView>(R.id.plusBtn).performClick()
        assertEquals(1.0, db.getAllTransDtl("", trans).single().quantity, 0.0)
    }

    @Test
    fun aDeviceThatWritesDecimalCommasStillTotalsTheOrder() {
        val locale = Locale.getDefault()
        // Under a German locale numbers print with a decimal comma, and one tap on plus must still
        // store 2.0; the finally block restores the default so other tests keep their locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            val a = catalogue()
            val rv = a.findViewById<RecyclerView>(R.id.addToCartRecView)
            rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
            rv.getChildAt(0).findViewById<TextView>(R.id.plusBtn).performClick()
            assertEquals(2.0, db.getAllTrans().single().total_amt, 0.0)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun brandFilterSurvivesASortAndSearchNarrowsTheList() {
        val a = catalogue()
        // "bol" matches "Bolt" despite the different case, leaving one row; an empty query brings
        // back both.
        a.addCartAdapter!!.getFilter().filter("bol")
        settle { a.addCartAdapter!!.itemCount == 1 }
        assertEquals(1, a.addCartAdapter!!.itemCount)
        a.addCartAdapter!!.getFilter().filter("")
        settle { a.addCartAdapter!!.itemCount == 2 }

        // Brand HW leaves only B1, and a later sort keeps that filter. The label shows sort ID 2
        // as "Code Z-A".
        pick(a, 5, Intent().putExtra("brand", "HW"), 1)
        pick(a, 2, Intent().putExtra("sortByID", 2), 1)
        assertEquals(listOf("B1"), codes(a))
        assertEquals("Sort By Code Z-A, Filter Brand > HW", a.findViewById<TextView>(R.id.filterTxtView).text.toString())

        // An empty brand clears the filter, and both rows come back in Code Z-A order: B1 before
        // A1.
        pick(a, 5, Intent().putExtra("brand", ""), 2)
        assertEquals(listOf("B1", "A1"), codes(a))
    }
}

/*
 * Fills the database from the backend, then drives the stock list. It waits for the title to count
 * three stocks, filters by brand through the picker's result, and opens the first filtered stock.
 * Activities are built from the class named in each intent. settle here allows up to 200 rounds of
 * 50 ms looper time, each followed by a 20 ms real sleep, and stops early once its condition
 * holds.
 */
package com.galletix.rainsales.view.module.stock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Screens are opened by class name: they join the build with GridItemDecoration and BrandActivity.
@RunWith(RobolectricTestRunner::class)
class StockCatalogueTest {
    companion object {
        @JvmField @ClassRule val backend = BackendRule()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseManager.getInstance(app)

    private fun settle(until: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(20)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun theCatalogueListsFiltersByBrandAndOpensAStock() {
        val api = APIManager(app)
        assertEquals(200, api.postLoginAPI("alice", "alice123").response)
        db.createDatabase()
        // Only company, setting and the three stock calls run; the list needs no customer or sales
        // data.
        api.getCompanyInfoFromAPI(); api.getSettingFromAPI(); api.getStkOnlyFromAPI(); api.getStkUOMOnlyFromAPI(); api.getStkMISCOnlyFromAPI()
        db.compID = 1
        // the host's part: a device creates the providers the AARs declare (Picasso.get() needs its own)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.galletix.rainsales.com.squareup.picasso")

        val list = open(Intent().setClassName(app, "com.galletix.rainsales.view.module.stock.StockListActivity"))
        settle { list.title.toString() == "Stock List (3)" }
        // Asserted again because settle returns quietly when its rounds run out.
        assertEquals("Stock List (3)", list.title.toString())
        assertEquals("Sort By Code A-Z, No Filter", text(list, R.id.filterTxtView))

        // Tab index 3 starts BrandActivity for result rather than changing the list at once.
        list.findViewById<TabLayout>(R.id.stkListTabLayout).getTabAt(3)!!.select()
        val brandPick = shadowOf(list).nextStartedActivityForResult
        assertEquals("com.galletix.rainsales.view.tab.order.brand.BrandActivity", brandPick.intent.component!!.className)
        // The test answers with brand "JATI" itself, without running BrandActivity; 2 of the 3
        // stocks remain and the filter text names the brand.
        shadowOf(list).receiveResult(brandPick.intent, Activity.RESULT_OK, Intent().putExtra("brand", "JATI"))
        val rv = list.findViewById<RecyclerView>(R.id.stkListRecView)
        settle { rv.adapter!!.itemCount == 2 }
        assertEquals("Sort By Code A-Z, Filter Brand > JATI", text(list, R.id.filterTxtView))
        // The layout gives row 0 a view holder, so it can be found and clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 2000)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // The first JATI row is RICE5, and its detail screen shows its description and group.
        val detail = open(shadowOf(list).nextStartedActivity)
        assertEquals("RICE5", detail.title.toString())
        assertEquals("Rice 5kg", text(detail, R.id.stkDesc1TxtView))
        assertEquals("GROC", text(detail, R.id.groupTxtView))
    }
}

package com.galletix.rainsales.database

import android.content.Context
import com.galletix.rainsales.model.Trans
import com.galletix.rainsales.model.TransDtl
import com.galletix.rainsales.utils.TransManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun login() {
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("username", "john").commit()
    }

    @Test
    fun firstStartCopiesTheAssetAndTheNextStartFindsIt() {
        DatabaseManager(app).createDatabase()
        assertTrue(app.getDatabasePath("john-master.sqlite").exists())
        assertFalse(app.getDatabasePath("master.sqlite").exists())

        val next = DatabaseManager(app)
        next.createDatabase()
        assertEquals(1, next.getIntFromTable("version", "version", ""))
    }

    @Test
    fun orderAndLinesRoundTripWithTotals() {
        val db = DatabaseManager.getInstance(app)
        db.createDatabase()
        db.compID = 1
        val tm = TransManager(app)

        val trans = Trans()
        trans.id = 1700000000000
        trans.company_id = 1
        trans.cust_code = "C001"
        trans.is_five_cent = 1
        assertEquals(trans.id, db.insertIntoTrans(trans))

        for ((price, disc) in listOf(10.0 to "10%", 7.5 to "")) {
            var dtl = TransDtl()
            dtl.trans_id = trans.id
            dtl.stock_code = "S$price"
            dtl.quantity = 3.0
            dtl.unit_price = price
            dtl.disc_pattern = disc
            dtl.tax_rate = "6"
            dtl = tm.calculateSubTotalWithDisc(dtl)
            dtl.tax_amt = tm.calculateTaxAmt(dtl.sub_total, dtl.tax_rate)
            dtl.tax_inc_amt = dtl.sub_total + dtl.tax_amt
            assertTrue(db.insertIntoTransDtl(dtl) > 0)
        }

        val lines = db.getAllTransDtl(trans = trans)
        assertEquals(listOf(27.0, 22.5), lines.map { it.sub_total })
        assertEquals(3.0, lines[0].disc_total_amt, 0.0)
        db.updateTransAmount(tm.calculateTransTotal(trans, lines))

        val saved = db.getAllTrans().single()
        assertEquals("C001", saved.cust_code)
        assertEquals(49.5, saved.bef_tax_amt, 0.001)
        assertEquals(2.97, saved.tax_amt, 0.001)
        assertEquals(52.45, saved.total_amt, 0.001)
        assertEquals(-0.02, saved.five_cent_adj, 0.001)
    }
}

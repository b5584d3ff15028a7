/*
 * One Robolectric test of the account settings list. After a login through APIManager, it writes
 * orders and payments straight into the user's SQLite file and attaches SettingFragment to a bare
 * AppCompatActivity. It then checks the text of every list row in order, that Printer Setting
 * starts PrinterSettingActivity, and that Download Catalog is refused offline.
 */
package com.galletix.rainsales.view.tab.setting

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.galletix.rainsales.BackendRule
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.setting.printersetting.PrinterSettingActivity
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    companion object {
        /**
         * A class rule, so one BackendRule wraps the whole class rather than each test.
         */
        @JvmField @ClassRule val backend = BackendRule()
    }

    @Test
    fun theListShowsTheUserHistoryCountAndTheRows() {
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertEquals(200, APIManager(activity).postLoginAPI("alice", "alice123").response)
        val db = DatabaseManager.getInstance(activity)
        db.createDatabase()
        val compID = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("companyID", 0)
        db.compID = compID // as MainActivity does
        // A second connection writes straight into the user's database file, bypassing
        // DatabaseManager, and sets only id, company and type. The Transaction History count of 3
        // expected below is what the fragment derives from these four rows.
        SQLiteDatabase.openDatabase(activity.getDatabasePath("alice-master.sqlite").path, null, SQLiteDatabase.OPEN_READWRITE).apply {
            execSQL("INSERT INTO trans (id, company_id, trans_type) VALUES (1, ?, 2), (2, ?, 2)", arrayOf(compID, compID))
            execSQL("INSERT INTO payment (id, company_id, trans_type) VALUES (1, ?, 6), (2, ?, 4)", arrayOf(compID, compID))
            close()
        }

        val fragment = SettingFragment()
        // commitNow attaches the fragment at once, and idling the main looper runs the work it
        // posts, so the list is filled before it is read.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        ShadowLooper.idleMainLooper()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.settingRecView)
        // The list is laid out 4000 px tall so every row becomes a child; childCount counts only
        // laid-out rows.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)

        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Each row keeps the non-empty texts of whichever of these views its layout has;
        // mapNotNull drops the ids the row lacks.
        val texts = rows.map { row ->
            listOf(R.id.usernameTxtView, R.id.versionTxtView, R.id.tvHeader, R.id.settingTitleTxtView, R.id.settingDtlTxtView)
                .mapNotNull { row.findViewById<TextView>(it)?.text?.toString() }.filter { it.isNotEmpty() }.joinToString(" | ")
        }
        assertEquals(listOf("alice | Reward Point : 0", "Transaction", "Transaction History | 3", "General",
            "Version | 1.0.5", "Configuration", "Transaction Number", "Printer Setting", "About Us", "Contact Us",
            "Help Center", "Reset Data", "Catalog", "Download Catalog"), texts.filter { it.isNotEmpty() })

        // texts still has one entry per row, because empty entries are filtered only inside the
        // assertion. Its index therefore picks the matching view in rows.
        rows[texts.indexOf("Printer Setting")].performClick()
        assertEquals(PrinterSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Offline, Download Catalog is refused with a message
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        rows[texts.indexOf("Download Catalog")].performClick()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }
}

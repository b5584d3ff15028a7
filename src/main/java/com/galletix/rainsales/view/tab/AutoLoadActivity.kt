/*
 * Startup screen that refreshes server data before the main screen opens. onCreate prepares the
 * local database and an API client carrying the stored access token. It then launches a coroutine
 * that waits briefly and checks connectivity. When online, it asks the server whether the user is
 * active, and fetches company, customer and setting data only if so. Whatever isUserActive then
 * reports decides whether MainActivity opens or the local data is wiped and the login prompt
 * shown. The job is cancelled in onDestroy so it cannot navigate after the activity is gone.
 */
package com.galletix.rainsales.view.tab

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.module.login.LoginActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoLoadActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var apiManager: APIManager
    private var syncJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auto_load)

        // initObject must run first, because syncData reads apiManager and dbManager, lateinit
        // fields that throw if read before assignment.
        this.initObject()

        this.syncData()
    }

    private fun initObject() {
        val preferences: SharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE)

        this.dbManager = DatabaseManager.getInstance(this)
        this.dbManager.createDatabase()

        this.apiManager = APIManager(this)
        this.apiManager.setAccessToken(preferences.getString("accessToken", "")!!)
        this.apiManager.initializeSSLContext(this)
    }

    private fun syncData() {
        // Runs on the main dispatcher so navigation and dialogs happen on the UI thread; each
        // network call switches to the IO dispatcher and the next step waits for it, so the calls
        // run strictly one after another.
        syncJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            if (apiManager.isOnline(this@AutoLoadActivity)) {
                withContext(Dispatchers.IO) { apiManager.getIsActiveFromAPI() }

                if (apiManager.isUserActive()) {
                    withContext(Dispatchers.IO) { apiManager.getCompanyInfoFromAPI() }

                    withContext(Dispatchers.IO) { apiManager.getCustFromAPI() }

                    withContext(Dispatchers.IO) { apiManager.getSettingFromAPI() }
                }
            }

            // Also reached when offline, where no server check ran in this launch.
            if (apiManager.isUserActive()) {
                val intent = Intent(applicationContext, MainActivity::class.java)
                startActivity(intent)

                finish()
            } else {
                performUserLogout()
            }
        }
    }

    /**
     * Deletes the database and clears every stored preference, including the access token, before
     * showing a dialog that cannot be cancelled and whose only button opens login.
     */
    fun performUserLogout() {
        this.dbManager.deleteDatabase()

        val preferences: SharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.clear()
        editor.apply()

        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Account Not Exist")
        alertDialog.setMessage("You will be redirected to login screen as your account does not exist in the system. Please contact system administrator for help.")
            .setCancelable(false)
            .setNegativeButton("Close") { dialog, _ ->
                val intent = Intent(this@AutoLoadActivity, LoginActivity::class.java)
                startActivity(intent)

                finish()

                dialog.cancel()
            }
        val alert: AlertDialog = alertDialog.create()
        alert.show()
    }

    override fun onDestroy() {
        syncJob?.cancel()
        super.onDestroy()
    }

    // Disable back button when activity is loading
    override fun onBackPressed() {
        // Do nothing as auto load activity cannot be disrupted
    }

}

/*
 * Runs a full data sync behind a progress dialog that the user cannot dismiss. Each step runs in a
 * fixed order on the IO dispatcher and suspends until it finishes, and the dialog's step counter
 * is updated on the calling context between steps. If the user is inactive after step 1, the sync
 * stops there and the user is logged out. Otherwise it records the sync in shared preferences,
 * reloads the settings, refreshes the home adapters and shows the sync result.
 */
package com.galletix.rainsales.view.tab.home

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import com.galletix.rainsales.view.tab.MainActivity
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.syncAllDataFromCloudBody() =
    coroutineScope {
        val syncDialog = ProgressDialog(context)
        syncDialog.setCancelable(false)
        syncDialog.setCanceledOnTouchOutside(false)
        val syncMessageHeader = "Syncing Data..."
        // Eleven calls run, but the counter only reaches 10. It stays at 1 through steps 1 and 2,
        // so the last call, step 11, shows "Syncing Data...10/10" (the header has no trailing
        // space).
        val syncTotalStep = 10
        var syncScreenStep = 1

        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")
        syncDialog.show()

        withContext(Dispatchers.IO) {
            syncStep1()
        }

        // An inactive user ends the sync here. The dialog is dismissed first so it is not left on
        // screen, and no later step, preference write or result dialog runs.
        if(!apiManager.isUserActive())
        {
            syncDialog.dismiss()
            (activity as MainActivity).performUserLogout()
            return@coroutineScope
        }

        withContext(Dispatchers.IO) {
            syncStep2()
        }

        // The counter is bumped before each remaining step, so the dialog names the step that is
        // currently running.
        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            syncStep3()
        }

        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            syncStep4()
        }

        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            syncStep5()
        }

        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            syncStep6()
        }

        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            syncStep7()
        }

        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            syncStep8()
        }

        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            // The ninth slot fetches settings from the API instead of calling a numbered step
            // function.
            apiManager.getSettingFromAPI()
        }

        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            syncStep10()
        }

        syncScreenStep++
        syncDialog.setMessage("$syncMessageHeader$syncScreenStep/$syncTotalStep")

        withContext(Dispatchers.IO) {
            syncStep11()
        }

        // The dialog is dismissed only after every step has returned, before any UI refresh
        // starts.
        syncDialog.dismiss()

        val sharedPref = activity!!.getSharedPreferences(
            "MyPref",
            Context.MODE_PRIVATE
        )
        // This one editor carries both the cleared "fromLogin" flag and "lastSyncDate", so the
        // single apply below writes both.
        val editor = sharedPref.edit()
        editor.putBoolean("fromLogin", false)

        val dateString: String
        // API 26 and above format with java.time, and older versions use SimpleDateFormat. Both
        // give local time in the same "yyyy-MM-dd HH:mm:ss" pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dateString = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        }else{
            val date = Date()
            @SuppressLint("SimpleDateFormat") val currentDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            dateString = currentDate.format(date)
        }
        editor.putString("lastSyncDate", dateString).apply()

        // The settings list is reloaded and the home lists are refreshed only after the whole sync
        // has finished.
        settingManager.reloadSettingList()
        updateDashAdapter()
        updateRecentUseAdapter()
        (activity as MainActivity).resetTransFragment()

        // This dialog is not cancelable, so only the Close button dismisses it. Its text is
        // whatever the API manager reports for the finished sync.
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle("Sync Completed")
        builder.setMessage(apiManager.getSyncResult())
            .setCancelable(false)
            .setNegativeButton("Close", DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                dialog.cancel()
            })
        builder.create().show()
    }

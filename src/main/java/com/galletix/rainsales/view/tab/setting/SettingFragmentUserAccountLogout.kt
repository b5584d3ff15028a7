/*
 * Logs the user out from the settings screen behind a progress dialog that cannot be dismissed.
 * The logout API runs on the IO dispatcher. On success it clears the MyPref preferences and the
 * trans_number table, then swaps in the login screen; on failure it shows a toast.
 */
package com.galletix.rainsales.view.tab.setting

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.galletix.rainsales.view.module.login.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun SettingFragment.userAccountLogout() {
    val loading = ProgressDialog(activity)
    loading.setCancelable(false)
    loading.setCanceledOnTouchOutside(false)
    loading.setMessage("Loading....")
    loading.show()

    delay(200)
    val task = withContext(Dispatchers.IO) {
        apiManager.postLogoutAPI()
    }

    loading.dismiss()
    if (task) {
        val sharedPreferences = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
        dbManager.deleteTable("trans_number")
        val intent = Intent(activity, LoginActivity::class.java)
        activity!!.startActivity(intent)
        // Finishing the host activity drops it from the back stack, so Back from the login screen
        // cannot reopen the logged-out settings.
        activity!!.finish()
    } else {
        Toast.makeText(context, "Failed to logout user account.", Toast.LENGTH_SHORT).show()
    }
}

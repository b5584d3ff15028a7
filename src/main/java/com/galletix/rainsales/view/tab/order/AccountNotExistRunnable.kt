/*
 * Shows a blocking alert saying the account does not exist. Because setCancelable(false) is set,
 * the Close button is the only way out, and it opens LoginActivity and finishes the cart activity.
 */
package com.galletix.rainsales.view.tab.order

import android.app.AlertDialog
import android.content.Intent
import com.galletix.rainsales.view.module.login.LoginActivity

/**
 * Runnable that tells the user the account does not exist
 * and redirects to the login screen
 */
class AccountNotExistRunnable(private val activity: CartListingActivity) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Account Not Exist")

        builder.setMessage(
            "You will be redirected to login screen as your account does not exist in the " +
                    "system. Please contact system administrator for help."
        )
            .setCancelable(false)
            .setNegativeButton("Close") { di, _ ->
                val intent = Intent(activity, LoginActivity::class.java)
                // LoginActivity starts before this activity finishes, and the dialog is cancelled
                // last.
                activity.startActivity(intent)
                activity.finish()

                di.cancel()
            }

        val alert11 = builder.create()
        alert11.show()
    }
}

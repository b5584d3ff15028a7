/*
 * Shows the splash layout, then after 500 ms routes to AutoLoadActivity if the private MyPref
 * preferences hold isLogin equal to 1, and to LoginActivity otherwise.
 */
package com.galletix.rainsales.view.module.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galletix.rainsales.R
import com.galletix.rainsales.view.module.login.LoginActivity
import com.galletix.rainsales.view.tab.AutoLoadActivity

class SplashScreenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // Posting to the main looper keeps the preference read and the activity starts on the UI
        // thread; each branch calls finish so Back cannot return to the splash.
        Handler(Looper.getMainLooper()).postDelayed({

        val preferences: SharedPreferences? = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        if (preferences != null) {
            // A missing key reads as 0, so a first launch goes to login.
            if (preferences.getInt("isLogin", 0) == 1) {
                startActivity(Intent(applicationContext, AutoLoadActivity::class.java))
                finish()

            } else {
                startActivity(Intent(applicationContext, LoginActivity::class.java))
                finish()
            }
        } else {
            startActivity(Intent(applicationContext, LoginActivity::class.java))
            finish()
        }
        }, 500)
    }
}

package com.galletix.rainsales.view.module.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.utils.APIManager
import com.galletix.rainsales.view.tab.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Signs in through APIManager, which stores the session in MyPref; then opens the main window.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val usernameEditTxt = findViewById<EditText>(R.id.usernameEditTxt)
        val passwordEditTxt = findViewById<EditText>(R.id.passwordEditTxt)
        findViewById<Button>(R.id.signInBtn).setOnClickListener {
            val username = usernameEditTxt.text.toString().trim()
            val password = passwordEditTxt.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter username and password", Toast.LENGTH_SHORT).show()
            } else {
                signIn(username, password)
            }
        }
    }

    private fun signIn(username: String, password: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) { APIManager(this@LoginActivity).postLoginAPI(username, password) }
            if (result.response == 200) {
                DatabaseManager.getInstance(this@LoginActivity).createDatabase()
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } else {
                Toast.makeText(this@LoginActivity, "Sign in failed: " + result.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}

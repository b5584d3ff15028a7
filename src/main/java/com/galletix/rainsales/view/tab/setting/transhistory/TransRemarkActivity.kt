/*
 * Shows the remark of a Trans passed in the launching intent in a disabled text field, so the
 * screen is view-only. initView binds the field before initData fills it.
 */
package com.galletix.rainsales.view.tab.setting.transhistory

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.EditText

import com.galletix.rainsales.R
import com.galletix.rainsales.model.Trans

class TransRemarkActivity : AppCompatActivity() {
    private lateinit var remark1EditTxt: EditText

    private var trans : Trans? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans_remark)
        title = "Remark"

        initView()
        initData()
    }

    private fun initData() {
        val intent = intent
        trans = intent.extras.get("trans") as Trans

        // Falls back to an empty Trans and logs it, so the field is filled from a default object.
        if (trans == null){
            trans = Trans()
            Log.d("devlog","failed to get object")
        }

        remark1EditTxt.setText(trans!!.remark1)

    }

    private fun initView() {
        remark1EditTxt = findViewById<EditText>(R.id.transRemark1dEditTxt)
        // Disabled because the screen only displays the remark and nothing here saves edits.
        remark1EditTxt.isEnabled = false
    }

    // back button
    override fun onBackPressed() {
        // Sets the slide animations for closing this screen.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * The toolbar's up arrow follows the same path as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

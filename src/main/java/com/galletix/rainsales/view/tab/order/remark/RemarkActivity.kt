/*
 * Lets the user view and edit the first remark of a Trans passed in under the "trans" extra, then
 * hands the edited object back to the caller. onCreate must run initView before initData, because
 * initData writes into the EditText that initView looks up, and setupView reads the trans that
 * initData sets. Saving writes the remark into the temp_trans row whose id matches the object's,
 * then returns the updated Trans with RESULT_OK; leaving by Back or Up sets no result.
 */
package com.galletix.rainsales.view.tab.order.remark

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.galletix.rainsales.R
import com.galletix.rainsales.database.DatabaseManager
import com.galletix.rainsales.model.Trans

import java.io.Serializable

class RemarkActivity : AppCompatActivity() {
    private var trans: Trans? = null
    private var dbManager = DatabaseManager.getInstance(this)
    private lateinit var remark1EditTxt: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remark)

        title = "Remark"

        initView()
        initData()
        setupView()
    }

    private fun initData() {
        val intent = intent!!
        trans = intent.extras!!.get("trans") as Trans

        if(trans == null) {
            trans = Trans()
            Log.d("aaron", "failed to get object")
        }

        // Shows the stored remark, so saving without edits writes the same text back.
        remark1EditTxt.setText(trans!!.remark1)
    }

    private fun initView() {
        remark1EditTxt = findViewById(R.id.transRemark1dEditTxt)
    }

    private fun setupView() {
        // if cancelled or confirmed, set as disable
        // else, make it editable
        if(trans!!.is_cancelled == 1 || trans!!.is_confirm == 1) {
            remark1EditTxt.isEnabled = false
        }
        else {
            remark1EditTxt.isEnabled = true
            remark1EditTxt.requestFocus()
            // The keyboard is forced open only in the editable branch so the user can type at
            // once; a locked transaction gets neither focus nor keyboard.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's window token, so the view must still be attached; this closes the
        // keyboard forced open in setupView.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.remark_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_save_id -> {

                // Copies the field into the in-memory object first, so both the database row and
                // the returned extra carry the new text.
                trans!!.remark1 = remark1EditTxt.text.toString()


                // update remark
                val params = ContentValues()
                params.put("remark1", trans!!.remark1)
                // Only the remark1 column changes; the row is matched by the object's id, turned
                // to a string for the single ? placeholder.
                dbManager.updateTableRow("temp_trans", params, "id = ?", trans!!.id.toString())

                hideKeyboard(remark1EditTxt)

                val intent = Intent()
                // Returned under the same "trans" key the caller used to send it.
                intent.putExtra("trans", trans as Serializable)
                setResult(Activity.RESULT_OK, intent)
                finish()
                // Runs after finish so the exit uses the slide animations instead of the default.
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        hideKeyboard(remark1EditTxt)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

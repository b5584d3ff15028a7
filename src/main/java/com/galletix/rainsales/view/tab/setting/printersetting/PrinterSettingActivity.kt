/*
 * Lets the user pick a printer and a receipt option from two spinners. Each choice is kept as its
 * list index in the private "MyPref" shared preferences. onCreate reads the stored indexes under
 * "printerType" and "receiptType", using 0 when a key is absent, and preselects them. It then
 * attaches listeners that write each new selection straight back. Leaving by back or by the
 * toolbar up arrow closes the screen with a slide animation.
 */
package com.galletix.rainsales.view.tab.setting.printersetting

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.galletix.rainsales.R

class PrinterSettingActivity : AppCompatActivity() {
    var printSpinner : Spinner? = null
    var receiptSpinner : Spinner? = null

    /**
     * The array order sets the stored values: position 0 is "Printer 1 (P1)" and position 1 is
     * "Printer 2 (P2)", and receiptList works the same way, so reordering entries changes what
     * saved indexes mean.
     */
    var printerList = arrayOf("Printer 1 (P1)", "Printer 2 (P2)")
    var receiptList = arrayOf("Receipt 1", "Receipt 2")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_setting)

        title = "Printer Setting"

        val sharedPref = getSharedPreferences(
            "MyPref", Context.MODE_PRIVATE)

        var printerType = sharedPref.getInt("printerType", 0)
        var receiptType = sharedPref.getInt("receiptType", 0)

        printSpinner = findViewById(R.id.printSpinner)
        var aa = ArrayAdapter(this, android.R.layout.simple_spinner_item, printerList)

        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        printSpinner!!.setAdapter(aa)
        // The stored index selects the matching array entry; with nothing saved yet, the default 0
        // picks the first printer.
        printSpinner!!.setSelection(printerType)

        printSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                        pos: Int, id: Long) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                val sharedPref = getSharedPreferences(
                    "MyPref", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                // The position is saved, not the label: picking "Printer 2 (P2)" stores 1, and
                // commit() writes it synchronously before returning.
                editor.putInt("printerType", pos)
                editor.commit()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }

        receiptSpinner = findViewById(R.id.receiptSpinner)
        var aa2 = ArrayAdapter(this, android.R.layout.simple_spinner_item, receiptList)

        aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        receiptSpinner!!.setAdapter(aa2)
        receiptSpinner!!.setSelection(receiptType)

        receiptSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                        pos: Int, id: Long) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                val sharedPref = getSharedPreferences(
                    "MyPref", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                // Uses the same scheme as the printer spinner, so choosing "Receipt 2" stores 1
                // under "receiptType".
                editor.putInt("receiptType", pos)
                editor.commit()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Called after finish so the custom enter and exit animations replace the default
        // transition.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the toolbar up arrow through the same exit as back, so both close with the slide
        // animation.
        onBackPressed()
        return true
    }
}

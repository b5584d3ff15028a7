/*
 * Lets the user toggle four display options, each stored as a boolean in the MyPref shared
 * preferences. onCreate binds the switches, loads the stored values into them and then attaches
 * listeners. From then on, each toggle writes its key straight away, and the back and Up paths
 * share one exit with a slide animation.
 */
package com.galletix.rainsales.view.tab.setting.configuration

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Switch
import com.galletix.rainsales.R

class ConfigurationActivity : AppCompatActivity() {

    private lateinit var switchBoldItemCode: Switch
    private lateinit var switchItemCost: Switch
    private lateinit var switchItemRmk1: Switch
    private lateinit var switchItemRmk2: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration)
        title = "Configuration"

        initObject()
        initView()
        initData()
        // The stored values must be loaded before the listeners are attached, or setting isChecked
        // here would fire them and write the same values back.
        setupView()
        setupOnClickListener()
    }

    private fun initObject() {

    }

    private fun initView() {
        switchBoldItemCode = findViewById(R.id.switchBoldItemCode)
        switchItemCost = findViewById(R.id.switchItemCost)
        switchItemRmk1 = findViewById(R.id.switchItemRmk1)
        switchItemRmk2 = findViewById(R.id.switchItemRmk2)
    }

    private fun initData() {

    }

    private fun setupView() {
        val sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val boldItemCodeSetting = sharedPreferences.getBoolean("boldItemCodeSetting", false)
        val itemCostSetting = sharedPreferences.getBoolean("showItemCostSetting", false)
        // Missing keys fall back to these defaults. After logout clears MyPref, bold code and cost
        // start off while both remark lines start on.
        val itemRmk1Setting = sharedPreferences.getBoolean("showItemRmk1Setting", true)
        val itemRmk2Setting = sharedPreferences.getBoolean("showItemRmk2Setting", true)
        switchBoldItemCode.isChecked = boldItemCodeSetting
        switchItemCost.isChecked = itemCostSetting
        switchItemRmk1.isChecked = itemRmk1Setting
        switchItemRmk2.isChecked = itemRmk2Setting
    }

    private fun setupOnClickListener() {
        val sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // One editor is shared by all four listeners. Each listener puts only its own key and
        // applies it asynchronously.
        val editor = sharedPreferences.edit()
        switchBoldItemCode.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("boldItemCodeSetting", isChecked)
            editor.apply()
        }
        switchItemCost.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showItemCostSetting", isChecked)
            editor.apply()
        }
        switchItemRmk1.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showItemRmk1Setting", isChecked)
            editor.apply()
        }
        switchItemRmk2.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showItemRmk2Setting", isChecked)
            editor.apply()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // overridePendingTransition has to come right after finish for the slide animation to
        // replace the default exit transition.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Sends the toolbar Up arrow through the same back path so it gets the same animation.
     * Returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

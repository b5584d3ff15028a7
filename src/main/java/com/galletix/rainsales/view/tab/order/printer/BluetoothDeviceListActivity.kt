package com.galletix.rainsales.view.tab.order.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.galletix.rainsales.R

/**
 * Lists the paired Bluetooth devices; a tap returns the device's address under [addressKey].
 */
open class BluetoothDeviceListActivity : Activity() {

    protected open val addressKey = "address"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)

        val devices = ArrayList(BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: emptySet())
        val deviceListView = findViewById<ListView>(R.id.deviceListView)
        deviceListView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, devices.map { it.name + "\n" + it.address })
        deviceListView.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(addressKey, devices[position].address))
            finish()
        }
    }
}

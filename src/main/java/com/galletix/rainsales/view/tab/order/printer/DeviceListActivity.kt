package com.galletix.rainsales.view.tab.order.printer

/**
 * The device picker of PrinterTwoActivity, which reads the address under "DeviceAddress".
 */
class DeviceListActivity : BluetoothDeviceListActivity() {
    override val addressKey = "DeviceAddress"
}

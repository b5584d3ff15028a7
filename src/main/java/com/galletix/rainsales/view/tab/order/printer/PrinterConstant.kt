package com.galletix.rainsales.view.tab.order.printer

object PrinterConstant {
    const val ACTION_USB_PERMISSION = "com.galletix.rainsales.USB_PERMISSION"
    const val BLUETOOTH_REQUEST_CODE = 0x002
    const val MESSAGE_UPDATE_PARAMETER = 0x009
}

package com.galletix.rainsales.view.tab.order.printer

object UnicodeFormatter {
    fun byteToHex(b: Byte): String = "%02x".format(b)
}

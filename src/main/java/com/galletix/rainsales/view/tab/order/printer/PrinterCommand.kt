package com.galletix.rainsales.view.tab.order.printer

enum class PrinterCommand { ESC, TSC, CPCL }

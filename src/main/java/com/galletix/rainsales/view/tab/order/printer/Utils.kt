package com.galletix.rainsales.view.tab.order.printer

import android.content.Context
import android.widget.Toast

object Utils {
    fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Plain holder that Gson fills from the server's app_label array.
 */
package com.galletix.rainsales.model

class AppLabel {
    var id: Int = 0
    var label: String = ""
    var caption: String = ""
}

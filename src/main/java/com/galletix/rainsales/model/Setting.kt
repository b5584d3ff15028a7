/*
 * Holds one named setting as a string key and string value.
 */
package com.galletix.rainsales.model

class Setting {
    var id = 0
    var setting: String = ""
    var value: String = ""
}

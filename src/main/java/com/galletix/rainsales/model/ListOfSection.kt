/*
 * Read-only contract exposing a name, type code, header flag and udf string.
 */
package com.galletix.rainsales.model

interface ListOfSection {
    val name: String
    val type: Int
    val isHeader: Boolean
    val udf:String
}

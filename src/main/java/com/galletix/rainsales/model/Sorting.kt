/*
 * A mutable holder of an id, a title and a sort_by string.
 */
package com.galletix.rainsales.model

class Sorting {
    var id: Int = 0
    var title: String = ""
    var sort_by: String = ""
}

/*
 * A mutable holder of an id, a name and an integer seq.
 */
package com.galletix.rainsales.model

class PriceRule {
    var id: Int = 0
    var name: String = ""
    var seq: Int = 0
}

/*
 * Header list entry: isHeader is fixed true, and setHeader changes only name.
 */
package com.galletix.rainsales.model

class SectionHeader : ListOfSection {

    override var name: String = ""
    override var type : Int = 0
    override val isHeader: Boolean = true
    override var udf: String = ""

    fun setHeader(header: String) {
        this.name = header
    }

}

/*
 * Non-header list entry; setChild fills name and udf together and leaves type unchanged.
 */
package com.galletix.rainsales.model

class SectionChild : ListOfSection {

    override var name: String = ""
    override var udf: String = ""
    override val isHeader: Boolean = false
    override var type : Int = 0

    fun setChild(child: String, udf: String) {
        this.name = child
        this.udf = udf
    }
}

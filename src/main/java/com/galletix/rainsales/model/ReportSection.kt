/*
 * Named report section grouping ReportHasModule entries.
 */
package com.galletix.rainsales.model

import java.util.ArrayList

class ReportSection {
    var id = 0
    var name = ""
    /**
     * Reading before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var moduleList : ArrayList<ReportHasModule>
}

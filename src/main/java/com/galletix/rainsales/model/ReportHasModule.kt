/*
 * Plain record tying a company's report section to sub_module and udf.
 */
package com.galletix.rainsales.model

class ReportHasModule {
    var company_id = 0
    var section = ""
    var sub_module = ""
    var udf = ""
}

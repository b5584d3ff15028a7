/*
 * Mutable record pairing a company with module and sub-module identifiers.
 */
package com.galletix.rainsales.model

class Module {
    var id = 0
    var company_id = 0
    var module_id = 0
    var sub_module_id = 0
    var sub_module = ""
}

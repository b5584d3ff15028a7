/*
 * Holds one user's value for one setting within a company, with the setting's name and caption.
 */
package com.galletix.rainsales.model

class UserHasSetting {

    var id = 0
    var company_id = 0
    var user_id = 0
    var setting_id = 0
    var value = ""
    var pivot_id = 0
    var setting_detail_id = 0
    var setting = ""
    var caption = ""
}

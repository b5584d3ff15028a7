/*
 * Links one user id to one company id, with its own row id.
 */
package com.galletix.rainsales.model

class UserHasCompany {
    var id = 0
    var company_id = 0
    var user_id = 0
}

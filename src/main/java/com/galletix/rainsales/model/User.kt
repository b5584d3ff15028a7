/*
 * Plain user record of names and other text fields, all defaulting to empty.
 */
package com.galletix.rainsales.model

class User {

    var id = 0;
    var fname = ""
    var lname = ""
    var gender = ""
    var standard = ""
    var record = ""
}

/*
 * Base URLs for the sales backend: the server root and its API path.
 */
package com.galletix.rainsales.utils

//API CONFIG
const val serverURL = "https://sales-backend.example/"
const val serverAPIURL = "https://sales-backend.example/api/"

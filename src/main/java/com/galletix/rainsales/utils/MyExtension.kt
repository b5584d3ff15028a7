/*
 * Returns a string's characters sorted by char code, so "cab" gives "abc".
 */
package com.galletix.rainsales.utils

fun String.sortStringAlphabetically(): String {
    return toCharArray().sorted().joinToString("")
}

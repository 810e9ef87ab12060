/*
 * Joins the app names with spaces; an empty list gives an empty string and a null list prints
 * null.
 */
package com.miderex.core

class VpnAppsListLog(private val list: List<String>?) : () -> String {
    override fun invoke(): String {
        return "not using vpn apps is = ${list?.joinToString(" ")}"
    }
}

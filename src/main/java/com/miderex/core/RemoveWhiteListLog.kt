/*
 * A lazy log message listing the whitelist hosts being removed; a null list prints null.
 */
package com.miderex.core

class RemoveWhiteListLog(private val hosts: List<String>?) : () -> Any {
    override fun invoke(): Any {
        return "start remove ${hosts?.joinToString(" ") { it }} added whitelist ips"
    }
}

/*
 * A lazy log message naming, space-separated, the hosts just added to the whitelist.
 */
package com.miderex.core

class WhiteListAddedLog(private val hosts: List<String>) : () -> Any {
  override fun invoke(): Any {
    return "added ${hosts.joinToString(" ") { it }} to white list"
  }
}

/*
 * Builds the log text for a host that never requested DNS, only when invoked.
 */
package com.miderex.core

class DnsMissingHostLog(private val host: String) : () -> Any {
    override fun invoke(): Any {
        return "host: $host hasn't requested dns before"
    }
}

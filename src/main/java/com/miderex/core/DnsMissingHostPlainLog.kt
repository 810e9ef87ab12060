package com.miderex.core

/**
 * Lazily builds the log text for a host with no earlier DNS request.
 */
class DnsMissingHostPlainLog(private val host: String) : () -> Any {
    override fun invoke(): Any {
        return "host: $host hasn't requested dns before"
    }
}

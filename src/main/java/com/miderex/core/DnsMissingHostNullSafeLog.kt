package com.miderex.core

/**
 * Same lazy DNS-miss message, but takes a null host and prints it as null.
 */
class DnsMissingHostNullSafeLog(private val host: String?) : () -> Any {
    override fun invoke(): Any {
        return "host: $host hasn't requested dns before"
    }
}

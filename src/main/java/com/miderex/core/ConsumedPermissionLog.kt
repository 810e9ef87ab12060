/*
 * Logs the milliseconds elapsed since startTime, measured when invoked rather than at
 * construction, plus the space-joined permissions.
 */
package com.miderex.core

class ConsumedPermissionLog(val startTime: Long, val permissions: ArrayList<String>) : () -> String {
    override fun invoke(): String = "consumed=${System.currentTimeMillis() - startTime} has vpn permission=${permissions.joinToString(" ", transform = { it })}"
}

/*
 * Builds the prepare-result message with the flag captured at construction.
 */
package com.miderex.sdk

class PrepareResultLog(private val value: Boolean) : () -> Any {
    override fun invoke(): Any {
        return "VpnService.prepare(context) result=$value"
    }

}

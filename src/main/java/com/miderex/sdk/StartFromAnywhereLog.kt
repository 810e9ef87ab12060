/*
 * Supplies the fixed text reporting that starting from anywhere has begun.
 */
package com.miderex.sdk

object StartFromAnywhereLog : () -> Any {
    override fun invoke(): Any {
        return "startVpnServiceFromAnyWhere start"
    }
}

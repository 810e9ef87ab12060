/*
 * Supplies the fixed text reporting that replacing another VPN failed.
 */
package com.miderex.sdk

object ReplaceVpnFailLog : () -> Any {
    override fun invoke(): Any {
        return "replace other vpn fail"
    }
}

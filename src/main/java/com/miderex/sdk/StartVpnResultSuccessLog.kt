/*
 * Supplies the fixed text reporting a successful VPN start result.
 */
package com.miderex.sdk

object StartVpnResultSuccessLog : () -> Any {
    override fun invoke(): Any {
        return "start vpn result is success"
    }

}

/*
 * Supplies the fixed text for a second success report on replacing another VPN.
 */
package com.miderex.sdk

object ReplaceVpnSuccess2Log : () -> Any {
    override fun invoke(): Any {
        return "replace other vpn success2"
    }

}

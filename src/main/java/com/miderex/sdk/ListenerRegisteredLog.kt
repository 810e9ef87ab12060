/*
 * Supplies the fixed text reporting that the VPN status listener was registered.
 */
package com.miderex.sdk

object ListenerRegisteredLog : () -> Any {
    override fun invoke(): Any {
        return "startVpnServiceFromAnyWhere vpn status listener registered"
    }

}

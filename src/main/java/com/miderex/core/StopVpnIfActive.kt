/*
 * Stops the VPN with the given reason only when state is 2 or 0.
 */
package com.miderex.core

internal suspend fun BaseVpnService.stopVpnIfActive(reason: Int) {
    if (state == 2 || state == 0) {
        stopVpn(reason)
    }
}

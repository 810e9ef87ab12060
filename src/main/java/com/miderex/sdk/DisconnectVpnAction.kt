/*
 * Disconnects once at a time: compareAndSet makes overlapping calls return immediately, and both
 * branches clear the flag, though isConnected is reset only when startAsync succeeds.
 */
package com.miderex.sdk

import android.content.Context

internal suspend fun VpnRepository.disconnectVpn(context: Context, reason: Int) {
    if (!isDisconnecting.compareAndSet(false, true)) return

    sendAction("com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING")

    if (startAsync().await()) {
        stopVpnService(context, reason)
        isDisconnecting.set(false)
        isConnected.set(false)
    } else {
        stopVpnService(context, 10)
        isDisconnecting.set(false)
    }
}

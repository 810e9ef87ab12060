package com.miderex.sdk

import android.content.Context

internal suspend fun VpnRepository.disconnectVpn(context: Context, reason: Int) {
    // Only the first caller proceeds while a disconnect is running.
    if (!isPaused.compareAndSet(false, true)) return

    sendAction("com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING")

    if (startAsync().await()) {
        stopVpnService(context, reason)
        isPaused.set(false)
        isBinding.set(false)
    } else {
        stopVpnService(context, 10)
        isPaused.set(false)
    }
}

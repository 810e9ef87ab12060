package com.miderex.core

internal suspend fun BaseVpnService.stopVpnIfActive(self: BaseVpnService, reason: Int) {
    // Only states 2 and 0 lead to stopVpn. Any other state leaves the service running.
    if (self.state == 2 || self.state == 0) {
        self.stopVpn(reason)
    }
}

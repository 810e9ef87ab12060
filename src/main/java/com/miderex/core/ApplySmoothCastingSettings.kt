package com.miderex.core

internal suspend fun BaseVpnService.applySmoothCastingSettings(
    value: Boolean,
    self: BaseVpnService,
    useSystemDns: Boolean
) {
    // The flag is stored first, and the call below passes that stored value.
    BaseVpnService.smoothCasting = value
    self.changeVpnSettings(BaseVpnService.smoothCasting, useSystemDns)
}

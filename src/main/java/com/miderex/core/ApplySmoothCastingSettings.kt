/*
 * Stores the smooth-casting flag on BaseVpnService first, then passes that stored value with the
 * DNS choice to changeVpnSettings.
 */
package com.miderex.core

internal suspend fun BaseVpnService.applySmoothCastingSettings(
    value: Boolean,
    useSystemDns: Boolean
) {
    BaseVpnService.smoothCasting = value
    changeVpnSettings(BaseVpnService.smoothCasting, useSystemDns)
}

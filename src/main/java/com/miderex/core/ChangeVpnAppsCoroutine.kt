/*
 * Picks the allowed-apps list or the disallowed-apps list, logs the choice, and passes it to
 * changeVpnApps.
 */
package com.miderex.core

// called from BaseVpnService

suspend fun BaseVpnService.changeVpnAppsCoroutine(
    apps: MutableList<String>?,
    disallowApps: MutableList<String>?,
    appsChangeUpdateVpn: Boolean
) {
    // A non-empty apps list wins; otherwise disallowApps is used, even when it is null or empty.
    val isWhiteList = !apps.isNullOrEmpty()
    BaseVpnService.TAG.infoLog { "using proxy list mode is ${if (isWhiteList) "whiteList" else "blackList"} ${(if (isWhiteList) apps else disallowApps)?.joinToString(" ") { it }} restart=${appsChangeUpdateVpn}" }
    changeVpnApps(if (isWhiteList) apps else disallowApps, isWhiteList, appsChangeUpdateVpn)
}

/*
 * Logs each proxy's string form, space-joined, followed by whether BaseVpnService.useNewAdsServer
 * is set at call time.
 */
package com.miderex.core

import com.miderex.core.model.Proxy

private class ProxyListLog(val proxies: List<Proxy>?) {
    operator fun invoke() : String {
        val curAdsAip = if (BaseVpnService.useNewAdsServer) "useNewAdsServer" else "notUseNewAdsServer"
        // A null proxy list prints as null.
        return "${proxies?.joinToString(" ", transform = { it.toString() })}->$curAdsAip"
    }
}

/*
 * Applies a host proxy configuration before connecting. It stores the traffic log, mode and
 * notification flag, then refills the shared remote and local DNS lists. Next it registers bypass
 * or whitelist hosts for the mode, and only then calls handleConnection with the given proxies.
 * The DNS and route lists live on singletons, so each is cleared before it is refilled.
 */
package com.miderex.core

import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyHostConfig
import com.miderex.core.model.RealTimeTrafficLog
import common.LocalDns
import common.Route
import common.VpnDns

// called from BaseVpnService
suspend fun BaseVpnService.proxyConfigApplyCoroutine(
    realTimeTrafficLog: RealTimeTrafficLog,
    hostProxyConfig: ProxyHostConfig?,
    enableNotification: Boolean,
    serviceInterfaceImpl: BaseVpnService.IToyVpnServiceInterfaceImpl,
    proxies: List<Proxy>
) {

    BaseVpnService.TAG.infoLog { "start establishing the vpn service at thread: ${Thread.currentThread().id}" }
    this.realTimeTrafficLog = realTimeTrafficLog
    // With no config the mode defaults to 100, which takes the bypass branch below.
    val proxyMode = hostProxyConfig?.mode ?: 100
    // Empty strings are dropped from every list, and a null config leaves all three lists null.
    val hostList = hostProxyConfig?.hostList?.filter { it.isNotEmpty() }
    val remoteDnsList = hostProxyConfig?.remoteDnsList?.filter { it.isNotEmpty() }
    val localDnsList = hostProxyConfig?.localDnsList?.filter { it.isNotEmpty() }
    hostProxyMode = proxyMode
    this.enableNotification = enableNotification

    VpnDns.INSTANCE.hardRemoteDnsList.clear()
    remoteDnsList?.forEach { host ->
        val remoteDns = VpnDns.INSTANCE
        // Remote hosts are kept only when dnsType matches: for example, mode 100 needs type 1,
        // while mode 101 or 102 needs type 2.
        val type = if (proxyMode != 101 && proxyMode != 102) 1 else 2
        // a host is only kept when its dns type matches the current mode
        if (remoteDns.dnsType() == type) {
            remoteDns.hardRemoteDnsList.add(host)
        }
    }

    LocalDns.INSTANCE.hardLocalDnsList.clear()
    localDnsList?.forEach { host ->
        val localDns = LocalDns.INSTANCE
        // Local hosts are kept only when dnsType is 1 in mode 100, or 0 in any other mode.
        val type = if (proxyMode == 100) 1 else 0
        if (localDns.dnsType() == type) {
            localDns.hardLocalDnsList.add(host)
        }
    }

    // Modes other than 100, 101 and 102 clear no routes and register no hosts.
    when (proxyMode) {
        100 -> {
            Route.INSTANCE.hardIncludeIpRoutes.clear()
            // In bypass mode the local DNS hosts are bypassed too; a null hostList makes the
            // result null even when local hosts exist.
            val hardDnsList = hostList?.plus(localDnsList.orEmpty())
            serviceInterfaceImpl.applyBypassHosts(
                hardDnsList,
                2
            )
        }
        101, 102 -> {
            Route.INSTANCE.hardIncludeIpRoutes.clear()
            BaseVpnService.TAG.infoLog { "add white list=${hostList?.joinToString(" ") { it }} mode=$proxyMode usePassHost=${BaseVpnService.usePassHost} useTransparent=${BaseVpnService.useTransparent}" }
            serviceInterfaceImpl.applyWhiteListHosts(hostList, 2)
        }
    }
    // Any exception from handleConnection is printed and not rethrown to the caller.
    try {
        handleConnection(proxies)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

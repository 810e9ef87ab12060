package com.miderex.core

import kotlinx.coroutines.channels.Channel
import z1.HostCache
import z1.ProxyModeNotifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun BaseVpnService.applyWhiteListHostList(
    mode: Int,
    impl: BaseVpnService.IToyVpnServiceInterfaceImpl,
    hosts: List<String>?
): Boolean {
    hostProxyMode = mode
    // 等待模式落实
    // Keeps the latest report, since the notifier may report before receive() is reached.
    val channel = Channel<Int>(Channel.CONFLATED)
    // The listener is registered before the lists are applied, so a quick report is not missed,
    // and removed when the wait ends.
    val listener = ProxyModeListener(channel)
    ProxyModeNotifier.listeners.add(listener)
    // Modes outside 100 to 102 change no host list but still wait below.
    when (mode) {
        100 -> {
            HostCache.getInstance().hosts.clear()
            impl.applyBypassHosts(hosts, 2)
        }
        101, 102 -> {
            HostCache.getInstance().hosts.clear()
            impl.applyWhiteListHosts(hosts, 2)
        }
    }
    var retry = 0
    try {
        while (true) {
            // No report within 300 ms counts as a mismatch.
            val ret = withTimeoutOrNull(300) { channel.receive() }
            // 回调值与所设模式相符时结束等待
            if ((ret == 1 && mode == 100) || (ret == 4 && mode != 100)) {
                return true
            }
            // The first five mismatches are each followed by a 300 ms pause; the sixth gives up.
            if (retry < 5) {
                retry++
                delay(300)
            } else {
                return false
            }
        }
    } finally {
        ProxyModeNotifier.listeners.remove(listener)
    }
}

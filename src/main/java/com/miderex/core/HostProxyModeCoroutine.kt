package com.miderex.core

import kotlinx.coroutines.channels.Channel
import z1.HostCache
import z1.ProxyModeNotifier
import kotlinx.coroutines.delay

internal suspend fun BaseVpnService.applyWhiteListHostList(
    mode: Int,
    impl: BaseVpnService.IToyVpnServiceInterfaceImpl,
    hosts: List<String>?
): Boolean {
    hostProxyMode = mode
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
    // 等待模式落实
    // Keeps the latest report, since the notifier may report before receive() is reached.
    val channel = Channel<Int>(Channel.CONFLATED)
    // The listener is registered after the lists are applied and removed only on a match.
    val listener = ProxyModeListener(channel)
    ProxyModeNotifier.listeners.add(listener)
    var retry = 0
    while (true) {
        val ret = channel.receive()
        // 回调值与所设模式相符时结束等待
        if ((ret == 1 && mode == 100) || (ret == 4 && mode != 100)) {
            ProxyModeNotifier.listeners.remove(listener)
            return true
        }
        // Only the first five mismatches are followed by a 300 ms pause.
        if (retry < 5) {
            retry++
            delay(300)
        }
    }
}

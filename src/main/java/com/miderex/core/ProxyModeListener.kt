/*
 * Forwards each proxy-mode report from ProxyModeNotifier into a channel, where
 * applyWhiteListHostList waits for the expected mode.
 */
package com.miderex.core

import kotlinx.coroutines.channels.Channel
import z1.ProxyModeNotifier

internal class ProxyModeListener(private val channel: Channel<Int>) : ProxyModeNotifier.Listener {
    override fun onModeChanged(mode: Int) {
        channel.offer(mode)
    }
}

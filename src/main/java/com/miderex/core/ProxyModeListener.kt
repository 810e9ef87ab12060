package com.miderex.core

import z1.Channel
import z1.ProxyModeNotifier

internal class ProxyModeListener(private val channel: Channel<Int>) : ProxyModeNotifier.Listener {
    override fun onModeChanged(mode: Int) {
        // Forwards each reported mode to the channel the waiting coroutine reads.
        channel.offer(mode)
    }
}

/*
 * Switches to another server in stages. Any connecting, disconnecting or connected state is wound
 * down first, and each stop suspends until stoppedChannel delivers. Then the service restarts and
 * the server list is refetched in the background once startAsync succeeds.
 */
package com.miderex.sdk

import android.content.Context
import common.ApplicationScope
import common.VpnLog
import core.ServerManager
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

internal suspend fun VpnRepository.changeServerAction(context: Context) {
    if (isConnecting.get()) {
        VpnLog.log("vpn connecting, abort change server")
        stopJob?.cancelAndJoin()
        stopVpnService(context, 5)
        stoppedChannel.receive()
    }

    if (isDisconnecting.get()) {
        VpnLog.log("vpn disconnecting, abort change server")
        restartJob?.join()
    }

    if (isConnected.get()) {
        VpnLog.log("vpn connected, start change server")
        restartVpn(context, 2)
        stoppedChannel.receive()
    }

    // If startAsync yields false, the service is stopped with reason 10 instead of being
    // restarted.
    if (startAsync().await()) {
        ApplicationScope.launch { ServerManager.getInstance().fetchServers() }
        restartVpnService(context)
    } else {
        VpnLog.log("vpn process not bounded, start binding vpn process")
        stopVpnService(context, 10)
    }
}

/*
 * Settles any in-progress state in the same order as a server change, restarting with reason 1.
 * The only later step is a logged stop with reason 10 when startAsync fails.
 */
package com.miderex.sdk

import android.content.Context
import common.VpnLog
import kotlinx.coroutines.cancelAndJoin

internal suspend fun VpnRepository.changeVpsAction(context: Context) {
    if (isConnecting.get()) {
        VpnLog.log(ChangeVpsAbortPreConnectingLog())
        stopJob?.cancelAndJoin()
        stopVpnService(context, 5)
        // Receive suspends until a stop is signalled, so the checks below see the settled state.
        stoppedChannel.receive()
    }

    if (isDisconnecting.get()) {
        VpnLog.log(ChangeVpsAbortPreDisconnectingLog())
        restartJob?.join()
    }

    if (isConnected.get()) {
        VpnLog.log(ChangeVpsAbortPreConnectionLog())
        restartVpn(context, 1)
        stoppedChannel.receive()
    }

    if (!startAsync().await()) {
        VpnLog.log(ChangeVpsBindServiceError())
        stopVpnService(context, 10)
    }
}

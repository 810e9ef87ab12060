/*
 * Lets other code ask VpnHelper to connect or disconnect by sending an explicit broadcast to this
 * receiver. sendConnectBroadcast maps the flag to one of two private action strings, and onReceive
 * maps them back. Any other action does nothing.
 */
package com.valvatec.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VpnConnectReceiver : BroadcastReceiver() {

    companion object {
        private const val disconnectAction = "action_disconnect"
        private const val connectAction = "action_connect"

        fun sendConnectBroadcast(context: Context, connect: Boolean) {
            val intent = Intent(context, VpnConnectReceiver::class.java)
            intent.action = if (connect) connectAction else disconnectAction
            context.sendBroadcast(intent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            disconnectAction -> {
                VpnHelper.instance.closeVpnConnect("load ad finish")
            }
            connectAction -> {
                VpnHelper.instance.autoConnect("receiver")
            }
        }
    }

}

/*
 * Implements the VPN service callback stub with empty bodies for all seven callbacks, so a
 * subclass can override only the events it cares about.
 */
package com.miderex.core

import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog

/**
 * The suppression silences the empty-method warning that all seven bodies would raise, and
 * extending Stub lets instances be passed as a binder callback.
 */
@Suppress("EmptyMethod")
open class SimpleRunningStateListener : IVpnServiceInterfaceCallback.Stub() {
    override fun onRunningStateChange(state: Int) {}
    override fun host(host: String?) {}
    override fun logCount(source: String?) {}
    override fun onTrafficUpdate(traffic: Traffic?, proxy: Proxy?, duration: Long) {}
    override fun onQosResult(key: String?, qosList: List<ProxyQos>?) {}
    override fun onConnectionClosed(traffic: Traffic?, proxy: Proxy?, stopReason: Int, duration: Long) {}
    override fun onRealtimeTrafficUpdate(traffic: Traffic?, trafficLog: RealTimeTrafficLog?, delay: Long, count: Int) {}
}

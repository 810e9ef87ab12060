package com.miderex.sdk

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.miderex.core.IVpnServiceInterface
import com.miderex.core.SimpleRunningStateListener
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import z1.dtb
import z1.ksb

class VpnRepository {

    /**
     * Listener shared by every binding. It turns service callbacks into channel signals and fans
     * traffic events out to each entry in vpnServers.
     */
    val atLeastOneRunningStateListener = object : SimpleRunningStateListener() {

        // Stop reasons 30..39 are all reported as 3.
        fun mapState(state: Int): Int = if (state / 10 == 3) 3 else state

        override fun onRunningStateChange(state: Int) {
            dtb.a.launch(ksb.e()) {
                { "onRunningStateChange state=$state" }

                when (state) {
                    0 -> {
                        isBinding.set(false)
                        stoppedChannel.offer(true)
                    }
                    2 -> {
                        startedChannel.offer(true)
                        // Drops any unread status first, so the value offered next is the newest
                        // one pending.
                        statusChannel.poll()
                        statusChannel.offer(true)
                    }
                    4 -> {
                        isBinding.set(false)
                        startedChannel.offer(false)
                    }
                    5 -> {
                        reconnectChannel.offer(true)
                    }
                    6 -> {
                        isBinding.set(false)
                        reconnectChannel.offer(false)
                    }
                }
            }

        }

        override fun onConnectionClosed(
            traffic: Traffic?,
            proxy: Proxy?,
            stopReason: Int,
            duration: Long
        ) {
            dtb.a.launch(ksb.e()) {
                logTrafficSession(traffic, stopReason)
                // Started only after logTrafficSession returns, so listeners hear of a closed
                // session after it is logged.
                dtb.a.launch(ksb.e()) {
                    vpnServers.forEach {
                        // The stop reason goes through mapState: 35 becomes 3, while 3 and 40 pass
                        // unchanged.
                        it.onConnectionClosed(
                            traffic?.txRate,
                            traffic?.rxRate,
                            traffic?.txTotal,
                            traffic?.rxTotal,
                            proxy?.host,
                            proxy?.cityId,
                            proxy?.abbreviation,
                            proxy?.vpsId,
                            proxy?.isPremium,
                            mapState(stopReason),
                            duration
                        )
                    }
                }
            }
            // This runs at once, before the launched logging and notification finish.
            isBinding.set(false)
        }

        override fun onTrafficUpdate(traffic: Traffic?, proxy: Proxy?, duration: Long) {
            dtb.a.launch(ksb.e()) {
                vpnServers.forEach {
                    it.onTrafficUpdate(
                        traffic?.txRate,
                        traffic?.rxRate,
                        proxy?.host,
                        proxy?.cityId,
                        proxy?.abbreviation,
                        proxy?.vpsId,
                        proxy?.isPremium,
                        duration
                    )
                }
            }
        }

        override fun onQosResult(key: String?, qosList: List<ProxyQos>?) {
            super.onQosResult(key, qosList)
            // A null key or an empty list is dropped, so a waiting query gets nothing.
            if (key == null || qosList.isNullOrEmpty()) return
            { "on qos result ${if (qosQueryList.find { it.first == key } != null) "get" else "not found"}" }
            // Only the first query with this key receives the list. With no match the result is
            // lost.
            qosQueryList.find { it.first == key }?.second?.offer(qosList)
        }

        override fun host(host: String?) {

        }

        override fun onRealtimeTrafficUpdate(
            traffic: Traffic?,
            trafficLog: RealTimeTrafficLog?,
            delay: Long,
            count: Int
        ) {
        }
    }

    /**
     * Acts as both the connection and the death recipient for one context, and publishes the
     * current binder through serviceRef.
     */
    class ServiceConnectionHandler(
        private val serviceRef: Ref.ObjectRef<IVpnServiceInterface?>,
        private val repository: VpnRepository,
        private val onBinderDied: () -> Unit,
        private val context: Context,
        private val onBound: (IVpnServiceInterface) -> Unit,
        private val onDisconnected: () -> Unit
    ) : ServiceConnection, IBinder.DeathRecipient {
        override fun binderDied() {
            { "binderDied" }
            // Cleared first, so nothing reaches the dead binder while stop is signalled.
            serviceRef.element = null
            repository.stoppedChannel.offer(true)
            onBinderDied.invoke()
            repository.clients.remove(context)
            repository.isRunning.set(false)
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            { "onServiceConnected thread=${Thread.currentThread().id}" }
            try {
                serviceRef.element = IVpnServiceInterface.Stub.asInterface(service)
                serviceRef.element?.let {
                    // Replaces the binder but keeps the second value already stored for this
                    // context.
                    repository.clients[context] =
                        it to repository.clients[context]?.second
                    onBound.invoke(it)
                }
                repository.isRunning.set(true)
            } catch (ignored: RemoteException) {
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            { "onServiceDisconnected" }
            { "onServiceDisconnected" }
            try {
                repository.stoppedChannel.offer(true)
                repository.clients.remove(context)
                onDisconnected.invoke()
            } catch (ignored: RemoteException) {
            }
            // Outside the try, so the flag is cleared even when the cleanup above throws.
            repository.isRunning.set(false)
        }
    }
}

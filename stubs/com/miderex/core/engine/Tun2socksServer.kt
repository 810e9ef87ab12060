// Stand-in for the VPN engine's tun2socks server, native code that moves the tun's packets to the
// proxy and routes each host by the host rules. It keeps the host rules and answers from them,
// reports the rule mode to ProxyModeNotifier, and counts the bytes it reads from the tun as sent
// traffic. It forwards nothing, so nothing is received.
package com.miderex.core.engine

import android.os.ParcelFileDescriptor
import common.LocalDns
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import z1.ProxyModeNotifier

class Tun2socksServer(private val onError: (Exception) -> Unit) {
    val bypassHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val whiteListHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val localResolveHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val hostDns: MutableMap<String, List<String>> = ConcurrentHashMap()

    @Volatile
    var whiteListMode = false

    @Volatile
    var useSystemDns = false

    @Volatile
    var txTotal = 0L

    @Volatile
    var rxTotal = 0L

    private var scope: CoroutineScope? = null
    private var pump: Job? = null

    fun start(scope: CoroutineScope) {
        this.scope = scope
    }

    // Reads the tun until stopped; a read error is handed to onError.
    fun attach(tun: ParcelFileDescriptor) {
        pump?.cancel()
        txTotal = 0
        rxTotal = 0
        pump = scope?.launch(Dispatchers.IO) {
            try {
                val input = FileInputStream(tun.fileDescriptor)
                val buffer = ByteArray(4096)
                while (isActive) {
                    val read = input.read(buffer)
                    if (read > 0) txTotal += read else delay(50)
                }
            } catch (e: Exception) {
                if (isActive) onError(e)
            }
        }
    }

    fun stop() {
        pump?.cancel()
        pump = null
    }

    // Sets the hosts of one list (added, or in place of the old ones) and reports the mode that
    // now runs: 1 for the bypass list, 4 for the white list.
    fun setHosts(whiteList: Boolean, hosts: List<String>?, replace: Boolean): Boolean {
        val list = if (whiteList) whiteListHosts else bypassHosts
        if (replace) list.clear()
        list.addAll(hosts.orEmpty())
        whiteListMode = whiteList
        ProxyModeNotifier.report(if (whiteList) 4 else 1)
        return true
    }

    // With a white list only its hosts go through the proxy; otherwise all but the bypassed ones.
    fun isProxied(host: String) = if (whiteListMode) host in whiteListHosts else host !in bypassHosts

    fun resolvesLocally(host: String) =
        useSystemDns || host in localResolveHosts || host in LocalDns.INSTANCE.hardLocalDnsList
}

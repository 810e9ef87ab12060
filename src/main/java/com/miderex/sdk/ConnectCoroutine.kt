/*
 * Runs one VPN connect attempt as a suspend extension on VpnRepository, guarded so that only one
 * attempt runs at a time. The steps go in a fixed order: record stats, bind the service, get
 * permission through the listener's channel, start the VPN and service, and pick a server. It then
 * applies the per-app split rules, starts the proxies and waits for the started signal. Each
 * failing step calls onConnectFailed with its own code and returns early. Success sets the
 * connecting and connected flags and notifies the listener.
 */
package com.miderex.sdk

import android.content.Context
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import common.ApplicationScope
import core.ConnectStats
import core.ConnectionStore
import core.SdkCore
import core.SdkLog
import core.ServerManager
import core.ServerSelector
import core.VpnSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import z1.SdkPreferences

internal suspend fun VpnRepository.connectCoroutine(context: Context) {
    // A second call while isConnecting is true returns at once. In this function the flag is set
    // back to false only on success.
    if (!isConnecting.compareAndSet(false, true)) {
        SdkLog.debug("vpn connecting, abort connect vpn, wait for reponse")
        return
    }
    ConnectStats.launch { ConnectStats.resetSession() }
    // The count and servers time are read before the stats blocks, so each block saves the value
    // seen at call time. When no servers are stored, the time is 0.
    val connectCount = ConnectionStore.connectCount()
    ConnectStats.launch { ConnectStats.saveConnectCount(connectCount) }
    val servers = ConnectionStore.servers()
    val serversTime = servers?.time ?: 0L
    ConnectStats.launch { ConnectStats.saveServersTime(serversTime) }
    ConnectStats.launch { ConnectStats.markConnecting() }
    sendAction("com.miderex.vpnsdk.ACTION_VPN_CONNECTING")

    // If the service cannot be bound, the attempt ends with code 10 before any permission request.
    if (!bindServiceAsync().await()) {
        onConnectFailed(context, 10)
        return
    }

    if (!isPrepared(context)) {
        // Hand the channel to the listener and wait for its answer
        val currentListener = listener
        if (currentListener != null) {
            // Poll drops any leftover answer from an earlier request, so receive below waits for a
            // fresh one. With no listener, receive suspends until some other sender answers.
            permissionChannel.poll()
            currentListener.requestPermission(permissionChannel)
        } else {
            permissionChannel.poll()
        }
        val granted = permissionChannel.receive()
        // A false answer ends the attempt with code 11.
        if (!granted) {
            onConnectFailed(context, 11)
            return
        }
    }
    startVpn(context)

    val serviceReady = withContext(Dispatchers.IO) { startAsync().await() }
    // If the service fails to start, the failure is broadcast and the attempt ends with code 8.
    if (!serviceReady) {
        sendAction("com.miderex.vpnsdk.ACTION_VPN_FAIL")
        onConnectFailed(context, 8)
        return
    }

    sendAction("com.miderex.vpnsdk.ACTION_FETCH_SERVERS")
    val triple: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?
    if (ConnectionStore.config()?.connectStrategy == 9) {
        // Quick connect uses the server given in the config
        val serverManager = ServerManager.getInstance()
        // A missing quick server leaves triple null, which fails below with code 5. Otherwise the
        // server is wrapped as a list server and resolved on IO.
        val quickServer = ConnectionStore.config()?.quickConnectServer
        triple = if (quickServer == null) {
            null
        } else {
            val listServer = ServersList.Server(quickServer.serverId, quickServer.config, null, quickServer.rating)
            withContext(Dispatchers.IO) { serverManager.resolveQuickServer(context, listServer, quickServer) }
        }
    } else {
        val config = ConnectionStore.config()
        SdkCore.getInstance().connectTiming()?.startTime = System.currentTimeMillis()
        val selection = ServerSelector.select(config, 10000L)
        // When the selector returns status 2, its triple is kept and the strategy is mapped to a
        // source number. For example, strategy 2 gives 6 and any unlisted strategy gives 3. Any
        // other status falls back to fetchServerAsync.
        if (selection.first == 2) {
            ConnectStats.setServerSource(
                when (config?.connectStrategy) {
                    1 -> 1
                    3 -> 0
                    2 -> 6
                    4 -> 4
                    10 -> 7
                    else -> 3
                }
            )
            // A missing city or server is saved as -1.
            val cityId = selection.second?.second?.cityId ?: -1
            val serverId = selection.second?.third?.serverId ?: -1
            ConnectStats.launch { ConnectStats.saveCityId(cityId) }
            ConnectStats.launch { ConnectStats.saveServerId(serverId) }
            triple = selection.second
        } else {
            triple = ServerManager.getInstance().fetchServerAsync(errorHandler).await()
        }
    }

    // A null triple or a missing proxy counts as no server, and the attempt fails with code 5.
    if (triple == null || triple.first == null) {
        ConnectStats.launch { ConnectStats.markNoServer() }
        sendAction("com.miderex.vpnsdk.ACTION_VPN_FAIL")
        onConnectFailed(context, 5)
        return
    }

    currentCity = triple.second
    sendAction("com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE")
    ConnectStats.setProgress(500)
    ApplicationScope.launch { ConnectStats.saveConnectedServer(triple) }

    // Split mode 2 sends the allowed list with the flag false. Any other mode sends the disallowed
    // list with the flag true.
    val allowMode = VpnSettings.splitMode() == 2
    val packages = if (allowMode) {
        sdkPreferences().allowedPackages
    } else {
        sdkPreferences().disallowedPackages
    }
    changeProxyApps(context, packages?.toMutableList(), !allowMode, false)

    val provider = SdkCore.getInstance().trafficLogProvider()
    // With no provider the log is null. Otherwise refresh runs first, so the log that is read is
    // current.
    val log = if (provider == null) {
        null
    } else {
        provider.refresh.invoke()
        provider.log
    }
    // The check above ensures this list holds exactly one proxy.
    val proxies = arrayListOf(triple.first).filterNotNull()
    val enableNotification = sdkPreferences().preferences().getInt("enableNotification", 0)
    // The notification is shown unless the stored value is 1. The default of 0 shows it.
    val showNotification = enableNotification == 0 || enableNotification != 1
    // The proxies start in the application scope with errorHandler, and this coroutine goes on to
    // wait for the started signal.
    ApplicationScope.launch(errorHandler) { startProxies(log, proxies, showNotification) }

    // The result of AwaitStartedSuspend decides success. A false result falls through to code 3.
    val connected = withContext(Dispatchers.IO) { AwaitStartedSuspend(this@connectCoroutine).invoke() }
    if (connected) {
        ConnectStats.launch { ConnectStats.markConnected() }
        ConnectStats.launch { ConnectStats.markSessionStart() }
        // The new count is the stored count plus one, so 4 becomes 5. It is written to preferences
        // only when it differs from the cached value.
        val newCount = ConnectionStore.connectCount() + 1
        if (ConnectionStore.cachedConnectCount != newCount) {
            ConnectionStore.cachedConnectCount = newCount
            sdkPreferences().preferences().edit()?.putInt("ConnectCount", newCount)?.apply()
        }
        // Connecting is cleared before connected is set, so a later attempt can pass the guard at
        // the top.
        isConnecting.set(false)
        isConnected.set(true)
        sendAction("com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS")
        sendAction("com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
        listener?.onConnected()
        ApplicationScope.launch(Dispatchers.Main) { notifyConnected(triple) }
        return
    }

    ConnectStats.launch { ConnectStats.markConnectFailed() }
    sendAction("com.miderex.vpnsdk.ACTION_VPN_FAIL")
    onConnectFailed(context, 3)
}

// Lazily creates the shared preferences holder
private fun sdkPreferences(): SdkPreferences {
    // The null check is repeated inside the lock, so a thread that waited for the lock does not
    // create a second instance.
    if (SdkPreferences.instance == null) {
        synchronized(SdkPreferences::class.java) {
            if (SdkPreferences.instance == null) {
                SdkPreferences.instance = SdkPreferences()
            }
        }
    }
    return SdkPreferences.instance!!
}

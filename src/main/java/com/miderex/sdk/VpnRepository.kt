/*
 * Holds a process-wide repository that binds to a VPN service through a binder interface and
 * drives its start, stop, restart, reconnect and host-rule calls. The clients map ties each bound
 * Context to its service interface and connection. Most service calls first await startAsync on a
 * single-threaded dispatcher, then use the first bound interface and swallow remote exceptions.
 * One shared listener turns the service's callbacks into offers on capacity-one channels and
 * forwards traffic events to serverListeners on the main thread. The channel getters drain a stale
 * value, so a caller should fetch the channel before starting the action whose result it awaits.
 */
package com.miderex.sdk

import core.CommonEnv
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.os.RemoteException
import android.telephony.TelephonyManager
import com.google.gson.reflect.TypeToken
import com.miderex.core.IVpnServiceInterface
import com.miderex.core.SimpleRunningStateListener
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyHostConfig
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.db.AppDatabase
import com.miderex.sdk.db.entity.LogEntity
import common.ApplicationScope
import core.ConnectStats
import core.ConnectionStore
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import z1.DeviceInfo
import z1.DigestUtil
import z1.MemoryDataProvider
import z1.SdkPreferences
import z1.ServerListener
import z1.VpnServiceController

class VpnRepository {
    companion object {
        @JvmField
        var instance: VpnRepository? = null

        /**
         * Creates the repository under the class lock on the first call; every later call returns
         * the stored instance.
         */
        fun getInstance(): VpnRepository {
            if (instance == null) {
                synchronized(VpnRepository::class.java) {
                    if (instance == null) {
                        instance = VpnRepository()
                    }
                }
            }
            return instance!!
        }
    }

    var currentCity: CityWithOneServerVo? = null

    /**
     * Told about a failed start through sendAction and about a service restart through
     * restartVpnService; when null, neither is reported.
     */
    @JvmField
    var serviceController: VpnServiceController? = null

    /**
     * Must be set before bindVpnService runs, or reading this lateinit property throws.
     */
    lateinit var vpnServiceClazz: Class<out AppVpnService>

    /**
     * startJob, reconnectJob, restartJob and restartServiceJob each hold their latest launched
     * coroutine, so a new request can cancel and join the previous one before launching its own.
     */
    var startJob: Job? = null
    var reconnectJob: Job? = null
    var restartJob: Job? = null
    var restartServiceJob: Job? = null
    var stopJob: Job? = null

    /** The app's side of a connect: it asks the user for the VPN permission and hears the outcome. */
    interface ConnectListener {
        fun requestPermission(channel: Channel<Boolean>)
        fun onConnected()
        fun onConnectFailed(code: Int)
    }

    /**
     * onConnectFailed forwards its code here; when this is null, the failure only clears
     * isConnecting.
     */
    var listener: ConnectListener? = null
    val permissionChannel: Channel<Boolean> = Channel(1)

    // A failed start counts as a failed connect, so a waiting connect does not wait forever.
    val errorHandler = CoroutineExceptionHandler { _, _ -> startedChannel.offer(false) }

    /**
     * Capacity one, and written with offer, so only the first unread result is kept and later ones
     * are dropped. It receives true when the running state becomes 2, and false on state 4 or when
     * errorHandler fires.
     */
    @JvmField
    val startedChannel: Channel<Boolean> = Channel(1)
    /**
     * Receives true on running state 0, on binder death, on service disconnect, and from
     * sendAction with the stop action.
     */
    @JvmField
    val stoppedChannel: Channel<Boolean> = Channel(1)
    /**
     * Receives true from sendAction when the fail action is sent, for example when startVpn finds
     * no VPN permission.
     */
    val failedChannel: Channel<Boolean> = Channel(1)
    /**
     * Receives true on state 5 and false on state 6. reconnectVpn uses send, so it suspends while
     * an unread value is still here.
     */
    @JvmField
    val reconnectChannel: Channel<Boolean> = Channel(1)
    /**
     * On state 2 it is polled and then offered, so it holds the newest true and never an older
     * one.
     */
    val statusChannel: Channel<Boolean> = Channel(1)

    // Single-threaded dispatcher that serialises all calls into the bound service.
    val serviceDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Pairs each QoS transaction id with the channel that waits for its reply; onQosResult finds
     * the reply's entry by id.
     */
    val qosQueryList: ArrayList<Pair<String, Channel<List<ProxyQos>>>> = ArrayList()

    var serverListeners: MutableList<ServerListener> = ArrayList()

    /**
     * Keyed by the Context that bound. The interface half stays null until onServiceConnected has
     * stored the real interface.
     */
    var clients: ConcurrentHashMap<Context, Pair<IVpnServiceInterface?, ServiceConnection>> = ConcurrentHashMap(3)

    private val isFirstRun: AtomicBoolean = AtomicBoolean(true)
    private val isRunning: AtomicBoolean = AtomicBoolean(false)
    private val isStarting: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set for the length of a checkAndConnect run, so overlapping calls return at once.
     */
    private val checkingInProgress: AtomicBoolean = AtomicBoolean(false)

    /**
     * Cleared on running states 0, 4 and 6 and when a connection closes. checkAndConnect returns
     * early while isConnecting or isDisconnecting is set.
     */
    var isConnected: AtomicBoolean = AtomicBoolean(false)
    var isConnecting: AtomicBoolean = AtomicBoolean(false)
    var isDisconnecting: AtomicBoolean = AtomicBoolean(false)


    /**
     * Listener shared by every binding. It turns service callbacks into channel signals and fans
     * traffic events out to each entry in serverListeners.
     */
    val atLeastOneRunningStateListener = object : SimpleRunningStateListener() {

        // Stop reasons 30..39 are all reported as 3.
        fun mapState(state: Int): Int = if (state / 10 == 3) 3 else state

        // The work is moved to the main thread. States other than 0, 2, 4, 5 and 6 change nothing.
        // For example, state 2 offers true on startedChannel and replaces the status value.
        override fun onRunningStateChange(state: Int) {
            ApplicationScope.launch(Dispatchers.Main) {
                when (state) {
                    0 -> {
                        isConnected.set(false)
                        stoppedChannel.offer(true)
                    }
                    2 -> {
                        startedChannel.offer(true)
                        // The channel has capacity one, so polling first lets the new true replace
                        // an unread one instead of being dropped.
                        statusChannel.poll()
                        statusChannel.offer(true)
                    }
                    4 -> {
                        isConnected.set(false)
                        startedChannel.offer(false)
                    }
                    5 -> {
                        reconnectChannel.offer(true)
                    }
                    6 -> {
                        isConnected.set(false)
                        reconnectChannel.offer(false)
                    }
                }
            }

        }

        // isConnected is cleared at once on the calling thread, before either coroutine runs.
        // Listeners are notified only after logTrafficSession has finished its IO write. The stop
        // reason goes through mapState, so 34 is reported as 3 and 42 stays 42.
        override fun onConnectionClosed(
            traffic: Traffic?,
            proxy: Proxy?,
            stopReason: Int,
            duration: Long
        ) {
            ApplicationScope.launch(Dispatchers.Main) {
                logTrafficSession(traffic, stopReason)
                ApplicationScope.launch(Dispatchers.Main) {
                    serverListeners.forEach {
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
            isConnected.set(false)
        }

        // Only the rates are forwarded here; the totals reach listeners only in
        // onConnectionClosed.
        override fun onTrafficUpdate(traffic: Traffic?, proxy: Proxy?, duration: Long) {
            ApplicationScope.launch(Dispatchers.Main) {
                serverListeners.forEach {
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

        // A reply with a null key or an empty list is dropped, so its caller never receives
        // anything on its channel.
        override fun onQosResult(key: String?, qosList: List<ProxyQos>?) {
            super.onQosResult(key, qosList)
            if (key == null || qosList.isNullOrEmpty()) return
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
     * Entries whose interface is still null are skipped. ConcurrentHashMap keeps no insertion
     * order, so with several bound contexts the interface chosen is whichever comes first in
     * iteration.
     */
    fun getFirstServiceInterface(): IVpnServiceInterface? {
        val interfaces = clients.keys.mapNotNull { context ->
            clients[context]?.first
        }
        return interfaces.firstOrNull()
    }

    // Resolves once the service calls may be made; the result tells whether a service interface is bound.
    fun startAsync(): Deferred<Boolean> {
        // serviceDispatcher runs one task at a time, so this result arrives only after earlier
        // work queued there, such as a changeProxyApps call.
        return GlobalScope.async(serviceDispatcher) {
            getFirstServiceInterface() != null
        }
    }

    /**
     * A leftover result from an earlier attempt is dropped, so the caller waits for a fresh one.
     */
    fun getStartedChannel(): Channel<Boolean> {
        startedChannel.poll()
        return startedChannel
    }

    fun getStoppedChannel(): Channel<Boolean> {
        stoppedChannel.poll()
        return stoppedChannel
    }

    fun getReconnectChannel(): Channel<Boolean> {
        reconnectChannel.poll()
        return reconnectChannel
    }

    /**
     * Does nothing when no interface is bound, and ignores a remote exception.
     */
    private suspend fun stopVpn(exitCode: Int) {
        startAsync().await()
        try {
            getFirstServiceInterface()?.stopVpn(exitCode)
        } catch (e: Exception) {
        }
    }

    /**
     * A failing remote read is tried once more. The result is null when nothing is bound or when
     * both reads throw.
     */
    fun getRunningState(): Int? {
        try {
            return getFirstServiceInterface()?.runningState
        } catch (e: Exception) {
            try {
                return getFirstServiceInterface()?.runningState
            } catch (e2: Exception) {
                return null
            }
        }
    }

    suspend fun restartVpn(context: Context, reason: Int) {
        // Cancelling and joining the previous job makes only the latest request run its stop and
        // start. The stop is reported on stoppedChannel, which the change actions wait for.
        restartJob?.cancelAndJoin()
        restartJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            // reason becomes the exit code of the stop. checkAndConnect passes 1 here.
            stopVpn(reason)
            startVpn(context)
        }
    }

    /**
     * Returns false when no interface is bound or when the remote call throws.
     */
    suspend fun switchHostMode(mode: Int, hosts: List<String>?): Boolean {
        startAsync().await()
        return try {
            getFirstServiceInterface()?.switchHostMode(mode, hosts) ?: false
        } catch (exception: Exception) {
            false
        }
    }

    /**
     * Fire-and-forget on serviceDispatcher. The inverted flag swaps which list carries packages.
     * For example, inverted true with ["a"] sends ([], ["a"]), and inverted false sends (["a"],
     * []).
     */
    fun changeProxyApps(context: Context, packages: List<String>?, inverted: Boolean, restart: Boolean) {
        GlobalScope.launch(serviceDispatcher) {
            startAsync().await()
            try {
                getFirstServiceInterface()?.changeProxyApps(
                    if (inverted) emptyList() else packages,
                    if (inverted) packages else emptyList(),
                    restart
                )
            } catch (exception: Exception) {
            }
        }
    }

    /**
     * Without the VPN permission, the fail action is sent: the controller's onVpnFailed runs and
     * failedChannel gets true. With the permission, the start goes through replaceOtherVpn.
     */
    suspend fun startVpn(context: Context) {
        startJob?.cancelAndJoin()
        startJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            if (isPrepared(context)) {
                replaceOtherVpn(context)
            } else {
                sendAction("com.miderex.vpnsdk.ACTION_VPN_FAIL")
            }
        }
    }

    /**
     * Sends with send, not offer, so the job stays suspended until a reader takes the previous
     * value.
     */
    suspend fun reconnectVpn(context: Context) {
        reconnectJob?.cancelAndJoin()
        reconnectJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            replaceOtherVpn(context)
            reconnectChannel.send(true)
        }
    }

    /**
     * Registers the shared state listener on every binding and reports the connect, disconnect and
     * binder-death events through the three callbacks.
     */
    fun bindVpnService(
        context: Context,
        onServiceConnected: (IVpnServiceInterface) -> Unit,
        onServiceDisconnected: () -> Unit,
        onBinderDied: () -> Unit
    ) {
        var service: IVpnServiceInterface? = null

        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                val vpnService = IVpnServiceInterface.Stub.asInterface(binder)
                service = vpnService
                clients[context] = Pair(vpnService, this)
                // Binder death only calls onBinderDied; this connection does not remove the
                // clients entry on death.
                binder?.linkToDeath({ onBinderDied.invoke() }, 0)
                vpnService?.registerCallback(atLeastOneRunningStateListener)
                onServiceConnected.invoke(vpnService)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
                clients.remove(context)
                onServiceDisconnected.invoke()
            }
        }

        // The bind action and the extras below tell the service how to run notifications and host
        // proxying.
        val intent = Intent(context, vpnServiceClazz)
        intent.action = "com.miderex.core.VPN_SERVICE_ACTION_BIND"
        if (SdkPreferences.instance == null) {
            synchronized(SdkPreferences::class.java) {
                if (SdkPreferences.instance == null) {
                    SdkPreferences.instance = SdkPreferences()
                }
            }
        }
        val notificationPreferences = SdkPreferences.instance!!
        val enableNotification = notificationPreferences.sharedPreferences.getInt("enableNotification", 0)
        // The stored setting is inverted: 1 gives false, and any other value, including the
        // default 0, gives true.
        intent.putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", enableNotification != 1)
        if (SdkPreferences.instance == null) {
            synchronized(SdkPreferences::class.java) {
                if (SdkPreferences.instance == null) {
                    SdkPreferences.instance = SdkPreferences()
                }
            }
        }
        val daemonPreferences = SdkPreferences.instance!!
        intent.putExtra(
            "com.miderex.core.KEY_DAEMON_NOTIFICATION",
            daemonPreferences.sharedPreferences.getBoolean("daemonNotification", true)
        )
        intent.putExtra("com.miderex.core.KEY_HOST_PROXY_MODE", MemoryDataProvider.hostProxyMode)
        intent.putExtra("com.miderex.core.KEY_USING_NEW_ADS_SERVER", MemoryDataProvider.usingNewAdsServer)

        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        // This stores whatever service holds now, which is null until onServiceConnected has run.
        clients[context] = Pair(service, serviceConnection)
    }

    /**
     * Does nothing when no interface is bound; remote exceptions are ignored.
     */
    suspend fun replaceOtherVpn(context: Context) {
        startAsync().await()
        try {
            getFirstServiceInterface()?.replaceOtherVpn()
        } catch (e: Exception) {
        }
    }

    // True when the user has already granted the VPN permission.
    fun isPrepared(context: Context): Boolean {
        var prepared = false
        try {
            // VpnService.prepare returns null once the user has granted the permission. An
            // exception here counts as not prepared.
            if (VpnService.prepare(context.applicationContext) == null) {
                prepared = true
            }
        } catch (e: Exception) {
        }
        return prepared
    }

    fun sendAction(action: String) {
        // onVpnFailed is called at once; the channel write is launched separately and suspends
        // while the channel is full.
        if (action == "com.miderex.vpnsdk.ACTION_VPN_FAIL") {
            serviceController?.onVpnFailed()
        }
        GlobalScope.launch(Dispatchers.Main) {
            when (action) {
                "com.miderex.vpnsdk.ACTION_VPN_STOP" -> stoppedChannel.send(true)
                "com.miderex.vpnsdk.ACTION_VPN_FAIL" -> failedChannel.send(true)
            }
        }
    }

    /**
     * isConnecting is cleared before the stop, so a later checkAndConnect is not turned away.
     */
    suspend fun stopVpnService(context: Context, exitCode: Int) {
        isConnecting.set(false)
        stopVpn(exitCode)
        sendAction("com.miderex.vpnsdk.ACTION_VPN_STOP")
    }

    /**
     * Unlike restartVpn, this does not stop the VPN first. It tells the controller, then runs
     * startVpn as the latest restart job.
     */
    suspend fun restartVpnService(context: Context) {
        serviceController?.onRestart()
        restartServiceJob?.cancelAndJoin()
        restartServiceJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            startVpn(context)
        }
    }

    /**
     * Ignores the call when no interface is bound, and swallows remote exceptions.
     */
    suspend fun addLocalResolveHost(string: String) {
        startAsync().await()
        try {
            getFirstServiceInterface()?.addHostToLocalResolve(string)
        } catch (exception: Exception) {
        }
    }

    /**
     * False when nothing is bound or when the remote call throws.
     */
    suspend fun bypassHost(str: String): Boolean {
        startAsync().await()
        return try {
            getFirstServiceInterface()?.bypassHost(str) ?: false
        } catch (exception: Exception) {
            false
        }
    }

    /**
     * Ignores the call when no interface is bound, and swallows remote exceptions.
     */
    suspend fun addDnsForHost(string: String, list: List<String>) {
        startAsync().await()
        try {
            getFirstServiceInterface()?.addDnsForHost(string, list)
        } catch (exception: Exception) {
        }
    }

    suspend fun addServerListener(listener: ServerListener) {
        // serverListeners is a plain ArrayList, so it is changed only on the main thread.
        withContext(Dispatchers.Main.immediate) {
            serverListeners.add(listener)
        }
        startAsync().await()
    }

    /**
     * False when nothing is bound or when the remote call throws. removeAllBypassHosts, the
     * white-list calls and reset2PassAllHosts below follow the same rule.
     */
    suspend fun bypassHosts(list: List<String>): Boolean {
        startAsync().await()
        return try {
            getFirstServiceInterface()?.bypassHosts(list) ?: false
        } catch (exception: Exception) {
            false
        }
    }

    suspend fun removeAllBypassHosts(): Boolean {
        startAsync().await()
        return try {
            getFirstServiceInterface()?.removeAllBypassHosts() ?: false
        } catch (exception: Exception) {
            false
        }
    }

    suspend fun addWhiteListHosts(list: List<String>): Boolean {
        startAsync().await()
        return try {
            getFirstServiceInterface()?.addWhiteListHosts(list) ?: false
        } catch (exception: Exception) {
            false
        }
    }

    suspend fun removeWhiteListHosts(list: List<String>): Boolean {
        startAsync().await()
        return try {
            getFirstServiceInterface()?.removeWhiteListHosts(list) ?: false
        } catch (exception: Exception) {
            false
        }
    }

    suspend fun reset2PassAllHosts(): Boolean {
        startAsync().await()
        return try {
            getFirstServiceInterface()?.reset2PassAllHosts() ?: false
        } catch (exception: Exception) {
            false
        }
    }

    /**
     * After the guards, the outcome depends on binding and running state: state 2 restarts with
     * reason 1, state 0 restarts the service, an unreadable state or no binding stops with code
     * 10, and any other state does nothing. For example, bound with state 0 calls
     * restartVpnService.
     */
    suspend fun checkAndConnect(context: Context) {
        if (!checkingInProgress.compareAndSet(false, true)) {
            return
        }

        // The operator code is read from the TelephonyManager only when none is cached in
        // DeviceInfo.
        if (DeviceInfo.networkOperator == null) {
            if (SdkPreferences.instance == null) {
                synchronized(SdkPreferences::class.java) {
                    if (SdkPreferences.instance == null) {
                        SdkPreferences.instance = SdkPreferences()
                    }
                }
            }
            val preferences = SdkPreferences.instance!!
            val manager: TelephonyManager? = preferences.telephonyManager
            DeviceInfo.networkOperator = manager?.networkOperator
        }
        // Falls back to a fixed code so the string checks below always have a value.
        if (DeviceInfo.networkOperator == null) {
            DeviceInfo.networkOperator = "100000"
        }
        val operator = DeviceInfo.networkOperator ?: "100000"
        val locale = Locale.getDefault().toString()

        // Region checks by operator code and locale; their results are currently not used.
        val mccList: List<Int> = MemoryDataProvider.gson.fromJson(
            "[460,525]",
            object : TypeToken<List<Int>>() {}.type
        )
        val isRestrictedOperator = mccList.any { operator.startsWith(it.toString()) }
        val countries: List<String> = MemoryDataProvider.gson.fromJson(
            "[\"CN\",\"SG\"]",
            object : TypeToken<List<String>>() {}.type
        )
        val isRestrictedLocale = countries.any {
            locale.lowercase(Locale.ENGLISH).contains(it.lowercase(Locale.ENGLISH))
        }

        // Both early returns clear checkingInProgress so a later call can run.
        if (isConnecting.get()) {
            checkingInProgress.set(false)
            return
        }

        if (isDisconnecting.get()) {
            checkingInProgress.set(false)
            return
        }

        val bound = startAsync().await()
        if (bound) {
            when (getRunningState()) {
                2 -> restartVpn(context, 1)
                0 -> restartVpnService(context)
                null -> stopVpnService(context, 10)
            }
        } else {
            stopVpnService(context, 10)
        }
        checkingInProgress.set(false)
    }

    // Binds the service with the SDK's context; true once the service interface is connected.
    fun bindServiceAsync(): Deferred<Boolean> {
        // Already bound, so the result completes at once without binding again.
        if (getFirstServiceInterface() != null) return CompletableDeferred(true)
        val bound = CompletableDeferred<Boolean>()
        // Connect completes true, and disconnect or binder death completes false. A
        // CompletableDeferred keeps only its first completion, so later events do not change the
        // result.
        bindVpnService(CommonEnv.getContext(), { bound.complete(true) }, { bound.complete(false) }, { bound.complete(false) })
        return bound
    }

    /**
     * Clears isConnecting so checkAndConnect can run again, then reports code to the listener.
     */
    fun onConnectFailed(context: Context, code: Int) {
        isConnecting.set(false)
        listener?.onConnectFailed(code)
    }

    // Hands the proxies and the host rules of the current connection config to the service.
    suspend fun startProxies(log: RealTimeTrafficLog?, proxies: List<Proxy>, showNotification: Boolean) {
        // Queued on the service dispatcher like changeProxyApps, so app rules sent before are applied first.
        GlobalScope.async(serviceDispatcher) {
            startAsync().await()
            // With no stored config, hostConfig is null. Otherwise the config's host mode is used,
            // or MemoryDataProvider's when that is null.
            val config = ConnectionStore.config()
            val hostConfig = config?.let {
                ProxyHostConfig(it.proxyHostMode ?: MemoryDataProvider.hostProxyMode, it.hostList, it.remoteHostList, it.localDnsList)
            }
            // This remote call is not wrapped in try, so an exception reaches the caller through
            // await.
            getFirstServiceInterface()?.startProxies(log, hostConfig, showNotification, proxies)
        }.await()
    }

    /**
     * Returns without doing anything when no city is given. Otherwise the servers are published
     * before the selection is saved.
     */
    suspend fun notifyConnected(triple: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>) {
        val city = triple.second ?: return
        val selection = Triple(triple.first, city, triple.third)
        PublishServersSuspend(this, selection).invoke()
        SaveSelectionSuspend(selection).invoke()
    }

    // Writes the closed session as a "disconnect" log record.
    suspend fun logTrafficSession(traffic: Traffic?, stopReason: Int) = withContext(Dispatchers.IO) {
        // The record body is JSON holding the current ConnectStats session id, the raw stop reason
        // and the traffic object.
        val block = MemoryDataProvider.gson.toJson(mapOf("session" to ConnectStats.sessionId, "reason" to stopReason, "traffic" to traffic))
        AppDatabase.getInstance(CommonEnv.getContext()).logDao().insert(LogEntity("disconnect", block))
    }

    /**
     * The caller receives the reply from the returned channel. If nothing is bound or the remote
     * call throws, the channel is returned anyway and no reply is matched to it.
     */
    suspend fun queryProxyQos(proxyList: List<Proxy>): Channel<List<ProxyQos>> {
        startAsync().await()

        // One reply is kept until the caller receives it, since the reply is offered, not sent.
        val queryChannel = Channel<List<ProxyQos>>(1)
        // The id is the first 16 characters of a digest of a random UUID; the reply is matched to
        // its channel through qosQueryList.
        val transactionId = DigestUtil.digest(UUID.randomUUID().toString()).take(16)
        qosQueryList.add(Pair(transactionId, queryChannel))

        try {
            getFirstServiceInterface()?.getQos(transactionId, proxyList)
        } catch (e: Exception) {
        }

        return queryChannel
    }

    /**
     * A ServiceConnection that is also a DeathRecipient. It keeps the bound interface in
     * serviceRef, the clients map and isRunning in step with the binding.
     */
    class ServiceConnectionHandler(
        private val serviceRef: Ref.ObjectRef<IVpnServiceInterface?>,
        private val repository: VpnRepository,
        private val onBinderDied: () -> Unit,
        private val context: Context,
        private val onBound: (IVpnServiceInterface) -> Unit,
        private val onDisconnected: () -> Unit
    ) : ServiceConnection, IBinder.DeathRecipient {
        /**
         * Clears the interface, signals a stop, calls onBinderDied, then drops the clients entry
         * and marks the service as not running.
         */
        override fun binderDied() {
            serviceRef.element = null
            repository.stoppedChannel.offer(true)
            onBinderDied.invoke()
            repository.clients.remove(context)
            repository.isRunning.set(false)
        }

        /**
         * An existing ServiceConnection in clients is kept and only the interface half is
         * replaced; this handler is stored only when no entry exists. isRunning is set even if the
         * interface came back null.
         */
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                serviceRef.element = IVpnServiceInterface.Stub.asInterface(service)
                serviceRef.element?.let {
                    repository.clients[context] =
                        it to (repository.clients[context]?.second ?: this)
                    onBound.invoke(it)
                }
                repository.isRunning.set(true)
            } catch (ignored: RemoteException) {
            }
        }

        /**
         * Signals a stop and drops the clients entry before onDisconnected runs. isRunning is
         * cleared even if those steps throw.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            try {
                repository.stoppedChannel.offer(true)
                repository.clients.remove(context)
                onDisconnected.invoke()
            } catch (ignored: RemoteException) {
            }
            repository.isRunning.set(false)
        }
    }
}

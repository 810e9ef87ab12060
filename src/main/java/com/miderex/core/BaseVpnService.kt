/*
 * Runs an Android VPN service that turns the proxies it is given into a tun interface and attaches
 * it to a Tun2socksServer, with a binder interface that lets clients start, stop, retune and query
 * it. Connects, stops, rebuilds and notification changes are queued through step, so they run one
 * after another on a single thread under engineLock. The binder calls stopVpn and switchHostMode
 * run on the binder thread instead, the host-rule calls act on the server directly, and getQos
 * runs on scope without the lock. A connect stops the server, stores the proxies, builds the tun
 * through EstablishVpnCoroutine and establishVpn, attaches it and reports a running state; stop
 * tears these pieces down and reports 0. Callbacks hear of state, traffic and QoS through
 * broadcast, and the volatile companion flags are set from the bind intent.
 */
package com.miderex.core

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.util.Log
import com.miderex.core.analyse.Traffic
import com.miderex.core.engine.DnsGuard
import com.miderex.core.engine.ProcessPool
import com.miderex.core.engine.Tun2socksServer
import com.miderex.core.engine.TunBuilder
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyHostConfig
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import common.Route
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import z1.HostCache
import z1.HostEntryFormatter
import z1.QosDispatcherGroup
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Logs at info level with the receiver as the tag; the lambda is run on each call and its result
 * turned into text with toString.
 */
internal fun String.infoLog(message: () -> Any) {
    Log.i(this, message().toString())
}

/**
 * The VPN service: bound by VpnRepository with "com.miderex.core.VPN_SERVICE_ACTION_BIND", it
 * establishes the tunnel for the proxies it is given, applies the host and app rules, and reports
 * running states, traffic and QoS to the registered callbacks. Running states: 0 stopped,
 * 2 connected, 4 start failed, 5 and 6 reconnect done or failed.
 */
abstract class BaseVpnService : VpnService() {
    companion object {
        const val TAG = "BaseVpnService"
        const val ONGOING_NOTIFICATION_ID = 1
        const val ACTION_BIND = "com.miderex.core.VPN_SERVICE_ACTION_BIND"

        /**
         * Set in onBind: true only when the host proxy mode is 101.
         */
        @Volatile
        var usePassHost = false

        /**
         * Set in onBind: true only when the host proxy mode is 102.
         */
        @Volatile
        var useTransparent = false

        /**
         * Read by establishVpn: when true the tun is built with allowBypass.
         */
        @Volatile
        var smoothCasting = false

        /**
         * Taken from the bind intent, false when the extra is missing.
         */
        @Volatile
        var useNewAdsServer = false
    }

    // Tunnel work runs here one step at a time, in the order it was asked for: each step holds the
    // lock to its end, also while it waits (a stop that closes its notification loops).
    private val engine = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Held by every step block, because a block can suspend and the single thread alone would then
     * let the next queued block start in between.
     */
    private val engineLock = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; onDestroy cancels this
     * scope, which drops any step still queued.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val impl = IToyVpnServiceInterfaceImpl()
    /**
     * CopyOnWriteArrayList lets broadcast remove a dead callback while iterating, and lets binder
     * threads register at the same time.
     */
    private val callbacks = CopyOnWriteArrayList<IVpnServiceInterfaceCallback>()

    /**
     * 2 while connected and 0 otherwise; report sets it, and connect and requestTime read it.
     */
    @Volatile
    var state = 0

    /**
     * Must be true, together with hasShownAllTimeNotification, for the stopping and all-time
     * notifications.
     */
    @Volatile
    var enableNotification = true

    @Volatile
    var hasShownAllTimeNotification = true
    var mConfigureIntent: PendingIntent? = null
    val initialNotificationContent = "Connected"
    var realTimeTrafficLog: RealTimeTrafficLog? = null

    /**
     * 100, 101 or 102 from the bind intent, 100 by default; mode 100 accepts bypass-host calls,
     * the others accept white-list calls.
     */
    @Volatile
    var hostProxyMode = 100

    @Volatile
    var canShowAds = true
    var needUpdateNotification = false

    /**
     * Set by establish and cleared by TunFdCloser and TunFdCloseOnStop; requestTraffic reports
     * whether it is non-null.
     */
    @Volatile
    var tunfd: ParcelFileDescriptor? = null
    var tun2socksServer: Tun2socksServer? = null
    var processPool: ProcessPool? = null
    var dnsGuard: DnsGuard? = null
    val qosDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Shared by testPing and every proxy test started by getQos.
     */
    private val qosGroup = QosDispatcherGroup()

    /**
     * The proxies of the current or last connection; replaceOtherVpn reuses them, and establishVpn
     * reads the MTU of the first, so the list must not be empty when a tun is built.
     */
    @Volatile
    private var proxies: List<Proxy> = emptyList()
    /**
     * Extra apps set by changeVpnApps; establishVpn merges them with the subclass list chosen by
     * appsWhiteList.
     */
    private var apps: List<String>? = null
    private var appsWhiteList = false
    private var startTime = 0L
    /**
     * Baseline for the rates in requestTraffic; connect resets it together with lastSample.
     */
    private var lastTraffic = Traffic()
    private var lastSample = 0L

    abstract val SESSION: String
    abstract fun getConfigureIntent(): PendingIntent
    abstract fun getPreloadAdsDomain(): List<String>
    abstract fun getBlackListApps(): List<String>?
    abstract fun getWhiteListApps(): List<String>?
    abstract fun getHost(host: String, requestAddress: String): List<String>?
    abstract fun insertHost(host: String, requestAddress: String, ips: List<String>)
    abstract fun showNeed2FixVPN(dropRate: Float, errorRate: Float, medianPing: Float, systemDnsSuccess: Boolean): Boolean
    abstract fun showAllTimeNotification(pendingIntent: PendingIntent?)
    abstract fun showConnectingNotification(pendingIntent: PendingIntent?)
    abstract fun showKeepAliveNotification(pendingIntent: PendingIntent?, content: String, oneShot: Boolean)
    abstract fun showStoppingNotification(pendingIntent: PendingIntent?)
    abstract fun showNotification(pendingIntent: PendingIntent?)

    // Stops the notification loops and removes the notification.
    abstract suspend fun closeResource()

    /**
     * Called by report with the raw running state, before the callbacks are told.
     */
    open fun onRunningStateUpdate(state: Int) {}

    override fun onCreate() {
        super.onCreate()
        TAG.infoLog(OnCreateLog)
        // The server's error handler queues a stop with reason 32 through StopVpnOnErrorCoroutine.
        tun2socksServer = Tun2socksServer { StopVpnOnErrorCoroutine(this)(it) }
        processPool = ProcessPool(processDir)
        dnsGuard = DnsGuard()
        mConfigureIntent = getConfigureIntent()
        // Queued as the first step, so it finishes before any step queued by a later bind.
        step { with(ClearOldProcessCoroutine(this@BaseVpnService)) { invoke() } }
    }

    override fun onBind(intent: Intent?): IBinder? {
        TAG.infoLog(OnBindLog(intent?.action))
        // Any other action gets the default VpnService binder, and none of the settings below
        // change.
        if (intent?.action != ACTION_BIND) return super.onBind(intent)
        // 100 when the extra is missing; for example 101 makes usePassHost true and useTransparent
        // false.
        hostProxyMode = intent.getIntExtra("com.miderex.core.KEY_HOST_PROXY_MODE", 100)
        usePassHost = hostProxyMode == 101
        useTransparent = hostProxyMode == 102
        useNewAdsServer = intent.getBooleanExtra("com.miderex.core.KEY_USING_NEW_ADS_SERVER", false)
        hasShownAllTimeNotification = intent.getBooleanExtra("com.miderex.core.KEY_DAEMON_NOTIFICATION", true)
        val enable = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)
        // The binder is returned at once, before this queued step runs.
        step { notificationUpdateCoroutine(enable, impl) }
        return impl
    }

    /**
     * When the system revokes the VPN, a stop with reason 33 is queued.
     */
    override fun onRevoke() = StopVpnLambda(this)()

    override fun onDestroy() {
        tun2socksServer?.stop()
        // Blocks this thread until tunfd is closed; scope and engine are shut after it, so steps
        // not yet run are dropped.
        runBlocking { tunfd.closeDescriptor() }
        scope.cancel()
        engine.close()
        super.onDestroy()
    }

    private val processDir get() = File(filesDir, "process")

    /**
     * Returns without waiting for the block, so callers never see its result or failure.
     */
    private fun step(block: suspend CoroutineScope.() -> Unit) = scope.launch(engine) { engineLock.withLock { block() } }

    fun stopVpn(reason: Int) {
        step { stop(reason) }
    }

    /**
     * Tears down in a set order: notification loops closed, stopping notification, DNS guard off,
     * server stopped, processes killed, tun closed, then the closing callback, state 0 and the
     * all-time notification.
     */
    private suspend fun stop(reason: Int) {
        TAG.infoLog { "stopVpn: reason is $reason" }
        // Read before anything is torn down, since report(0) below clears it.
        val connected = state == 2
        // Also moves the traffic baseline; null when there is no server.
        val traffic = requestTraffic()?.first
        closeResource()
        if (enableNotification) showStoppingNotification(mConfigureIntent)
        DisableDnsGuard(this)(scope)
        tun2socksServer?.stop()
        processPool?.killAll()
        TunFdCloseOnStop(this)()
        // Sent only when connected before the stop; requestTime still sees state 2 here because
        // report(0) comes after.
        if (connected) broadcast { it.onConnectionClosed(traffic, proxies.firstOrNull(), reason, requestTime() ?: 0) }
        report(0)
        ShowAllTimeNotification(this)()
    }

    private fun report(runningState: Int) {
        // Running states 2 and 5 count as connected and every other value sets 0; for example
        // report(5) after replaceOtherVpn sets state 2 but broadcasts 5.
        state = if (runningState == 2 || runningState == 5) 2 else 0
        onRunningStateUpdate(runningState)
        broadcast { it.onRunningStateChange(runningState) }
    }

    /**
     * A callback that throws RemoteException is removed and the loop goes on; other exceptions
     * reach the caller.
     */
    private fun broadcast(call: (IVpnServiceInterfaceCallback) -> Unit) = callbacks.forEach {
        try {
            call(it)
        } catch (e: RemoteException) {
            callbacks.remove(it)
        }
    }

    // Called from proxyConfigApplyCoroutine with the proxies of a new connection.
    suspend fun handleConnection(proxies: List<Proxy>) {
        TAG.infoLog(HandleConnectionNameLog)
        // Reports 2 when the tunnel is up and 4 when it is not.
        finishConnect(connect(proxies), 2, 4)
    }

    // Takes the tunnel back with the last proxies, for instance after another VPN replaced it.
    suspend fun replaceOtherVpn() = finishConnect(connect(proxies), 5, 6)

    /**
     * The state is reported before any notification work starts; coroutineScope waits for the
     * coroutines launched inside it, so the step keeps the lock until they end.
     */
    private suspend fun finishConnect(connected: Boolean, success: Int, failure: Int) {
        report(if (connected) success else failure)
        if (connected) coroutineScope { with(ShowNotificationCoroutine(this@BaseVpnService)) { invoke() } }
    }

    /**
     * Stops the server first so it no longer reads the old tun, and closes resources only when a
     * connection was running. If establish throws it returns false with state untouched, and
     * finishConnect reports the failure.
     */
    private suspend fun connect(proxies: List<Proxy>): Boolean {
        tun2socksServer?.stop()
        if (state == 2) closeResource()
        this.proxies = proxies
        showNotification()
        try {
            establish()
        } catch (e: Exception) {
            TAG.infoLog { "establish failed: $e" }
            return false
        }
        // The ad domains are added to local resolving only after the new tun is attached.
        getPreloadAdsDomain().forEach { tun2socksServer?.localResolveHosts?.add(it) }
        dnsGuard?.enabled?.set(true)
        // Session time and traffic baseline restart here, so the first requestTraffic measures
        // from this moment.
        startTime = System.currentTimeMillis()
        lastSample = startTime
        lastTraffic = Traffic()
        return true
    }

    /**
     * EstablishVpnCoroutine fills the Ref; if it throws, the exception reaches connect or
     * reestablish and tunfd is not reassigned.
     */
    private suspend fun establish() {
        val tun = Ref.ObjectRef<ParcelFileDescriptor>()
        EstablishVpnCoroutine(this, tun)(scope)
        tunfd = tun.element
        TAG.infoLog(SockfdLog(tun.element))
        tun2socksServer?.attach(tun.element)
    }

    // Builds the tun for the current proxy, routes, settings and app lists.
    fun establishVpn(): Deferred<ParcelFileDescriptor> = scope.async(Dispatchers.IO) {
        // A fixed address with a /24 prefix; the MTU comes from the first proxy.
        val builder = TunBuilder(this@BaseVpnService).setSession(SESSION).setMtu(proxies.first().mtu).addAddress("10.111.0.2", 24)
        // With no hard routes, all IPv4 traffic is routed into the tun; otherwise only the listed
        // ranges are.
        Route.INSTANCE.hardIncludeIpRoutes.ifEmpty { listOf("0.0.0.0/0") }.forEach { builder.addRoute(it) }
        if (smoothCasting) builder.allowBypass()
        // The subclass list follows the mode: in white-list mode apps are allowed, otherwise they
        // are disallowed.
        val listed = if (appsWhiteList) getWhiteListApps() else getBlackListApps()
        (apps.orEmpty() + listed.orEmpty()).distinct().forEach {
            // distinct keeps an app from being added twice; for example apps [a, b] and listed [b,
            // c] give a, b, c.
            try {
                if (appsWhiteList) builder.addAllowedApplication(it) else builder.addDisallowedApplication(it)
            } catch (e: PackageManager.NameNotFoundException) {
                // An app that is not installed is logged and skipped, so one missing package does
                // not stop the build.
                TAG.infoLog(RemovedAppLog)
            }
        }
        builder.establish()
    }

    // Rebuilds a running tunnel so that changed settings take effect.
    private suspend fun reestablish() {
        // Does nothing when not connected; the stored settings are used at the next connect.
        if (state != 2) return
        tun2socksServer?.stop()
        try {
            establish()
        } catch (e: Exception) {
            // A failed rebuild queues a stop with reason 32.
            StopVpnOnErrorCoroutine(this)(e)
        }
    }

    /**
     * Stores the list and the mode; the tun is rebuilt only when restart is true and a connection
     * is up.
     */
    suspend fun changeVpnApps(list: List<String>?, isWhiteList: Boolean, restart: Boolean) {
        TAG.infoLog(VpnAppsListLog(list))
        apps = list
        appsWhiteList = isWhiteList
        if (restart) reestablish()
    }

    suspend fun changeVpnSettings(smoothCasting: Boolean, useSystemDns: Boolean) {
        // Smooth casting lets apps reach the local network past the tunnel; the tun takes it when rebuilt.
        tun2socksServer?.useSystemDns = useSystemDns
        // Rebuilds only when connected; the server's DNS setting above holds either way.
        reestablish()
    }

    /**
     * Logs each pooled process, then returns killAll's result, or true when there is no pool.
     */
    suspend fun killAllOldProcess(): Boolean = processPool?.run {
        processes().forEach { TAG.infoLog(OldProcessLog(it)) }
        killAll()
    } ?: true

    suspend fun flushDnsGuard(guard: DnsGuard) = guard.flush()

    /**
     * Pings the proxy's host and port through the shared qosGroup.
     */
    suspend fun testPing(proxy: Proxy): Int = qosGroup.ping(proxy.host, proxy.port)

    /**
     * Builds four pingTestCoroutine results and passes them with the host to measure, on the given
     * dispatcher.
     */
    suspend fun testDnsQos(proxy: Proxy, group: QosDispatcherGroup, dispatcher: CoroutineDispatcher, dir: File) =
        withContext(dispatcher) { group.measure(proxy.host, List(4) { pingTestCoroutine(proxy) }) }

    // The traffic since the last call: rates per second and totals. The flag is true while a tun runs.
    fun requestTraffic(): Pair<Traffic, Boolean>? {
        // Without a server there is nothing to sample.
        val server = tun2socksServer ?: return null
        val now = System.currentTimeMillis()
        // The elapsed time is at least 1 ms, so the division never uses zero; for example 2500 ms
        // and 500000 more bytes sent give a txRate of 200000 per second.
        val seconds = (now - lastSample).coerceAtLeast(1) / 1000f
        val last = lastTraffic
        val txRate = ((server.txTotal - last.txTotal) / seconds).toLong()
        val rxRate = ((server.rxTotal - last.rxTotal) / seconds).toLong()
        // The peak rates carry over from the previous sample, so they keep the highest rate since
        // the last connect.
        val traffic = Traffic(txRate, rxRate, server.txTotal, server.rxTotal, maxOf(txRate, last.txRateMax), maxOf(rxRate, last.rxRateMax))
        // Each call moves the baseline, so all callers share one sample stream; a second call soon
        // after covers only the short gap.
        lastTraffic = traffic
        lastSample = now
        return traffic to (tunfd != null)
    }

    fun requestOtherPageUpdate(traffic: Traffic?) {
        broadcast { it.onTrafficUpdate(traffic, proxies.firstOrNull(), requestTime() ?: 0) }
    }

    /**
     * Milliseconds since the last connect while state is 2, otherwise null, which callers turn
     * into 0.
     */
    fun requestTime(): Long? = if (state == 2) System.currentTimeMillis() - startTime else null

    fun requestProxyCountry(): String? = proxies.firstOrNull()?.abbreviation

    /**
     * -1 when there are no proxies.
     */
    fun getProxyGroupId(): Int = proxies.firstOrNull()?.groupId ?: -1

    /**
     * Sends the last sampled traffic without taking a new sample.
     */
    fun updateRealtimeTrafficLog(count: Int) {
        broadcast { it.onRealtimeTrafficUpdate(lastTraffic, realTimeTrafficLog, requestTime() ?: 0, count) }
    }

    /**
     * Binder calls arrive on binder threads: tunnel changes are queued as steps and return at
     * once, while host-rule calls act on the server directly and return its result.
     */
    inner class IToyVpnServiceInterfaceImpl : IVpnServiceInterface.Stub() {
        override fun getRunningState() = state

        override fun registerCallback(callback: IVpnServiceInterfaceCallback) {
            callbacks.addIfAbsent(callback)
        }

        override fun startProxies(log: RealTimeTrafficLog?, hostConfig: ProxyHostConfig?, enableNotification: Boolean, proxies: MutableList<Proxy>) {
            // A missing log is replaced by one with every field null.
            val trafficLog = log ?: RealTimeTrafficLog(null, null, null, null, null, null)
            step { proxyConfigApplyCoroutine(trafficLog, hostConfig, enableNotification, this@IToyVpnServiceInterfaceImpl, proxies) }
        }

        /**
         * Blocks the binder thread until stopVpnIfActive returns.
         */
        override fun stopVpn(reason: Int) = runBlocking { stopVpnIfActive(reason) }

        override fun replaceOtherVpn() {
            step { replaceOtherVpnCoroutine() }
        }

        override fun changeProxyApps(apps: MutableList<String>?, disallowApps: MutableList<String>?, restart: Boolean) {
            step { changeVpnAppsCoroutine(apps, disallowApps, restart) }
        }

        override fun changeVpnSettings(smoothCasting: Boolean, useSystemDns: Boolean) {
            step { applySmoothCastingSettings(smoothCasting, useSystemDns) }
        }

        /**
         * Runs on the binder thread and blocks it until the call returns.
         */
        override fun switchHostMode(mode: Int, hosts: MutableList<String>?) = runBlocking { applyWhiteListHostList(mode, this@IToyVpnServiceInterfaceImpl, hosts) }

        // The second argument is 1 to add the hosts, 2 to put them in place of the list.
        fun applyBypassHosts(hosts: List<String>?, op: Int) = tun2socksServer?.setHosts(false, hosts, op == 2) ?: false

        /**
         * true as the first argument selects the white list; the result is false when there is no
         * server.
         */
        fun applyWhiteListHosts(hosts: List<String>?, op: Int) = tun2socksServer?.setHosts(true, hosts, op == 2) ?: false

        // Bypassed hosts belong to mode 100, white-listed ones to modes 101 and 102.
        override fun bypassHost(host: String) = hostProxyMode == 100 && applyBypassHosts(listOf(host), 1)

        /**
         * Returns false without touching the server in modes 101 and 102.
         */
        override fun bypassHosts(hosts: MutableList<String>) = hostProxyMode == 100 && applyBypassHosts(hosts, 1)

        /**
         * Returns true even when there is no server.
         */
        override fun removeAllBypassHosts(): Boolean {
            TAG.infoLog(RemoveHostIpsLog)
            tun2socksServer?.bypassHosts?.clear()
            return true
        }

        /**
         * Refused in mode 100.
         */
        override fun addWhiteListHosts(hosts: MutableList<String>) = hostProxyMode != 100 && applyWhiteListHosts(hosts, 1)

        override fun removeWhiteListHosts(hosts: MutableList<String>): Boolean {
            TAG.infoLog(RemoveWhiteListLog(hosts))
            // True only when the mode is not 100 and at least one of the hosts was removed.
            return hostProxyMode != 100 && tun2socksServer?.whiteListHosts?.removeAll(hosts.toSet()) == true
        }

        // Drops every host rule and leaves the white list, so every host goes through the tunnel.
        override fun reset2PassAllHosts(): Boolean {
            tun2socksServer?.whiteListHosts?.clear()
            // Op 2 puts an empty list in place of the bypass list.
            applyBypassHosts(emptyList(), 2)
            return true
        }

        override fun addHostToLocalResolve(host: String) {
            tun2socksServer?.localResolveHosts?.add(host)
        }

        override fun addDnsForHost(host: String, dnsList: MutableList<String>) {
            tun2socksServer?.hostDns?.put(host, dnsList)
        }

        // Tests every proxy at once and reports the results, the one with most resolved hosts first.
        override fun getQos(key: String, proxies: MutableList<Proxy>) {
            // Runs on scope outside engineLock, so it can overlap a connect or stop.
            scope.launch {
                // One async per proxy; awaitAll rethrows the first failure, and then no result is
                // broadcast.
                val results = proxies.map { async { ProxyQosTestCoroutine(this@BaseVpnService, it, qosGroup, processDir)() } }
                    .awaitAll().sortedWith(ThirdSizeComparator())
                // Only the winner's host map goes to HostCache; for example maps of 3, 7 and 0
                // hosts put the 7-host map in the cache.
                results.firstOrNull()?.third?.let {
                    HostCache.getInstance().hosts.putAll(it)
                    TAG.infoLog(AdHostLogMessage(it))
                }
                // The results keep the sorted order, so callbacks receive the QoS values with the
                // largest host map first.
                broadcast { it.onQosResult(key, results.map { result -> result.second }) }
            }
        }
    }

    class ProxyQosTestCoroutine(private val service: BaseVpnService, private val proxy: Proxy, private val dispatcherGroup: QosDispatcherGroup, private val processDir: File) {
        suspend operator fun invoke(): Triple<Proxy, ProxyQos, HashMap<String, String>> {
            val (metrics, hosts) = service.testDnsQos(proxy, dispatcherGroup, service.qosDispatcher, processDir)
            // The metric positions map to the ProxyQos fields in order, with index 1 before index
            // 0; the last value is rounded up, so 2.1 becomes 3.
            return Triple(
                proxy,
                ProxyQos(
                    proxy.host,
                    proxy.password,
                    proxy.port,
                    proxy.method,
                    proxy.cityId,
                    proxy.vpsId,
                    proxy.abbreviation,
                    metrics[1].toFloat(),
                    metrics[0].toFloat(),
                    metrics[2].toFloat(),
                    metrics[3].toFloat(),
                    ceil(metrics[4].toFloat()).toInt()
                ),
                hosts
            )
        }
    }

    class StopVpnLambda(private val service: BaseVpnService) : () -> Unit {
        override fun invoke() { service.stopVpn(33) }
    }

    /**
     * Joins the entries with spaces through HostEntryFormatter and adds the map's hash code.
     */
    class AdHostLogMessage(private val adHosts: HashMap<String, String>) : () -> String {
        override fun invoke(): String = "set ad(mixed) host=${adHosts.entries.joinToString(" ", transform = HostEntryFormatter.instance)} to ${adHosts.hashCode()}"
    }

    // Orders by the size of the host map, largest first
    class ThirdSizeComparator : Comparator<Triple<*, *, HashMap<String, String>?>> {
        /**
         * The arguments are swapped in compareValues to get that order; a null map counts as size
         * 0, and equal sizes keep their order because sortedWith is stable.
         */
        override fun compare(a: Triple<*, *, HashMap<String, String>?>, b: Triple<*, *, HashMap<String, String>?>): Int {
            val sizeA = a.third?.size ?: 0
            val sizeB = b.third?.size ?: 0
            return compareValues(sizeB, sizeA)
        }
    }

    object GuardedPollExitMessage : () -> String {
        override fun invoke(): String = "guarded process poll exit"
    }

    class EstablishVpnCoroutine(private val service: BaseVpnService, private val tunRef: Ref.ObjectRef<ParcelFileDescriptor>) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // The old tun is closed and awaited before the server starts and a new tun is built.
            val closeTun = scope.async(Dispatchers.IO) { TunFdCloser(service)() }
            closeTun.await()
            service.tun2socksServer?.start(scope)
            service.processPool?.load("libbcde.so")
            // await rethrows any exception from the build.
            tunRef.element = service.establishVpn().await()
        }

        internal class TunFdCloser(private val service: BaseVpnService) {
            operator fun invoke() {
                service.tunfd?.close()
                service.tunfd = null
            }
        }
    }

    class StopVpnOnErrorCoroutine(private val service: BaseVpnService) {
        operator fun invoke(e: Exception) {
            TAG.infoLog(PollExitLogMessage)
            service.stopVpn(32)
        }

        private object PollExitLogMessage : () -> String {
            override fun invoke(): String = "guarded process poll exit"
        }
    }

    /**
     * Shows the stopping notification only when both notification flags are true.
     */
    class ShowStoppingNotification(private val service: BaseVpnService) {
        operator fun invoke() {
            if (service.enableNotification && service.hasShownAllTimeNotification) {
                service.showStoppingNotification(service.mConfigureIntent)
            }
        }
    }

    class DisableDnsGuard(private val service: BaseVpnService) {
        /**
         * Turns the guard off at once and starts its flush on scope without waiting, so stop goes
         * on while the flush runs.
         */
        operator fun invoke(scope: CoroutineScope) {
            val guard = service.dnsGuard ?: return
            guard.enabled.getAndSet(false)
            scope.async { service.flushDnsGuard(guard) }
        }
    }

    class TunFdCloseOnStop(private val service: BaseVpnService) {
        /**
         * Closes and clears tunfd, so later requestTraffic calls report false.
         */
        operator fun invoke() {
            service.tunfd?.close()
            service.tunfd = null
        }
    }

    class ShowAllTimeNotification(private val service: BaseVpnService) {
        operator fun invoke() {
            // Runs last in stop, after state 0 has been reported.
            TAG.infoLog(NotificationRestartMessage)
            if (service.enableNotification && service.hasShownAllTimeNotification) {
                service.showAllTimeNotification(service.mConfigureIntent)
            }
        }

        private object NotificationRestartMessage : () -> String {
            override fun invoke(): String = "notification start again"
        }
    }
}

/*
 * Provides a Robolectric harness for the VPN SDK. TestVpnService fills the service's abstract
 * notification and app-list hooks and records every notification update. BindingContext sends
 * bindService straight to that built service. VpnTest resets the SDK's static state before each
 * test, creates local proxies on real sockets, and runs suspending SDK calls on an IO thread while
 * it keeps pumping the main looper, so posted callbacks are delivered.
 */
package com.miderex

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import com.miderex.sdk.AppVpnService
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.db.AppDatabase
import core.ConnectionStore
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import z1.ConfigManager
import z1.MemoryDataProvider
import core.CommonEnv
import z1.SdkPreferences

/** The app's concrete service belongs to another part; this one only fills the notification hooks. */
class TestVpnService : AppVpnService() {
    /**
     * Each entry holds one onNotificationUpdate call's arguments, in order: connected, duration,
     * upload, download, country, groupId. It is a copy-on-write list, so tests can iterate it
     * while entries are added.
     */
    val updates = CopyOnWriteArrayList<List<Any?>>()
    override val smallIcon = android.R.drawable.ic_dialog_info
    override val userWhiteListApps = listOf<String>()
    /**
     * This package is expected in the tun's disallowed apps by the split-tunnel test.
     */
    override val userBlackListApps = listOf("com.user.blocked")
    override fun getCustomContentView(isVpnConnected: Boolean) = RemoteViews(packageName, android.R.layout.simple_list_item_1)
    override fun getCustomBigContentView(isVpnConnected: Boolean) = RemoteViews(packageName, android.R.layout.simple_list_item_1)
    override fun getPreloadAdsDomain() = listOf("ads.test")
    /**
     * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
     */
    override fun getConfigureIntent(): PendingIntent = PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
    override fun onNotificationUpdate(isVpnConnected: Boolean, duration: Long?, uploadSpeed: Long?, downloadSpeed: Long?, countryName: String?, groupId: Int) {
        updates += listOf(isVpnConnected, duration, uploadSpeed, downloadSpeed, countryName, groupId)
    }
}

/** Plays Android's part in binding: the service's onBind gets the client's intent, and its binder reaches the connection. */
class BindingContext(base: Context, private val service: Service) : ContextWrapper(base) {
    /**
     * Returning itself keeps code that calls getApplicationContext on this overridden bindService,
     * instead of the real application.
     */
    override fun getApplicationContext(): Context = this

    /**
     * The binder is fetched at once, but onServiceConnected is only posted to the main looper. It
     * runs only when the looper is idled, as run and until do.
     */
    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        val binder = service.onBind(intent)
        Handler(Looper.getMainLooper()).post { connection.onServiceConnected(ComponentName(this, service.javaClass), binder) }
        return true
    }
}

abstract class VpnTest {
    lateinit var controller: ServiceController<TestVpnService>
    lateinit var service: TestVpnService
    lateinit var context: BindingContext
    lateinit var repo: VpnRepository
    private val sockets = ArrayList<ServerSocket>()

    @Before
    fun setUpVpn() {
        // create() runs the service's onCreate before any test code.
        controller = Robolectric.buildService(TestVpnService::class.java).create()
        service = controller.get()
        context = BindingContext(RuntimeEnvironment.getApplication(), service)
        // Static state from earlier tests is cleared. SdkPreferences is nulled before
        // CommonEnv.init so the next instance is built from this test's context.
        SdkPreferences.instance = null
        CommonEnv.init(context)
        ConfigManager.configManager = null
        ConfigManager.currentConfig = null
        MemoryDataProvider.hostProxyMode = 100
        BaseVpnService.smoothCasting = false
        ConnectionStore.cachedConnectCount = -1
        // The user has already allowed the VPN.
        ShadowVpnService.setPrepareResult(null)
        VpnRepository.instance = null
        // Clears AppDatabase's cached instance through reflection, so getInstance opens a new
        // database for this test.
        AppDatabase::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        repo = VpnRepository.getInstance()
        repo.vpnServiceClazz = TestVpnService::class.java
    }

    @After
    fun tearDownVpn() {
        // Resources are closed while the service still exists, and only then is it destroyed.
        runBlocking { service.closeResource() }
        controller.destroy()
        sockets.forEach { it.close() }
    }

    fun prefs() = ConfigManager.instance.preferences()

    // A proxy on this machine that accepts connections, or refuses them when open is false.
    fun proxy(country: String, open: Boolean = true): Proxy {
        // Port 0 takes any free port. A closed socket leaves a port that refuses connections; an
        // open one is kept in sockets and closed after the test.
        val socket = ServerSocket(0)
        if (open) sockets += socket else socket.close()
        return Proxy(host = "127.0.0.1", port = socket.localPort, password = "p", method = "aes-256-gcm", abbreviation = country, mtu = 1400)
    }

    fun bind() = run { repo.bindServiceAsync().await() }

    /**
     * Waits on startedChannel for the start's boolean outcome.
     */
    fun connect(vararg proxies: Proxy) = run { repo.startProxies(null, proxies.toList(), true); repo.startedChannel.receive() }

    // Runs the block off the main thread while the main looper keeps running, as on a device.
    fun <T> run(block: suspend CoroutineScope.() -> T): T {
        // The block runs on an IO thread with a 15 s limit. The main looper is idled until the job
        // completes, and await then returns the result or rethrows the failure or timeout.
        val job = GlobalScope.async(Dispatchers.IO) { withTimeout(15000) { block() } }
        while (!job.isCompleted) idle()
        return runBlocking { job.await() }
    }

    /**
     * Polls about every 5 ms and fails with "timed out" after 15000 ms.
     */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
        }
    }

    private fun idle() {
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}

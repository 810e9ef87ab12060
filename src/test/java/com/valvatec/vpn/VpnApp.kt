/*
 * Builds a fresh app for each VPN test. It clears static singletons, sets the remote config, and
 * fakes the VPN consent answer, SIM country and running processes. It then creates VpnAppService,
 * wires its binder to the bind action, optionally writes a server list that points at a local
 * socket, and only then starts MainActivity. The helpers drive the paused main looper, wait for
 * other threads, answer the consent screen and tap views; close() ends each test by tearing the
 * service down.
 */
package com.valvatec.vpn

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.miderex.core.model.Proxy
import com.miderex.sdk.MyGsonFactory
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.db.AppDatabase
import com.valvatec.R
import com.valvatec.page.activity.MainActivity
import com.valvatec.vpn.impl.VpnAppService
import core.Analytics
import core.FeatureSwitch
import core.Subscription
import core.VpnClientImpl
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import lib.shared.framework.remote.config.ConfigCenter
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import z1.ConfigManager
import z1.SdkPreferences

/**
 * The app as a user starts it (MainActivity), with its VPN service bound as Android binds it, the
 * remote config [config], a user in [country], and (with [servers]) a VPN server on this machine.
 */
class VpnApp(servers: Boolean = true, config: String = "{}", granted: Boolean = false, country: String = "de") {
    val app = RuntimeEnvironment.getApplication()
    private val serviceController = Robolectric.buildService(VpnAppService::class.java)
    val service: VpnAppService
    lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        // The singletons are cleared so the repository, preferences, config and Room database are
        // built again from this test's state.
        ConfigCenter.update(config)
        Analytics.events.clear()
        Subscription.setSubscribedForTest(false)
        VpnRepository.instance = null
        SdkPreferences.instance = null
        ConfigManager.configManager = null
        ConfigManager.currentConfig = null
        // sInstance is a private static field, so it is cleared through reflection.
        AppDatabase::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // In Robolectric, VpnService.prepare returns this value: null means consent is already
        // given, and an Intent means the app must ask.
        ShadowVpnService.setPrepareResult(if (granted) null else Intent())
        VpnHelper.setLimitMode(true)
        country(country)
        // Only the app's own process is listed as running; the watchdog test swaps in another
        // name.
        process(app.packageName)
        service = serviceController.create().get()
        val bind = Intent(app, VpnAppService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_BIND")
        // Mapping the bind action to this service's onBind lets the app bind the very instance
        // that the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, VpnAppService::class.java), service.onBind(bind))
        if (servers) {
            // The proxy points at the shared ServerSocket's port on 127.0.0.1.
            val conf = MyGsonFactory.gson.toJson(Proxy(host = "127.0.0.1", port = proxy.localPort, password = "p", method = "aes-256-gcm", abbreviation = "DE", mtu = 1400))
            val city = mapOf("cid" to 1, "cty" to "Berlin", "crty" to "DE", "abrv" to "DE", "vps" to listOf(mapOf("id" to 10, "conf" to conf, "ss" to "1")))
            // Written before start(), so the file is in place when MainActivity starts.
            File(app.filesDir, "servers.json").writeText(MyGsonFactory.gson.toJson(mapOf("e" to 0, "cp" to 0, "s" to listOf(city), "ts" to System.currentTimeMillis())))
        }
        start()
    }

    /** Starts MainActivity (again). */
    fun start() {
        // Builds a new controller on each call and leaves the previous activity as it was.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /** Starts MainActivity in a new process, which sets the VPN front end up again. */
    fun restart() {
        ReflectionHelpers.setStaticField(MainActivity::class.java, "vpnApp", null)
        start()
    }

    fun country(iso: String) = shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso(iso)

    /** The processes that Android reports as running. */
    fun process(name: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = name }))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Waits for work on other threads, while the main thread runs as on a device. */
    fun until(condition: () -> Boolean) {
        // Waits up to 20 s of real time. Each round runs only the main-looper work already due,
        // without moving its clock, then sleeps 5 ms; a timeout names FeatureSwitch's current
        // state.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out in ${FeatureSwitch.current}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    fun connect() {
        // Consent is given first, so the connect does not stop at the system prompt.
        ShadowVpnService.setPrepareResult(null)
        VpnHelper.connect()
        until { FeatureSwitch.isConnected() }
    }

    /** The user answers the system's VPN consent; once allowed, Android asks no more. */
    fun grant(allow: Boolean) {
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The screen started must be the consent request carrying the app's VPN permission request
        // code.
        assertEquals(VpnClientImpl.REQUEST_VPN_PERMISSION, consent.requestCode)
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> open(destination: Int): T {
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(destination)
        idle()
        return shown()
    }

    /** The screen that the graph shows now. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> shown(): T = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment as T

    /** Taps [view] as a user does, after the time that a second tap must wait. */
    fun tap(view: View) {
        idleFor(1)
        view.performClick()
        idle()
    }

    fun close() {
        // closeResource suspends, so runBlocking waits for it before the service is destroyed.
        runBlocking { service.closeResource() }
        serviceController.destroy()
    }

    companion object {
        /**
         * Port 0 binds a free port, once for the class, and every VpnApp shares it.
         */
        val proxy = ServerSocket(0)
    }
}

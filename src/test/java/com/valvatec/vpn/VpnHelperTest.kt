/*
 * Tests VpnHelper and the app's VPN rules through VpnApp. They cover session setup and the
 * remote-config switch-off, the permission flow through MainActivity, auto-connect conditions and
 * retries, the background close timer, auto-link expiry and access clearing, and the service
 * notification and watchdog. Results are read from AppSettings, FeatureSwitch state and the
 * strings recorded in Analytics.events. Each test builds its own VpnApp, and tearDown closes it.
 */
package com.valvatec.vpn

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import base.event.bus.EventBus
import com.valvatec.R
import com.valvatec.base.helper.NetworkMonitor
import com.valvatec.page.activity.MainActivity
import core.Analytics
import core.AppSettings
import core.FailedState
import core.FeatureSwitch
import core.Subscription
import lib.shared.framework.remote.config.ConfigCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VpnHelperTest {
    private lateinit var vpn: VpnApp
    /**
     * Remote config that turns auto-connect on.
     */
    private val autoConnectOn = """{"vpn_control":{"vpn_status":{"auto_connect":1}}}"""
    private val day = 24 * 3600 * 1000L

    @After
    fun tearDown() = vpn.close()

    /**
     * Counts the SDK request events, which the tests use to count connect attempts that reach the
     * VPN SDK.
     */
    private fun sdkRequests() = Analytics.events.count { it.startsWith("reportValue(tem_request_to_sdk") }

    /**
     * Sends the app's connect broadcast and runs the main looper, so its receiver has acted before
     * the next check.
     */
    private fun broadcast(connect: Boolean) {
        VpnConnectReceiver.sendConnectBroadcast(vpn.app, connect)
        vpn.idle()
    }

    @Test
    fun startSetsUpTheSessionWhoseNetworkListenerAutoConnectsAndRemoteConfigCanDisableIt() {
        vpn = VpnApp(config = autoConnectOn, granted = true)
        // No connect is asked for: the auto-connect config and the granted consent are enough.
        vpn.until { FeatureSwitch.isConnected() }
        assertNotEquals("0", VpnHelper.getSessionId())
        assertFalse(AppSettings.isAccessCleared())

        ConfigCenter.update("""{"vpn_control":{"vpn_status":{"status":0}}}""")
        // Status 0 takes effect on restart: access is cleared and the VPN is exempt.
        vpn.restart()
        assertTrue(AppSettings.isAccessCleared())
        assertTrue(VpnHelper.isVpnExempt())
    }

    @Test
    fun permissionIsAskedOfTheSystemAndTheAnswerComesBackThroughMainActivity() {
        vpn = VpnApp()
        AppSettings.setAccessCleared(true)
        AppSettings.setUserAutoConnect(false)
        val answers = mutableListOf<Boolean>()
        VpnHelper.requestVpnPermission(vpn.activity) { answers += it }
        // A refusal stores neither the permission nor an agree time, but it does set the first
        // request time.
        vpn.grant(false)
        assertFalse(AppSettings.hasVpnPermission())
        assertEquals(0L, AppSettings.getAgreePermissionTime())
        val asked = AppSettings.getFirstRequestTime()
        assertTrue(asked > 0)

        VpnHelper.requestVpnPermission(vpn.activity) { answers += it }
        vpn.grant(true)
        assertEquals(listOf(false, true), answers)
        assertTrue(AppSettings.hasVpnPermission())
        assertTrue(AppSettings.getAgreePermissionTime() > 0)
        // The first request time keeps the value from the first ask.
        assertEquals(asked, AppSettings.getFirstRequestTime())
        // The first grant after access was cleared turns auto-connect back on.
        assertFalse(AppSettings.isAccessCleared())
        assertTrue(AppSettings.isUserAutoConnect())

        VpnHelper.requestVpnPermission(vpn.activity) { answers += it }
        // With the permission held, no consent screen starts and the callback gets true at once.
        assertNull(shadowOf(vpn.activity).nextStartedActivityForResult)
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun autoConnectKeepsItsConditionsAndRetriesThreeTimesAMinuteApart() {
        vpn = VpnApp(servers = false, granted = true)
        // The check one second after coming to the foreground is done before the broadcasts.
        vpn.idleFor(1)
        // No auto_connect in the config yet, so this broadcast leaves no connect report. The next
        // four each hit one block: subscribed, user off, a Chinese SIM, an American SIM.
        broadcast(true)
        Subscription.setSubscribedForTest(true)
        ConfigCenter.update(autoConnectOn)
        broadcast(true)
        Subscription.setSubscribedForTest(false)
        AppSettings.setUserAutoConnect(false)
        broadcast(true)
        AppSettings.setUserAutoConnect(true)
        vpn.country("cn")
        broadcast(true)
        vpn.country("us")
        broadcast(true)
        assertEquals(0, sdkRequests())
        // The reason is the last argument: "…, vip_user)" becomes "vip_user" once the text after
        // the last ", " loses its ')'.
        assertEquals(listOf("vip_user", "user_close", "china_user", "american_user"),
            Analytics.events.filter { it.startsWith("report(connect") }.map { it.substringAfterLast(", ").dropLast(1) })

        vpn.country("de")
        broadcast(true)
        vpn.until { FeatureSwitch.getStateLiveData().value is FailedState } // told on the main thread, where the retry starts its clock
        // With no server list written (servers = false), the connect fails with code 5.
        assertEquals(5, (FeatureSwitch.current as FailedState).code)
        // Each retry comes 60 s after a failure: at 59 s the count is still attempt − 1, and at 60
        // s it reaches attempt. 1 first try + 3 retries = 4.
        for (attempt in 2..4) {
            vpn.idleFor(59)
            assertEquals(attempt - 1, sdkRequests())
            vpn.idleFor(1)
            vpn.until { sdkRequests() == attempt && FeatureSwitch.getStateLiveData().value is FailedState }
        }
        // Two more minutes bring no fifth attempt.
        vpn.idleFor(120)
        assertEquals(4, sdkRequests())
    }

    @Test
    fun aConnectWithoutThePermissionFailsWithElevenAndRetriesAndLaterConnectsGoOn() {
        vpn = VpnApp(config = autoConnectOn)
        // The network listener auto-connects at start; no screen asks for the permission.
        vpn.until { FeatureSwitch.getStateLiveData().value is FailedState }
        assertEquals(11, (FeatureSwitch.current as FailedState).code)
        val asked = sdkRequests()
        vpn.idleFor(60)
        vpn.until { sdkRequests() > asked && FeatureSwitch.getStateLiveData().value is FailedState }
        // Once the user has allowed it, a connect goes through.
        vpn.connect()
    }

    @Test
    fun backgroundClosesTheVpnAfterTheSetTimeUnlessAnAdLoadsAndTheForegroundReconnects() {
        vpn = VpnApp(granted = true)
        vpn.connect()
        vpn.controller.pause().stop()
        // The close is asked for on the main thread once the set 10 s have gone by in the background.
        val away = SystemClock.uptimeMillis()
        while (Analytics.events.none { it.startsWith("reportValue(tem_close_connection") }) {
            // Until the close event is logged, the VPN must stay up and fewer than 12 s may pass;
            // the check after the loop gives the lower bound of 10 s.
            assertTrue(FeatureSwitch.isConnected() && SystemClock.uptimeMillis() - away < 12_000)
            vpn.idleFor(1)
        }
        assertTrue(SystemClock.uptimeMillis() - away >= 10_000)
        vpn.until { FeatureSwitch.isDisconnected() && vpn.service.state == 0 }
        vpn.controller.start().resume()
        // One second back in the foreground is enough to reconnect.
        vpn.idleFor(1)
        vpn.until { FeatureSwitch.isConnected() }

        // While an ad is loading, 12 s in the background, past the 10 s limit, leaves the VPN
        // connected.
        EventBus.get("bus_key_loading_ad").post(true)
        vpn.controller.pause().stop()
        vpn.idleFor(12)
        assertTrue(FeatureSwitch.isConnected())
        EventBus.get("bus_key_loading_ad").post(false)
        // The ad code's broadcast closes it.
        broadcast(false)
        vpn.until { FeatureSwitch.isDisconnected() }
    }

    @Test
    fun autoLinkClosesFourteenDaysAfterTheGrantAndAccessIsClearedThreeDaysAfterCloseOrRefusal() {
        vpn = VpnApp()
        val now = System.currentTimeMillis()
        // Granted 13 days ago, which is under the 14-day limit, so auto-connect stays on.
        AppSettings.setAgreePermissionTime(now - 13 * day)
        vpn.restart()
        assertTrue(AppSettings.isUserAutoConnect())
        // At 15 days, auto-connect goes off and the close time is stamped now, but access is not
        // cleared yet.
        AppSettings.setAgreePermissionTime(now - 15 * day)
        vpn.restart()
        assertFalse(AppSettings.isUserAutoConnect())
        assertTrue(AppSettings.isAutoLinkExpired())
        assertTrue(AppSettings.getCloseTime() >= now)
        assertFalse(AppSettings.isAccessCleared())

        // A close 4 days ago is past the 3-day mark, so access is cleared.
        AppSettings.setAutoLinkCloseTime(now - 4 * day)
        vpn.restart()
        assertTrue(AppSettings.isAccessCleared())

        AppSettings.setAccessCleared(false)
        AppSettings.setAutoLinkCloseTime(0)
        // An ask 4 days old clears access only while the permission is missing.
        AppSettings.setFirstRequestTime(now - 4 * day)
        AppSettings.setVpnPermission(true)
        vpn.restart()
        assertFalse(AppSettings.isAccessCleared())
        AppSettings.setVpnPermission(false)
        vpn.restart()
        assertTrue(AppSettings.isAccessCleared())
    }

    @Test
    fun vpnServiceShowsItsNotificationOpensMainActivityAndStopsOnceTheMainProcessIsGone() {
        vpn = VpnApp(granted = true)
        vpn.connect()
        val notification: Notification = shadowOf(vpn.service).lastForegroundNotification
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        // The notification uses the app icon and a custom layout; tapping it opens MainActivity
        // with source 10010, single-top over a cleared stack.
        assertEquals(R.layout.layout_vpn_notification, notification.contentView.layoutId)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(10010, open.getIntExtra("source", 0))
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, open.flags)

        vpn.idleFor(20)
        assertTrue(FeatureSwitch.isConnected())
        // Only another app's process is listed now, so the main process counts as gone.
        vpn.process("com.other.app")
        // The watchdog looks every 10 s, and asks for the processes off the main thread.
        vpn.until { vpn.idleFor(1); FeatureSwitch.isDisconnected() }
        assertEquals(0, vpn.service.state)
    }

    @Test
    fun networkChangesReachTheListenersThroughConnectivityReceiver() {
        vpn = VpnApp()
        val heard = mutableListOf<String>()
        NetworkMonitor.addListener(object : NetworkMonitor.Listener {
            override fun onDisconnected() {
                heard += "off"
            }

            override fun onConnected(type: String) {
                heard += type
            }
        })
        val connectivity = vpn.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The live network info is kept for later, and its type name is set to WIFI by reflection;
        // onConnected then reports that name.
        val online = connectivity.activeNetworkInfo!!.also { ReflectionHelpers.setField(it, "mTypeName", "WIFI") }
        shadowOf(connectivity).setActiveNetworkInfo(null)
        vpn.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        vpn.idle()
        // Offline, a connect goes no further than the app.
        VpnHelper.connect()
        assertEquals(0, sdkRequests())
        shadowOf(connectivity).setActiveNetworkInfo(online)
        vpn.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        vpn.idle()
        assertEquals(listOf("off", "WIFI"), heard)
    }
}

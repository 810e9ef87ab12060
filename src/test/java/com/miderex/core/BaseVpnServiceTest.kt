/*
 * Robolectric tests of the VPN service as the repository binds it. They cover start failure and
 * success with the tun settings, the stop reason sent to listeners, notification updates and their
 * removal, split-tunnel app lists, host routing modes and per-host DNS, and smooth casting. Each
 * test goes through VpnTest: bind() first, then connect() with a local proxy, and the until
 * polling for results that arrive asynchronously.
 */
package com.miderex.core

import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.miderex.VpnTest
import com.miderex.core.engine.TunBuilder
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import z1.ConfigManager
import z1.ServerListener

@RunWith(RobolectricTestRunner::class)
class BaseVpnServiceTest : VpnTest() {
    @Test
    fun boundServiceConnectsThroughTheTunAndReportsItsStopReason() {
        prefs().edit().putInt("enableNotification", 1).putBoolean("daemonNotification", false).commit()
        // Set before bind(), because the assert on usePassHost after it expects the mode to have
        // reached the service.
        ConfigManager.instance.applyProxyHostMode(101)
        assertTrue(bind())
        assertFalse(service.enableNotification)
        assertFalse(service.hasShownAllTimeNotification)
        assertTrue(BaseVpnService.usePassHost)

        // Collects every stop reason that reaches the listener.
        val closed = CopyOnWriteArrayList<Int>()
        run { repo.addServerListener(object : ServerListener {
            override fun onConnectionClosed(txRate: Long?, rxRate: Long?, txTotal: Long?, rxTotal: Long?, host: String?, cityId: Int?, abbreviation: String?, vpsId: Int?, isPremium: Boolean?, stopReason: Int, duration: Long) {
                closed += stopReason
            }
        }) }
        // No proxy: the start fails with 4.
        assertFalse(run { repo.startProxies(null, emptyList(), true); repo.startedChannel.receive() })
        // A failed start leaves running state 0.
        assertEquals(0, repo.getRunningState())

        assertTrue(connect(proxy("DE")))
        // Running state 2 follows a successful start. The tun has session "VPN", the proxy's mtu
        // of 1400, and a route for all IPv4 traffic.
        assertEquals(2, repo.getRunningState())
        assertNotNull(service.tunfd)
        val tun = TunBuilder.established!!
        assertEquals("VPN", tun.session)
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)

        // The stop is made with 35, but the listener is expected to get 3.
        run { repo.stopVpnService(context, 35); repo.stoppedChannel.receive() }
        // onConnectionClosed can come after stoppedChannel answers, so the test polls for it.
        until { closed.isNotEmpty() }
        assertEquals(listOf(3), closed)
        assertEquals(0, repo.getRunningState())
        assertNull(service.tunfd)
    }

    @Test
    fun notificationFollowsTheConnectionAndOneShotsGoAfterTheirDelay() {
        assertTrue(bind())
        // The foreground notification appears after bind, with no connection yet.
        until { shadowOf(service).lastForegroundNotification != null }
        // groupId 2 is expected back as the last notification argument.
        assertTrue(connect(proxy("DE").apply { groupId = 2 }))
        // Bytes appended to the tun file in the cache dir are expected to appear as upload speed
        // above 0, at index 2.
        File(service.cacheDir, "tun").appendBytes(ByteArray(3000))
        until { service.updates.any { it[0] == true && it[2] as Long > 0 } }
        val update = service.updates.last { it[0] == true }
        assertEquals("DE", update[4])
        assertEquals(2, update[5])
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        assertNotNull(notifications.getNotification(BaseVpnService.ONGOING_NOTIFICATION_ID))

        // Without the daemon notification, the stopping notification is a one-shot.
        prefs().edit().putBoolean("daemonNotification", false).commit()
        repo.bindVpnService(context, {}, {}, {})
        // The new binding is in place before the stop goes through it.
        until { !service.hasShownAllTimeNotification && repo.getRunningState() == 2 }
        run { repo.stopVpnService(context, 1); repo.stoppedChannel.receive() }
        // A stop left in the channel by the new binding can answer first: wait for this one.
        until { service.state == 0 && notifications.getNotification(BaseVpnService.ONGOING_NOTIFICATION_ID) != null }
        // Advances the main looper 5 s of virtual time so the delayed removal of the one-shot
        // notification runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(notifications.getNotification(BaseVpnService.ONGOING_NOTIFICATION_ID))
    }

    @Test
    fun splitTunnelKeepsListedAppsOutOrLetsOnlyAllowedAppsIn() {
        // Installs the packages so the package manager knows them. The uninstalled package checked
        // below is expected to be absent from the disallowed list.
        listOf("org.transdroid.lite", "com.user.blocked", "com.example.allowed").forEach { name ->
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name }
            })
        }
        assertTrue(bind())
        assertTrue(connect(proxy("DE")))
        val blocked = TunBuilder.established!!.disallowedApps
        assertTrue(blocked.containsAll(listOf("org.transdroid.lite", "com.user.blocked")))
        assertFalse("com.vuze.android.remote" in blocked)

        // With false, only the listed app is allowed through the tun and nothing is disallowed.
        // The tun is rebuilt asynchronously, so the test polls.
        repo.changeProxyApps(context, listOf("com.example.allowed"), false, true)
        until { TunBuilder.established!!.allowedApps == listOf("com.example.allowed") }
        assertTrue(TunBuilder.established!!.disallowedApps.isEmpty())
        // With true, the listed app joins the disallowed list along with the package that was
        // already kept out.
        repo.changeProxyApps(context, listOf("com.example.allowed"), true, true)
        until { "com.example.allowed" in TunBuilder.established!!.disallowedApps }
        assertTrue("org.transdroid.lite" in TunBuilder.established!!.disallowedApps)
    }

    @Test
    fun hostModesRouteHostsOnceTheEngineConfirmsThem() {
        assertTrue(bind())
        // The tun2socks engine reports which hosts it proxies.
        val engine = service.tun2socksServer!!
        // In mode 100 the listed host and bypassed hosts are not proxied, and adding whitelist
        // hosts returns false. Removing all bypass hosts makes a.test proxied again.
        assertTrue(run { repo.switchHostMode(100, listOf("a.test")) })
        assertFalse(engine.isProxied("a.test"))
        assertTrue(run { repo.bypassHosts(listOf("b.test")) })
        assertFalse(engine.isProxied("b.test"))
        assertFalse(run { repo.addWhiteListHosts(listOf("c.test")) })
        assertTrue(run { repo.removeAllBypassHosts() })
        assertTrue(engine.isProxied("a.test"))

        // In mode 101 only listed and whitelisted hosts are proxied, and bypassHost returns false.
        // Removing c.test from the whitelist stops proxying it.
        assertTrue(run { repo.switchHostMode(101, listOf("c.test")) })
        assertTrue(engine.isProxied("c.test"))
        assertFalse(engine.isProxied("a.test"))
        assertFalse(run { repo.bypassHost("a.test") })
        assertTrue(run { repo.addWhiteListHosts(listOf("d.test")) && repo.removeWhiteListHosts(listOf("c.test")) })
        assertFalse(engine.isProxied("c.test"))
        assertTrue(engine.isProxied("d.test"))
        // After the reset every host goes through the tunnel.
        assertTrue(run { repo.reset2PassAllHosts() })
        assertTrue(engine.isProxied("d.test") && engine.isProxied("a.test"))
        // A mode that the engine never confirms ends the wait with false.
        assertFalse(run { repo.switchHostMode(103, null) })

        // A host marked for local resolving resolves locally. A host with its own DNS servers does
        // not, and keeps those servers in hostDns.
        run { repo.addLocalResolveHost("e.test"); repo.addDnsForHost("f.test", listOf("10.0.0.53")) }
        assertTrue(engine.resolvesLocally("e.test"))
        assertFalse(engine.resolvesLocally("f.test"))
        assertEquals(listOf("10.0.0.53"), engine.hostDns["f.test"])
    }

    @Test
    fun smoothCastingReachesTheTunThroughChangeVpnSettings() {
        assertTrue(bind())
        assertTrue(connect(proxy("DE")))
        // allowBypass starts false. changeVpnSettings is expected to rebuild the tun with
        // allowBypass, set smoothCasting, and make the engine resolve any host locally.
        assertFalse(TunBuilder.established!!.allowBypass)
        repo.getFirstServiceInterface()!!.changeVpnSettings(true, true)
        until { TunBuilder.established!!.allowBypass }
        assertTrue(BaseVpnService.smoothCasting)
        assertTrue(service.tun2socksServer!!.resolvesLocally("any.test"))
    }
}

/*
 * Drives the VPN repository under Robolectric against proxies made by the shared VpnTest helpers.
 * serve writes a servers.json holding one normal city per proxy, and ConnectionConfig.Builder sets
 * the connect strategy. listen records connect results into events, so each test reads its
 * outcomes from events, the running state and the saved preferences. The tests cover choosing a
 * server, refused permission and a missing server, changing server and restarting, proxy quality
 * queries, publishing a connected server, and forwarding service callbacks.
 */
package com.miderex.sdk

import android.content.Intent
import com.miderex.VpnTest
import com.miderex.core.SimpleRunningStateListener
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.model.Server
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService
import z1.HostCache
import z1.ServerListener
import z1.VpnServiceController

@RunWith(RobolectricTestRunner::class)
class VpnRepositoryTest : VpnTest() {
    /**
     * Connect results in arrival order: the string connected or an Int failure code. It is a
     * copy-on-write list so coroutine threads can append while the test reads.
     */
    private val events = CopyOnWriteArrayList<Any>()
    /**
     * The answer requestPermission gives; a test sets it to false to refuse.
     */
    private var permission = true

    private fun listen() {
        repo.listener = object : VpnRepository.ConnectListener {
            // The user answers the permission dialog a little later.
            override fun requestPermission(channel: Channel<Boolean>) {
                // offer does not suspend, so the answer is placed in the repository's channel
                // after the 100 ms delay.
                GlobalScope.launch { delay(100); channel.offer(permission) }
            }

            override fun onConnected() {
                events += "connected"
            }

            override fun onConnectFailed(code: Int) {
                events += code
            }
        }
    }

    // The list server's list: one normal city per proxy, with ids 1, 2, ...
    private fun serve(vararg proxies: Proxy) {
        // City i gets cid i+1 and server id 10*(i+1), so the second proxy becomes city 2 with
        // server 20. The proxy itself is serialized as that server's conf, and its abbreviation
        // fills both country fields.
        val cities = proxies.mapIndexed { i, proxy ->
            mapOf("cid" to i + 1, "cty" to "City${i + 1}", "crty" to proxy.abbreviation, "abrv" to proxy.abbreviation,
                "vps" to listOf(mapOf("id" to 10 * (i + 1), "conf" to MyGsonFactory.gson.toJson(proxy), "ss" to "1")))
        }
        // The list is stamped with the current time, so its age is near zero, and e and cp are 0.
        File(context.filesDir, "servers.json").writeText(MyGsonFactory.gson.toJson(mapOf("e" to 0, "cp" to 0, "s" to cities, "ts" to System.currentTimeMillis())))
    }

    @Test
    fun connectChoosesAReachableServerOfTheCountryThenDisconnects() {
        // The first DE proxy is closed, so the only reachable DE server is the second proxy, city
        // 2. FR is left out by the country filter.
        serve(proxy("DE", open = false), proxy("DE"), proxy("FR"))
        // The builder's result is not kept, so build itself must register the config, as
        // ConnectionConfigTest checks through ConfigManager.currentConfig.
        ConnectionConfig.Builder(4).country("DE").build()
        listen()
        // A disconnect with no service bound fails, and leaves later disconnects working.
        run { repo.disconnectVpn(context, 1) }
        run { repo.connectCoroutine(context) }
        assertEquals(listOf<Any>("connected"), events)
        assertEquals(2, repo.getRunningState())
        assertEquals(2, repo.currentCity!!.cityId)
        // One successful connect raises ConnectCount from 0 to 1.
        assertEquals(1, prefs().getInt("ConnectCount", 0))
        // The chosen city is saved under UserSelectServer2 some time after connecting, so the test
        // polls for it instead of checking once.
        until { prefs().contains("UserSelectServer2") }

        run { repo.disconnectVpn(context, 1) }
        until { repo.getRunningState() == 0 }
    }

    @Test
    fun connectFailsWithACodeWhenPermissionIsRefusedOrNoServerFits() {
        serve(proxy("DE"))
        // Only a DE server is served but JP is requested, so even once permission is granted no
        // server fits.
        ConnectionConfig.Builder(4).country("JP").build()
        listen()
        permission = false
        // A non-null prepare intent means permission must be asked, so the listener is called and
        // refuses. Resetting it to null lets the second connect skip the prompt.
        ShadowVpnService.setPrepareResult(Intent())
        run { repo.connectCoroutine(context) }
        ShadowVpnService.setPrepareResult(null)
        run { repo.connectCoroutine(context) }
        // The refusal reports 11 first, then the missing server reports 5.
        assertEquals(listOf<Any>(11, 5), events)
    }

    @Test
    fun changingServerStopsTheTunnelAndRestartsIt() {
        serve(proxy("DE"))
        ConnectionConfig.Builder(1).build()
        listen()
        val restarts = AtomicInteger()
        // A controller that counts onRestart calls, to show which actions go through a restart.
        repo.serviceController = object : VpnServiceController {
            override fun onVpnFailed() {}
            override fun onRestart() {
                restarts.incrementAndGet()
            }
        }
        run { repo.connectCoroutine(context) }
        // The channel is taken before changing server so the restart's outcome can be received
        // from it.
        val reconnect = repo.getReconnectChannel()
        run { repo.changeServerAction(context) }
        // changeServerAction restarts exactly once, and the channel then delivers true.
        assertEquals(1, restarts.get())
        assertTrue(run { reconnect.receive() })
        // The restart's own start calls are through before the next step.
        run { listOf(repo.restartJob, repo.restartServiceJob, repo.startJob).forEach { it?.join() } }
        // changeVpsAction is awaited only through the running state returning to 2.
        run { repo.changeVpsAction(context) }
        until { repo.getRunningState() == 2 }

        run { repo.disconnectVpn(context, 1) }
        until { repo.getRunningState() == 0 }
        // By the end of checkAndConnect after a full disconnect, the controller has seen a second
        // restart.
        run { repo.checkAndConnect(context) }
        assertEquals(2, restarts.get())
        until { repo.getRunningState() == 2 }
    }

    @Test
    fun restartingARunningTunnelEndsConnected() {
        serve(proxy("DE"))
        ConnectionConfig.Builder(1).build()
        listen()
        run { repo.connectCoroutine(context) }
        val reconnect = repo.getReconnectChannel()
        // The stop runs to its end before the tunnel is taken back (running state 5).
        assertTrue(run { repo.restartVpn(context, 1); reconnect.receive() })
        // After the restart reports true, the state is the same 2 as after the first connect.
        assertEquals(2, repo.getRunningState())
    }

    @Test
    fun qosQueryReturnsEachProxysQualityFromTheService() {
        assertTrue(bind())
        val up = proxy("DE")
        val down = proxy("FR", open = false)
        // The query answers through a channel with one entry per proxy, matched here by port. The
        // open proxy shows drop rate 0 and status 2; the closed one shows drop rate 1 and status
        // 0.
        val qos = run { repo.queryProxyQos(listOf(up, down)).receive() }
        assertEquals(0f, qos.single { it.port == up.port }.dropRate)
        assertEquals(2, qos.single { it.port == up.port }.status)
        assertEquals(1f, qos.single { it.port == down.port }.dropRate)
        assertEquals(0, qos.single { it.port == down.port }.status)
        // The query also leaves the IP host cached as mapping to itself in HostCache.
        assertEquals("127.0.0.1", HostCache.getInstance().hosts["127.0.0.1"])
    }

    @Test
    fun connectedServerIsPublishedAndKept() {
        val heard = CopyOnWriteArrayList<Server>()
        run { repo.addServerListener(object : ServerListener { override fun onServersUpdated(server: Server) { heard += server } }) }
        // A server and city built by hand, so notifyConnected needs neither a served list nor a
        // running tunnel.
        val server = ServersList.Server(7, "{}", null, "3")
        val city = CityWithOneServerVo(5, arrayListOf(server), "Berlin", "Germany", "DE", null, false, 2)
        run { repo.notifyConnected(Triple(Proxy(host = "h", port = 1), city, server)) }
        // The exposed Server flattens the city and its one server: city id, names, premium flag,
        // server id, conf, the ss value and the group.
        assertEquals(Server(5, "Berlin", "Germany", "DE", false, 7, "{}", "3", 2), heard.single())
        // The city and the proxy are also kept as JSON under UserSelectServer2 and
        // UserSelectProxy.
        assertEquals(city, MyGsonFactory.gson.fromJson(prefs().getString("UserSelectServer2", null), CityWithOneServerVo::class.java))
        assertEquals(1, MyGsonFactory.gson.fromJson(prefs().getString("UserSelectProxy", null), Proxy::class.java).port)
    }

    @Test
    fun serviceCallbacksReachTheAppsListeners() {
        assertTrue(bind())
        val rates = CopyOnWriteArrayList<Long?>()
        val closed = CopyOnWriteArrayList<Long?>()
        run { repo.addServerListener(object : ServerListener {
            override fun onTrafficUpdate(txRate: Long?, rxRate: Long?, host: String?, cityId: Int?, abbreviation: String?, vpsId: Int?, isPremium: Boolean?, duration: Long) {
                rates += txRate
            }

            override fun onConnectionClosed(txRate: Long?, rxRate: Long?, txTotal: Long?, rxTotal: Long?, host: String?, cityId: Int?, abbreviation: String?, vpsId: Int?, isPremium: Boolean?, stopReason: Int, duration: Long) {
                closed += txTotal
            }
        }) }
        val realtime = CopyOnWriteArrayList<Int>()
        // Registered straight on the bound service's interface, to see its realtime counts
        // alongside the repository's own listeners.
        repo.getFirstServiceInterface()!!.registerCallback(object : SimpleRunningStateListener() {
            override fun onRealtimeTrafficUpdate(traffic: Traffic?, trafficLog: RealTimeTrafficLog?, delay: Long, count: Int) {
                realtime += count
            }
        })
        assertTrue(connect(proxy("DE")))
        // Writing 2048 bytes into the service's tun file produces traffic. The close report is
        // later expected to carry exactly that as txTotal.
        File(service.cacheDir, "tun").appendBytes(ByteArray(2048))
        // Waits for both a positive tx rate and a realtime count of 1 before stopping.
        until { rates.any { it!! > 0 } && 1 in realtime }
        run { repo.stopVpnService(context, 1) }
        until { closed.isNotEmpty() }
        assertEquals(listOf<Long?>(2048), closed)
    }
}

/*
 * Checks ConnectionConfig.Builder: which argument combinations it rejects with
 * IllegalArgumentException, what build keeps, where the built config goes, and that its host lists
 * reach a connected service. A built config becomes ConfigManager.currentConfig and is also held
 * by ConnectionStore, so clearing the current one still leaves a saved copy to read.
 */
package com.miderex.sdk.connection

import com.miderex.VpnTest
import com.miderex.sdk.exposed.model.Server
import common.LocalDns
import core.ConnectionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import z1.ConfigManager
import z1.MemoryDataProvider

@RunWith(RobolectricTestRunner::class)
class ConnectionConfigTest : VpnTest() {
    @Test
    fun builderChecksEachStrategySavesTheConfigAndItsHostRulesReachTheService() {
        // Each of these is refused: strategies 4 and 3 without their country or city, strategy 9
        // without a quick-connect server, a three-letter country, local DNS hosts without a host
        // list, and remote hosts with host mode 100. The last three throw at the setter, before
        // any build.
        listOf<() -> Any>(
            { ConnectionConfig.Builder(4).build() },
            { ConnectionConfig.Builder(3).build() },
            { ConnectionConfig.Builder(9).build() },
            { ConnectionConfig.Builder().country("DEU") },
            { ConnectionConfig.Builder().localDnsList(arrayListOf("l.test")) },
            { ConnectionConfig.Builder().proxyHostMode(100).remoteHostList(arrayListOf("r.test")) }
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        val quick = Server(5, "Berlin", "Germany", "DE", false, 7, "{}", "3", 1)
        assertEquals(quick, ConnectionConfig.Builder(9).quickConnectServer(quick).build().quickConnectServer)
        assertEquals(5, ConnectionConfig.Builder(3).city(quick).build().cityId)
        // Without premium servers in the list, isPremium is not taken.
        assertFalse(ConnectionConfig.Builder().isPremium(true).build().isPremium)

        // hostList is called twice and the saved list is the second one, so each call replaces the
        // list rather than adding to it.
        val config = ConnectionConfig.Builder(4).country("DE").groupId(2).proxyHostMode(100)
            .hostList(arrayListOf("a.test")).hostList(arrayListOf("a.test", "b.test")).localDnsList(arrayListOf("l.test"))
            .passRateConfig(0.5f, 0.1f, 0.9f).build()
        assertSame(config, ConfigManager.currentConfig)
        assertEquals(100, MemoryDataProvider.hostProxyMode)
        // With the current config cleared, the values below come from ConnectionStore's copy.
        ConfigManager.currentConfig = null
        val saved = ConnectionStore.config()!!
        // The saved dropRate is the first passRateConfig argument, 0.5.
        assertEquals(listOf("DE", 2, 4, 0.5f), listOf(saved.nationCode, saved.groupId, saved.connectStrategy, saved.dropRate))
        assertEquals(listOf("a.test", "b.test"), saved.hostList)

        assertTrue(bind())
        assertTrue(connect(proxy("DE")))
        // The tun2socks server bypasses both host-list entries and the local DNS host, and
        // LocalDns keeps the local DNS list separately.
        assertEquals(setOf("a.test", "b.test", "l.test"), service.tun2socksServer!!.bypassHosts)
        assertEquals(listOf("l.test"), LocalDns.INSTANCE.hardLocalDnsList)
    }
}

/*
 * Checks how the shared Gson instance reads a server-list JSON into AllServers2, and how the
 * list's helper figures behave. The private list helper parses one fixed document whose ts field
 * is now minus a given age, or 0 when the age is null, so the same content can probe each
 * freshness state. The first test follows that list from parsing through toServersList. The second
 * checks ping and quality figures and the 0/1 reading of booleans for a single city.
 */
package com.miderex.sdk

import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.PingVo
import com.miderex.sdk.connection.model.ServerQuality
import com.miderex.sdk.exposed.model.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MyGsonFactoryTest {
    /**
     * One hour in milliseconds, used to place list ages against the state thresholds.
     */
    private val hour = 3600 * 1000L

    /**
     * The first test shows the s array becoming normalServers tagged group 1, dp becoming
     * premiumServers with group 2, v becoming vipServers with 3 and a becoming adsServers with 4.
     */
    private fun list(age: Long?) = MyGsonFactory.gson.fromJson(
        """{"e":0,"cp":8388,"ts":${age?.let { System.currentTimeMillis() - it } ?: 0},
        "s":[{"cid":1,"cty":"Berlin","crty":"Germany","abrv":"DE","isp":true,"vps":[{"id":11,"conf":"c","ss":"2"},{"id":12}]}],
        "dp":[{"cid":2,"cty":"Paris","crty":"France","abrv":"FR","sl":[{"id":21}]}],
        "v":[{"cid":3,"cty":"Tokyo","abrv":"JP","vps":[{"id":31}]}],
        "a":[{"cid":4,"cty":"Oslo","abrv":"NO","vps":[{"id":41}]}]}""",
        AllServers2::class.java
    )

    @Test
    fun listSplitsEachCityPerServerAndTagsItsGroup() {
        val servers = list(0)
        // Berlin has two vps entries, so it yields two city objects, each holding one server: ids
        // 11 and 12.
        assertEquals(listOf(11, 12), servers.normalServers!!.map { it.serversList!!.single().serverId })
        assertTrue(servers.normalServers!!.all { it.isPremium && it.groupId == 1 && it.cityName == "Berlin" })
        assertEquals(listOf(true to 2), servers.premiumServers!!.map { it.isPremium to it.groupId })
        assertEquals(3, servers.vipServers!!.single().groupId)
        assertEquals(4, servers.adsServers!!.single().groupId)
        assertEquals("Berlin-11", servers.normalServers!![0].getDisplayCityName())

        val exposed = servers.toServersList()
        assertEquals(Server(1, "Berlin", "Germany", "DE", true, 11, "c", "2", 1), exposed.normalServers!![0])
        assertEquals(listOf(2), exposed.premiumServers!!.map { it.groupId })
        assertEquals(listOf(3), exposed.vipServers!!.map { it.groupId })

        assertEquals(
            listOf(AllServers2.LIST_INNER_30_MIN, AllServers2.LIST_INNER_ONE_DAY, AllServers2.LIST_INNER_THREE_DAY, AllServers2.LIST_OUT_DATED, AllServers2.LIST_NO_TIMESTAMP),
            listOf(0, 2 * hour, 48 * hour, 96 * hour, null).map { AllServers2.getListState(list(it)) }
        )
        assertTrue(AllServers2.hasAvailableServers(servers))
    }

    @Test
    fun pingAndQualityFiguresOfAServer() {
        assertEquals(27, PingVo(1, 1, 40).getRealRating())
        assertTrue(PingVo(1, 1).isAvailable() && PingVo(1, 1).isPremium())
        assertFalse(PingVo(0, 2).isAvailable() || PingVo(0, 2).isPremium())
        assertTrue(ServerQuality(50, 80).isOverLoaded())
        assertFalse(ServerQuality(50, 30).isOverLoaded())

        // Booleans may come as 0 and 1.
        val city = MyGsonFactory.gson.fromJson("""{"cid":1,"cty":"Berlin","isp":"1","groupId":1}""", CityWithOneServerVo::class.java)
        assertTrue(city.isPremium)
        assertTrue(city.needPing())
        // needPing stays true for a ping of -1 and turns false once a ping of 30 is set.
        city.testPing = -1
        assertTrue(city.needPing())
        city.testPing = 30
        assertFalse(city.needPing())
    }
}

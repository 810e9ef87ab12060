package core

import com.miderex.core.model.Proxy
import com.miderex.sdk.MyGsonFactory
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.model.Server
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Chooses a server from the list for a connection config: the group or tier it asks for, then its
 * city (strategy 3) or country (strategy 4), then the reachable server with the lowest ping.
 */
object ServerSelector {
    // First value: 0 no usable list, 1 no server fits, 2 chosen.
    suspend fun select(config: ConnectionConfig?, timeoutMillis: Long): Pair<Int, Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?> {
        val servers = ConnectionStore.servers()
        if (servers == null || !servers.isSuccess() || AllServers2.getListState(servers) == AllServers2.LIST_OUT_DATED) {
            return 0 to null
        }
        val triple = choose(servers, config, timeoutMillis) ?: return 1 to null
        return 2 to triple
    }

    suspend fun choose(servers: AllServers2, config: ConnectionConfig?, timeoutMillis: Long): Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>? {
        val group = when {
            config == null || config.groupId == -1 -> if (config?.isPremium == true) servers.premiumServers else servers.normalServers
            config.groupId == Server.GROUP_PREMIUM -> servers.premiumServers
            config.groupId == Server.GROUP_VIP -> servers.vipServers
            config.groupId == Server.GROUP_ADS -> servers.adsServers
            else -> servers.normalServers
        }
        val cities = group.orEmpty().filter {
            when (config?.connectStrategy) {
                3 -> it.cityId == config.cityId
                4 -> it.abbreviation.equals(config.nationCode, ignoreCase = true)
                else -> true
            }
        }.map { it to proxyOf(it, it.serversList?.firstOrNull()) }.filter { it.second != null }
        // A ping stays valid for ten minutes; a failed one (-1) is tried again.
        coroutineScope {
            cities.filter { it.first.needPing() }
                .map { (city, proxy) -> async(Dispatchers.IO) { city.testPing = ping(proxy!!, timeoutMillis) } }
                .awaitAll()
        }
        val (city, proxy) = cities.filter { it.first.testPing >= 0 }.minByOrNull { it.first.testPing } ?: return null
        return Triple(proxy, city, city.serversList?.firstOrNull())
    }

    // The proxy that a server's config describes, or null when it has none.
    fun proxyOf(city: CityWithOneServerVo, server: ServersList.Server?): Proxy? {
        val config = server?.config ?: return null
        return runCatching { MyGsonFactory.gson.fromJson(config, Proxy::class.java) }.getOrNull()?.apply {
            cityId = city.cityId
            vpsId = server.serverId
            abbreviation = city.abbreviation
            groupId = city.groupId
            isPremium = city.groupId == Server.GROUP_PREMIUM
        }
    }

    // Milliseconds to open a connection to the proxy, or -1.
    private fun ping(proxy: Proxy, timeoutMillis: Long): Int = try {
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(proxy.host, proxy.port), timeoutMillis.toInt()) }
        (System.currentTimeMillis() - start).toInt()
    } catch (e: Exception) {
        -1
    }
}

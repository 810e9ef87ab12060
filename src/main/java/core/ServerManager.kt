package core

import core.CommonEnv
import android.content.Context
import com.miderex.core.model.Proxy
import com.miderex.sdk.MyGsonFactory
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.model.Server
import common.ApplicationScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import z1.ConfigManager
import z1.SdkPreferences

class ServerManager {
    // Fetches the list from the list server and keeps it when it parses and reports success.
    suspend fun fetchServers(): AllServers2? = withContext(Dispatchers.IO) {
        val json = ServerListServer.fetch(CommonEnv.getContext()) ?: return@withContext null
        runCatching { MyGsonFactory.gson.fromJson(json, AllServers2::class.java) }.getOrNull()
            ?.takeIf { it.isSuccess() }
            ?.also { ConfigManager.instance.serverList = it }
    }

    // Fetches a fresh list and chooses from it for the current config.
    fun fetchServerAsync(context: CoroutineContext): Deferred<Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?> =
        ApplicationScope.async(context) {
            fetchServers()?.let { ServerSelector.choose(it, ConnectionStore.config(), 10000L) }
        }

    // The city and proxy of a server that the app chose itself.
    suspend fun resolveQuickServer(context: Context, listServer: ServersList.Server, server: Server): Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>? {
        val city = CityWithOneServerVo(server.cityId, arrayListOf(listServer), server.cityName, server.nation, server.abbreviation, null, server.groupId == Server.GROUP_PREMIUM, server.groupId)
        return Triple(ServerSelector.proxyOf(city, listServer), city, listServer)
    }

    companion object {
        private val instance = ServerManager()

        fun getInstance() = instance
    }
}

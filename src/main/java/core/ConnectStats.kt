/*
 * Keeps the current connect session as a key-value map. resetSession empties it and gives it a
 * fresh random id; the save and mark methods then write one key each. The status key is
 * overwritten by each mark, so it holds only the most recent state.
 */
package core

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The current connect session's figures. Its scope runs one step at a time, so the steps that a
 * connect launches are recorded in order.
 */
object ConnectStats : CoroutineScope by CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher()) {
    /**
     * A concurrent map lets the scope's thread and callers of the plain setServerSource and
     * setProgress write at the same time.
     */
    val session: MutableMap<String, Any> = ConcurrentHashMap()

    /**
     * Null until resetSession has run.
     */
    val sessionId: String?
        get() = session["sessionId"] as String?

    suspend fun resetSession() {
        // Clearing comes before the new id so that no key from the previous session carries over.
        session.clear()
        session["sessionId"] = UUID.randomUUID().toString()
    }

    suspend fun saveConnectCount(count: Int) = put("connectCount", count)
    suspend fun saveServersTime(time: Long) = put("serversTime", time)
    suspend fun saveCityId(cityId: Int) = put("cityId", cityId)
    suspend fun saveServerId(serverId: Int) = put("serverId", serverId)
    /**
     * City 12 and server 34 give "12/34"; a missing part shows as "null", as in "12/null".
     */
    suspend fun saveConnectedServer(triple: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>) =
        put("server", "${triple.second?.cityId}/${triple.third?.serverId}")
    suspend fun markConnecting() = put("status", "connecting")
    suspend fun markNoServer() = put("status", "no server")
    suspend fun markConnected() = put("status", "connected")
    suspend fun markConnectFailed() = put("status", "failed")
    suspend fun markSessionStart() = put("sessionStart", System.currentTimeMillis())
    fun setServerSource(source: Int) = put("serverSource", source)
    fun setProgress(progress: Int) = put("progress", progress)

    private fun put(key: String, value: Any) {
        session[key] = value
    }
}

/*
 * Reads the connect count, the server list and the connection config through ConfigManager.
 */
package core

import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.model.AllServers2
import z1.ConfigManager
import z1.ConfigTypeToken

object ConnectionStore {
    @Volatile
    var cachedConnectCount = -1

    /**
     * The stored count, 0 when none has been saved; it is separate from cachedConnectCount.
     */
    fun connectCount(): Int = ConfigManager.instance.preferences().getInt("ConnectCount", 0)

    fun servers(): AllServers2? = ConfigManager.instance.allServers()

    // The config built last, or the one saved by an earlier run.
    fun config(): ConnectionConfig? = ConfigManager.currentConfig
        ?: ConfigManager.instance.preferences().getString("currentConnectionConfig", null)?.let {
            // The parsed config is cached in ConfigManager.currentConfig, so later calls skip the
            // preferences lookup and the JSON parsing.
            ConfigManager.gsonLazy.value.fromJson<ConnectionConfig>(it, ConfigTypeToken().type)
        }?.also { ConfigManager.currentConfig = it }
}

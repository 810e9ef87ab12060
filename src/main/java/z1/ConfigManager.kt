package z1

import android.content.SharedPreferences
import com.google.gson.Gson
import com.miderex.sdk.MyGsonFactory
import com.miderex.sdk.analysis.model.LogConfig
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.model.AllServers2

/**
 * The SDK's configuration: the server list last fetched, the current connection config and the
 * log config.
 */
class ConfigManager {
    @Volatile
    var serverList: AllServers2? = null

    fun preferences(): SharedPreferences =
        (SdkPreferences.instance ?: SdkPreferences().also { SdkPreferences.instance = it }).prefs()

    fun allServers(): AllServers2? = serverList

    // The mode goes to the service with the next bind.
    fun applyProxyHostMode(mode: Int) {
        MemoryDataProvider.hostProxyMode = mode
    }

    companion object {
        @JvmStatic
        var configManager: ConfigManager? = null

        val instance: ConfigManager
            get() = configManager ?: synchronized(ConfigManager::class.java) {
                configManager ?: ConfigManager().also { configManager = it }
            }

        @Volatile
        var currentConfig: ConnectionConfig? = null

        val gsonLazy: Lazy<Gson> = lazy { MyGsonFactory.gson }

        // The log config stored as json under "logConfig", or null when none is stored.
        fun getLogConfig(): LogConfig? =
            instance.preferences().getString("logConfig", null)?.let { gsonLazy.value.fromJson(it, LogConfig::class.java) }
    }
}

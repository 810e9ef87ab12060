package com.miderex.sdk.connection

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.exposed.model.Server

import z1.ConfigManager
import z1.ConfigTypeToken
import z1.SdkPreferences

/**
 * Connection settings chosen by the user. [Builder.build] stores them as json
 * in the shared preferences.
 */
@Keep
class ConnectionConfig private constructor() {

    @SerializedName("nation")
    var nationCode: String? = null

    @SerializedName("isPremium")
    var isPremium: Boolean = false

    @SerializedName("cityId")
    var cityId: Int? = null

    @SerializedName("groupId")
    var groupId = -1

    @SerializedName("strategy")
    var connectStrategy = 1

    @SerializedName("dropRate")
    var dropRate:Float = 0.95f

    @SerializedName("errorRate")
    var errorRate:Float = 0.15f

    @SerializedName("tcpFailRate")
    var tcpFailRate:Float = 0.95f

    @SerializedName("hostList")
    var hostList = arrayListOf<String>()

    @SerializedName("remoteHostList")
    var remoteHostList = arrayListOf<String>()

    @SerializedName("localDnsList")
    var localDnsList = arrayListOf<String>()

    @SerializedName("proxyHostMode")
    var proxyHostMode: Int? = null

    @SerializedName("quickConnectServer")
    var quickConnectServer: Server? = null

    /**
     * Builder for [ConnectionConfig]
     */
    @Keep
    class Builder(private val connectStrategy: Int = 1) {
        /**
         * build() returns this same instance and stores it as ConfigManager.currentConfig. Calling
         * setters after build() therefore changes the returned and current config in memory, but
         * not the saved json.
         */
        private val config: ConnectionConfig = ConnectionConfig()

        /**
         * Configure destinated nation using and nation abbreviation
         * @param[nationAbbreviation] nation abbreviation with 2-letters
         * @see Server
         */
        fun country(nationAbbreviation: String): Builder {
            // Only the length is checked. Case and characters are kept as given.
            if (nationAbbreviation.length != 2) {
                throw IllegalArgumentException("nation abbreviation code must be 2 letters")
            }
            config.nationCode = nationAbbreviation
            return this
        }

        /**
         * Configure destinated nation using a [Server]
         * @param[server] from the Server List APIs
         * @see Server
         */
        fun country(server: Server): Builder {
            // Throws if the server has no abbreviation, so nationCode is never set to null here.
            config.nationCode = server.abbreviation
                    ?: throw IllegalArgumentException("server did not contains argument abbreviation")
            return this
        }

        fun city(cityId: Int): Builder {
            config.cityId = cityId
            return this
        }

        /**
         * Configure destinated server using a [Server]
         * @param[server] from the Server List APIs
         * @see Server
         */
        fun city(server: Server): Builder {
            config.cityId = server.cityId
            return this
        }

        /**
         * Configure groupId
         */
        fun groupId(groupId: Int): Builder {
            config.groupId = groupId
            return this
        }

        /**
         * Configure QuickConnectServer
         * @see Server
         */
        fun quickConnectServer(server: Server): Builder {
            config.quickConnectServer = server
            return this
        }

        // Only takes effect when the server list holds premium servers.
        fun isPremium(isPremium: Boolean): Builder {
            // The server list must already be loaded. With no list or no premium servers the call
            // does nothing and isPremium stays false.
            val servers: AllServers2? = ConfigManager.instance.allServers()
            if (!servers?.premiumServers.isNullOrEmpty()) {
                config.isPremium = isPremium
            }
            return this
        }

        /**
         * Adds the hosts that are not in the list yet.
         */
        fun hostList(newHostList: ArrayList<String>): Builder {
            // Duplicates are checked only against hosts already stored, not within the new list.
            // For example, stored [a] plus new [a, b, b] gives [a, b, b].
            val _hostList = arrayListOf<String>()
            newHostList.forEach {
                if(!config.hostList.contains(it)) {
                    _hostList.add(it)
                }
            }
            config.hostList.addAll(_hostList)
            return this
        }

        fun proxyHostMode(mode: Int): Builder {
            config.proxyHostMode = mode
            return this
        }

        // Requires proxy host mode 100 (black list).
        fun localDnsList(local: ArrayList<String>): Builder {
            // proxyHostMode(100) must be called on this builder before this method, or it throws.
            // Duplicates are handled as in hostList.
            if (config.proxyHostMode == null || config.proxyHostMode != 100) {
                throw IllegalArgumentException("Please call set the proxyHostMode to VpnManager.HOST_PROXY_MODE_BLACK_LIST first!")
            }
            val _localDnsList = arrayListOf<String>()
            local.forEach {
                if (!config.localDnsList.contains(it)) {
                    _localDnsList.add(it)
                }
            }
            config.localDnsList.addAll(_localDnsList)
            return this
        }

        // Requires proxy host mode 102 (transparent).
        fun remoteHostList(remote: ArrayList<String>): Builder {
            // proxyHostMode(102) must be called on this builder before this method, or it throws.
            if (config.proxyHostMode == null || config.proxyHostMode != 102) {
                throw IllegalArgumentException("Please call set the proxyHostMode to VpnManager.HOST_PROXY_MODE_TRANSPARENT first!")
            }
            val _remoteHostList = arrayListOf<String>()
            remote.forEach {
                if (!config.remoteHostList.contains(it)) {
                    _remoteHostList.add(it)
                }
            }
            config.remoteHostList.addAll(_remoteHostList)
            return this
        }

        /**
         * No range check is done. The defaults are 0.95, 0.15 and 0.95.
         */
        fun passRateConfig(dropRate: Float, errorRate: Float, tcpFailRate: Float): Builder {
            config.dropRate = dropRate
            config.errorRate = errorRate
            config.tcpFailRate = tcpFailRate
            return this
        }

        /**
         * Be sure obey these rules below:
         * 1, If [connectStrategy] is 4, then [country] must be called
         * 2, If [connectStrategy] is 3, then [city] must be called
         * 3, If [connectStrategy] is 9, then [quickConnectServer] must be called
         * @return the [ConnectionConfig], also saved as json in shared preferences
         */
        fun build(): ConnectionConfig {
            // The strategy from the Builder constructor always overwrites the field, so the checks
            // below see it.
            config.connectStrategy = connectStrategy
            if (connectStrategy == 4) {
                if (config.nationCode.isNullOrEmpty()) {
                    throw IllegalArgumentException("please call Builder.country() first!")
                }
            }
            if (connectStrategy == 3) {
                if (config.cityId == null) {
                    throw IllegalArgumentException("please call Builder.city() first!")
                }
            }
            if(config.connectStrategy == 9) {
                if (config.quickConnectServer == null)
                    throw IllegalArgumentException("Please call Builder.quickConnectServer() first!")
            }
            // The in-memory config is replaced before saving, so it is already current if
            // serialization throws.
            ConfigManager.currentConfig = config
            val json = ConfigManager.gsonLazy.value.toJson(config, ConfigTypeToken().type)
            // If edit() returns null, nothing is saved and no error is raised. apply() writes
            // asynchronously.
            sdkPreferences().prefs().edit()?.putString("currentConnectionConfig", json)?.apply()
            // The proxy host mode is applied only when it was set. Otherwise the current mode is
            // left as it is.
            config.proxyHostMode?.let { ConfigManager.instance.applyProxyHostMode(it) }
            return config
        }

        // Lazily creates the shared preferences holder with double-checked locking.
        private fun sdkPreferences(): SdkPreferences {
            if (SdkPreferences.instance == null) {
                synchronized(SdkPreferences::class.java) {
                    if (SdkPreferences.instance == null) {
                        SdkPreferences.instance = SdkPreferences()
                    }
                }
            }
            return SdkPreferences.instance!!
        }
    }
}

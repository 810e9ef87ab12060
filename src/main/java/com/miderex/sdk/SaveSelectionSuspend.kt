/*
 * Saves the triple's proxy and city as JSON strings in the shared ConfigManager preferences, under
 * the keys UserSelectProxy and UserSelectServer2, creating ConfigManager on first use.
 */
package com.miderex.sdk

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import z1.ConfigManager
import z1.SdkPreferences

class SaveSelectionSuspend(private val triple: Triple<Proxy?, CityWithOneServerVo, ServersList.Server?>) {
    fun invoke() {
        val first = triple.first
        // Lazily creates the shared ConfigManager instance
        if (ConfigManager.configManager == null) {
            // The second null check inside the lock stops a thread that waited from replacing an
            // instance another thread has just created.
            synchronized(ConfigManager::class.java) {
                if (ConfigManager.configManager == null) {
                    ConfigManager.configManager = ConfigManager()
                }
            }
        }
        val configManager = ConfigManager.configManager!!
        val editor = configManager.preferences().edit()
        val sdkPreferences = SdkPreferences.instance
        // apply queues the write and returns without waiting for it to reach disk.
        editor.putString("UserSelectProxy", sdkPreferences.gson().toJson(first)).apply()
        val second = triple.second
        // Repeats the same lazy creation before the second write.
        if (ConfigManager.configManager == null) {
            synchronized(ConfigManager::class.java) {
                if (ConfigManager.configManager == null) {
                    ConfigManager.configManager = ConfigManager()
                }
            }
        }
        val configManager1 = ConfigManager.configManager!!
        // commit writes synchronously, so this call waits for the disk on the calling thread,
        // unlike the apply above.
        configManager1.preferences().edit().putString("UserSelectServer2", sdkPreferences.gson().toJson(second)).commit()
    }
}

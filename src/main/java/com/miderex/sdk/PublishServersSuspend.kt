/*
 * Tells every registered server listener about the selected city by building a Server from the
 * triple's second element.
 */
package com.miderex.sdk

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.model.Server

class PublishServersSuspend(
    private val repository: VpnRepository,
    private val triple: Triple<Proxy?, CityWithOneServerVo, ServersList.Server?>,
) {
    fun invoke() {
        // Each listener gets its own new Server from the city's fields and its first server entry;
        // with a null or empty list the id falls back to -1, and config and rating are null.
        repository.serverListeners.forEach { listener ->
            listener.onServersUpdated(
                Server(
                    triple.second.cityId,
                    triple.second.cityName,
                    triple.second.nation,
                    triple.second.abbreviation,
                    triple.second.isPremium,
                    triple.second.serversList?.firstOrNull()?.serverId ?: -1,
                    triple.second.serversList?.firstOrNull()?.config,
                    triple.second.serversList?.firstOrNull()?.rating,
                    triple.second.groupId)
            )
        }
    }
}

/*
 * Builds text with the city name from the triple's second element and its first element, the
 * proxy; a null proxy prints as null.
 */
package com.miderex.sdk

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

class ProxyInfoText(private val triple: Triple<Proxy?, CityWithOneServerVo, ServersList.Server?>) :
    () -> Any {
    override fun invoke(): Any {
        return "${triple.second.cityName}'s proxy server is=${triple.first}"
    }

}

/*
 * Logs only the first result's string map: its entry count and its key=value pairs, space-joined.
 */
package com.miderex.core

import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos

private class ProxyResultLog(val results: List<Triple<Proxy, ProxyQos, HashMap<String, String>>>) {
    operator fun invoke(): String {
        // With an empty results list, both count and host are null and print as null.
        val count = results.getOrNull(0)?.third?.entries?.size
        val host = results.getOrNull(0)?.third?.entries?.joinToString(" ", transform = { "${it.key}=${it.value}" })
        return "get return ($count)host=$host"
    }
}

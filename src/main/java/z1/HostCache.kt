package z1

import java.util.concurrent.ConcurrentHashMap

/** The service's host to address cache. */
class HostCache {
    val hosts: MutableMap<String, String> = ConcurrentHashMap()

    companion object {
        private val instance = HostCache()

        fun getInstance() = instance
    }
}

// Stand-in for the engine's QoS and ping probes, native code that sends DNS queries through each
// proxy. Here a ping times a plain TCP connection to the proxy, and the QoS figures come from a
// row of such pings and a lookup of the proxy's host.
package z1

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class QosDispatcherGroup(private val timeoutMillis: Int = 1000) {
    // Milliseconds to connect, or -1.
    fun ping(host: String?, port: Int): Int = try {
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMillis) }
        (System.currentTimeMillis() - start).toInt()
    } catch (e: Exception) {
        -1
    }

    // Metrics [drop rate, error rate, jitter, median ping, status 0..2] and the host's address.
    fun measure(host: String?, pings: List<Int>): Pair<List<Number>, HashMap<String, String>> {
        val times = pings.filter { it >= 0 }.sorted()
        val address = runCatching { InetAddress.getByName(host).hostAddress }.getOrNull()
        val hosts = HashMap<String, String>()
        if (host != null && address != null) hosts[host] = address
        val metrics = listOf(
            1f - times.size.toFloat() / pings.size,
            if (address == null) 1f else 0f,
            if (times.isEmpty()) 0f else (times.last() - times.first()).toFloat(),
            times.getOrNull(times.size / 2)?.toFloat() ?: timeoutMillis.toFloat(),
            2f * times.size / pings.size
        )
        return metrics to hosts
    }
}

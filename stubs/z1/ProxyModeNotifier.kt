// Stand-in for the engine side of the proxy-mode notifier: the engine reports the routing mode it
// runs (1 bypass list, 4 white list) once host rules are applied. Tun2socksServer reports here.
package z1

import java.util.concurrent.CopyOnWriteArrayList

object ProxyModeNotifier {
    interface Listener {
        fun onModeChanged(mode: Int)
    }

    val listeners: MutableList<Listener> = CopyOnWriteArrayList()

    fun report(mode: Int) {
        listeners.forEach { it.onModeChanged(mode) }
    }
}

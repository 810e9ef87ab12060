// Stand-in for the engine side of the proxy-mode notifier: the engine reports the routing mode it
// runs (1 bypass list, 4 white list) once host rules are applied. Tun2socksServer reports here; a
// listener added later is told the last mode at once.
package z1

import java.util.concurrent.CopyOnWriteArrayList

object ProxyModeNotifier {
    interface Listener {
        fun onModeChanged(mode: Int)
    }

    @Volatile
    private var mode = 0

    val listeners: MutableList<Listener> = object : CopyOnWriteArrayList<Listener>() {
        override fun add(element: Listener): Boolean = super.add(element).also {
            if (mode != 0) element.onModeChanged(mode)
        }
    }

    fun report(mode: Int) {
        this.mode = mode
        listeners.forEach { it.onModeChanged(mode) }
    }
}

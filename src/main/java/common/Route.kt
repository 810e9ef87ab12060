package common

import java.util.concurrent.CopyOnWriteArrayList

/** Address ranges routed into the tunnel; with none, the tunnel takes every address. */
class Route {
    val hardIncludeIpRoutes: MutableList<String> = CopyOnWriteArrayList()

    companion object {
        @JvmField
        val INSTANCE = Route()
    }
}

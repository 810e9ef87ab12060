package z1

import com.miderex.sdk.exposed.model.Server

/** The app's listener for the chosen server and for the traffic of the running session. */
interface ServerListener {
    fun onServersUpdated(server: Server) {}

    fun onTrafficUpdate(txRate: Long?, rxRate: Long?, host: String?, cityId: Int?, abbreviation: String?, vpsId: Int?, isPremium: Boolean?, duration: Long) {}

    fun onConnectionClosed(
        txRate: Long?, rxRate: Long?, txTotal: Long?, rxTotal: Long?, host: String?, cityId: Int?,
        abbreviation: String?, vpsId: Int?, isPremium: Boolean?, stopReason: Int, duration: Long
    ) {}
}

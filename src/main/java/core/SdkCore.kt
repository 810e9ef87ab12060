/*
 * One shared instance holds a connect-start timestamp and a provider that builds a realtime
 * traffic log from the current session. Callers reach both through getInstance(). The provider's
 * log stays null until its refresh has run at least once.
 */
package core

import com.miderex.core.model.RealTimeTrafficLog

class SdkCore {
    /**
     * startTime is volatile, so a value written on one thread is seen by readers on another; it is
     * 0 until set.
     */
    class ConnectTiming {
        @Volatile
        var startTime = 0L
    }

    /** Builds the realtime traffic log of the current session from its figures. */
    class TrafficLogProvider {
        @Volatile
        var log: RealTimeTrafficLog? = null

        /**
         * refresh is a lambda field, so it can be handed out as a callback, and each call replaces
         * log with a new snapshot. The strategy flag is 1 only for connectStrategy 1, and the
         * split flag is 0 only for split mode 2; for example, splitMode 0 gives 1.
         */
        val refresh: () -> Unit = {
            val session = ConnectStats.session
            log = RealTimeTrafficLog(
                session["cityId"] as Int?,
                session["serverId"] as Int?,
                if (ConnectionStore.config()?.connectStrategy == 1) 1 else 0,
                if (VpnSettings.splitMode() == 2) 0 else 1,
                ConnectStats.sessionId,
                ConnectionStore.connectCount()
            )
        }
    }

    private val timing = ConnectTiming()
    private val provider = TrafficLogProvider()

    fun connectTiming(): ConnectTiming? = timing

    fun trafficLogProvider(): TrafficLogProvider? = provider

    companion object {
        private val instance = SdkCore()

        fun getInstance() = instance
    }
}

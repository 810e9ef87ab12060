/*
 * Runs one countdown on the main looper, and its expiry closes the player.
 */
package common

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import lib.feature.player.core.media.control.PlayerController

/** Closes the player when the chosen time has passed, on the app's clock. */
object SleepTimer {
    val instance get() = this
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The elapsedRealtime value at which the timer fires, or 0 when it is idle.
     */
    private var endsAt = 0L
    private val expire = Runnable {
        endsAt = 0L
        PlayerController.getInstance().close(false)
    }

    fun isRunning() = endsAt > 0L

    fun start(millis: Long) {
        // Removing the pending expiry first means a restart replaces the old countdown and never
        // adds a second one.
        handler.removeCallbacks(expire)
        endsAt = SystemClock.elapsedRealtime() + millis
        handler.postDelayed(expire, millis)
    }

    fun cancel() {
        handler.removeCallbacks(expire)
        endsAt = 0L
    }

    /**
     * If the timer starts with 60000 at 1000 ms, then at 31000 ms it returns 30000; it never goes
     * below 0.
     */
    fun remainingTime() = if (isRunning()) (endsAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L) else 0L
}

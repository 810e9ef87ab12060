/*
 * Formats a duration as minutes:seconds, or as hours:minutes:seconds.
 */
package shared

import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeFormatter {
    /** 75 seconds is "01:15", 3725 seconds "1:02:05". */
    fun formatDuration(duration: Long, unit: TimeUnit): String {
        val seconds = unit.toSeconds(duration)
        val h = seconds / 3600
        // For 3725 seconds: h = 1, the 125 seconds left give m = 2, and s = 5.
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%02d:%02d", m, s)
    }
}

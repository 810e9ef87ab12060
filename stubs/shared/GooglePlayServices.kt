package shared

import android.content.Context

/**
 * Stand-in for Google Play services' availability check, which isn't on this machine: it reports
 * the status a test gives (0 is available), else "missing".
 */
class GooglePlayServices private constructor() {
    companion object {
        private val instance = GooglePlayServices()
        var statusForTest = 1

        fun instance() = instance
    }

    @Suppress("UNUSED_PARAMETER")
    fun isAvailable(context: Context) = statusForTest
}

package com.valvatec.logic

/** The app lock's hook: a trip to another app (a file chooser) that must not lock the app on return. */
object ReLockHelper {
    /** Read and reset by the app lock when the app comes back. */
    var skipNext = false

    fun skipNextLock() {
        skipNext = true
    }
}

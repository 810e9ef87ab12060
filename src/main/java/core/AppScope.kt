package core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app-wide coroutine scope: lives as long as the process, on the main thread. */
object AppScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun getScope(): CoroutineScope = scope

    fun scope(): CoroutineScope = scope
}

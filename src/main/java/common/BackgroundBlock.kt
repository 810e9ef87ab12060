package common

import core.ServerManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Refreshes the server list in the background while the server is being changed. */
class BackgroundBlock(private val completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ServerManager.getInstance().fetchServers()
    }
}

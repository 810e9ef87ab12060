/*
 * Suspends until the repository's reconnect channel delivers a value, then returns it.
 */
package com.miderex.sdk

class AwaitReconnectSuspend(
   private val repository: VpnRepository,
) {
    suspend fun invoke() = repository.reconnectChannel.receive()
}

/*
 * Suspends until the repository's started channel delivers a value, then returns it.
 */
package com.miderex.sdk

class AwaitStartedSuspend(
    private val repository: VpnRepository,
) {
    suspend fun invoke() = repository.startedChannel.receive()
}

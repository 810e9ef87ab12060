/*
 * Builds a log line carrying the message of a semaphore release exception.
 */
package com.miderex.core

private class ReleaseSemaphoreErrorLog(val e: Exception) {
    operator fun invoke() = "release semaphore error=${e.message}"
}

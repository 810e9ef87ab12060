/*
 * Runs as an extension on a coroutine scope: it asks the service to kill old processes and logs a
 * message if that fails.
 */
package com.miderex.core

import kotlinx.coroutines.CoroutineScope

class ClearOldProcessCoroutine(private val service: BaseVpnService) {
    suspend operator fun CoroutineScope.invoke() {
        if (!service.killAllOldProcess()) {
            BaseVpnService.TAG.infoLog(ClearOldProcessErrorLog)
        }
    }
}

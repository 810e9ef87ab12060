/*
 * Shows the connecting notification only if notifications are enabled and the all-time
 * notification has already been shown.
 */
package com.miderex.core

import kotlinx.coroutines.CoroutineScope

internal suspend fun BaseVpnService.showNotification() {
    if (enableNotification && hasShownAllTimeNotification) {
        showConnectingNotification(mConfigureIntent)
    }
}

class ShowNotificationCoroutine(private val service: BaseVpnService) {
    suspend operator fun CoroutineScope.invoke() {
        // Calls the one-argument showNotification overload, which is not the gated extension
        // above.
        service.showNotification(service.mConfigureIntent)
    }
}

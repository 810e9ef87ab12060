package com.miderex.core

import kotlinx.coroutines.CoroutineScope

/**
 * Shows the notification with the service's current configure intent, read when this runs.
 */
class ShowNotificationCoroutine(private val service: BaseVpnService) {
    suspend operator fun CoroutineScope.invoke() {
        service.showNotification(service.mConfigureIntent)
    }
}

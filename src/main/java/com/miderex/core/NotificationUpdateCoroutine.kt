/*
 * Stores the notification flag on the service, then either redraws the keep-alive notification or
 * removes the foreground notification.
 */
package com.miderex.core

import android.app.NotificationManager
import android.content.Context

// toggles the keep-alive notification
suspend fun BaseVpnService.notificationUpdateCoroutine(enableNotification: Boolean, serviceInterfaceImpl: BaseVpnService.IToyVpnServiceInterfaceImpl) {
    this.enableNotification = enableNotification
    // The notification is redrawn only if one was already shown; otherwise, or when disabled, it
    // is cancelled by its ID.
    if (enableNotification && hasShownAllTimeNotification) {
        // A runningState of 2 keeps the initial content text; any other state shows a
        // tap-to-connect prompt.
        showKeepAliveNotification(mConfigureIntent, if (serviceInterfaceImpl.runningState == 2) initialNotificationContent else "Tap to connect", false)
    } else {
        @Suppress("DEPRECATION")
        stopForeground(true)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(BaseVpnService.ONGOING_NOTIFICATION_ID)
    }
}

package com.miderex.core

private suspend fun BaseVpnService.showNotification() {
    // The connecting notification is shown only when both flags are true.
    if (enableNotification && hasShownAllTimeNotification) {
        showConnectingNotification(mConfigureIntent)
    }
}

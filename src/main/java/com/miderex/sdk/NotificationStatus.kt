package com.miderex.sdk

import z1.SdkPreferences

/**
 * Describes the notification switches stored in the SDK preferences.
 */
object NotificationStatus : () -> String {
    override fun invoke(): String {
        // A stored 1 is reported as enabled=false; any other value, including the default 0 for a
        // missing key, reports true. The daemon switch defaults to true.
        val enableNotification = sdkPreferences().prefs().getInt("enableNotification", 0)
        return "enable notification=${enableNotification != 1} daemon notification=${sdkPreferences().prefs().getBoolean("daemonNotification", true)}"
    }

    // Lazily creates the shared preferences holder with double-checked locking.
    private fun sdkPreferences(): SdkPreferences {
        if (SdkPreferences.instance == null) {
            synchronized(SdkPreferences::class.java) {
                if (SdkPreferences.instance == null) {
                    SdkPreferences.instance = SdkPreferences()
                }
            }
        }
        return SdkPreferences.instance!!
    }

}

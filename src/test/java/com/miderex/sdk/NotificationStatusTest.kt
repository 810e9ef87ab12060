/*
 * Checks that NotificationStatus() builds its text from two preferences. With neither set, both
 * read true. After enableNotification is stored as 1 and daemonNotification as false, both read
 * false.
 */
package com.miderex.sdk

import com.miderex.VpnTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationStatusTest : VpnTest() {
    @Test
    fun statusReadsBothNotificationPreferences() {
        assertEquals("enable notification=true daemon notification=true", NotificationStatus())
        prefs().edit().putInt("enableNotification", 1).putBoolean("daemonNotification", false).commit()
        assertEquals("enable notification=false daemon notification=false", NotificationStatus())
    }
}

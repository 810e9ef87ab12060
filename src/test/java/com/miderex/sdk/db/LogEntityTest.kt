/*
 * Checks where LogEntity records are sent and that a traffic session is written to the Log table.
 * Without a logConfig preference, the URL uses localhost. With one, trailing slashes are dropped
 * from its host and each known type gets its own path, while an unknown type gets no URL at all.
 */
package com.miderex.sdk.db

import com.miderex.VpnTest
import com.miderex.core.analyse.Traffic
import com.miderex.sdk.db.entity.LogEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogEntityTest : VpnTest() {
    @Test
    fun logRecordsPointAtTheLogHostAndAreStored() {
        assertEquals("http://localhost/act", LogEntity("sdkInitCount", "{}").url)
        prefs().edit().putString("logConfig", """{"host":"https://logs.test//"}""").commit()
        assertEquals(
            listOf("/act", "/cstart", "/api", "/conn", "/con2", "/disc").map { "https://logs.test$it" } + listOf(null),
            listOf("sdkInitCount", "connectStart", "apiCall", "connOverview", "realtimeTraffic", "disconnect", "other").map { LogEntity(it, "").url }
        )

        // Logging a session with reason 35 stores one disconnect row whose JSON holds the reason
        // and the 300 transmitted bytes.
        run { repo.logTrafficSession(Traffic(1, 2, 300, 400), 35) }
        AppDatabase.getInstance(context).openHelper.readableDatabase.query("SELECT t_qq_1, t_qq_2 FROM Log").use {
            assertTrue(it.moveToFirst())
            assertEquals("disconnect", it.getString(0))
            assertTrue(it.getString(1).contains("\"reason\":35") && it.getString(1).contains("\"txTotal\":300"))
        }
    }
}

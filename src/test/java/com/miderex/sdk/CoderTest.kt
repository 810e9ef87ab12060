/*
 * Checks the SDK's Coder: text sealed with a key decodes back with that key, a keyless encodeAsync
 * payload decodes with the literal key used below, and the signature check throws
 * IllegalStateException in the test environment.
 */
package com.miderex.sdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoderTest {
    @Test
    fun payloadsRoundTripAndTheSignatureCheckRefuses() {
        val context = RuntimeEnvironment.getApplication()
        runBlocking {
            // The sealed text must differ from the input and decode back with the same key.
            val sealed = Coder.encodeSync(context, "server list", "key-1", true)
            assertNotEquals("server list", sealed)
            assertEquals("server list", Coder.decodeAsync(context, sealed, "key-1").await())
            assertEquals("x", Coder.decodeAsync(context, Coder.encodeAsync(context, "x").await(), "YOUR_AES_KEY").await())
        }
        // The message format is name-[list] followed by "check signature failed!".
        val refused = assertThrows(IllegalStateException::class.java) {
            Coder.checkSignatureOrThrow(context, context.assets, "main", listOf(1))
        }
        assertEquals("main-[1] check signature failed!", refused.message)
    }
}

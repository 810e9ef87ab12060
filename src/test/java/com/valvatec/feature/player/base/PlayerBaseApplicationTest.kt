/*
 * Starts the app as PlayerBaseApplication through @Config and checks that starting hands that same
 * application instance to the PlayerSdk singleton.
 */
package com.valvatec.feature.player.base

import org.robolectric.RuntimeEnvironment
import common.PlayerSdk
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlayerBaseApplication::class)
class PlayerBaseApplicationTest {
    @Test
    fun startInitialisesThePlayerSdk() {
        assertSame(RuntimeEnvironment.getApplication(), PlayerSdk.instance.application)
    }
}

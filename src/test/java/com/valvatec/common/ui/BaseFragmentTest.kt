/*
 * Checks navigation through WheelKit between the lucky wheel and the redeem screen. WheelKit.reset
 * runs before each test, and the check-in time is saved before the kit is built. Tapping the
 * credits layout on the wheel moves to redeemFragment; after that, a navigate call from the wheel,
 * which is no longer the current screen, leaves the destination unchanged. Two back presses
 * through the activity's OnBackPressedDispatcher return first to the wheel, then to the start
 * destination.
 */
package com.valvatec.common.ui

import com.valvatec.R
import com.valvatec.page.wheel.LuckyWheelFragment
import com.valvatec.page.wheel.WheelKit
import core.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseFragmentTest {
    @Before
    fun setUp() = WheelKit.reset()

    @Test
    fun backPopsToThePreviousScreenAndOnlyTheCurrentScreenNavigates() {
        AppSettings.saveCheckInTime(RuntimeEnvironment.getApplication())
        val kit = WheelKit()
        // The start destination is read before anything is opened, so the last back press can be
        // compared with it.
        val start = kit.nav.currentDestination!!.id
        val wheel = kit.open(R.id.luckyWheelFragment) as LuckyWheelFragment
        kit.click(wheel.requireView(), R.id.layout_credits)
        assertEquals(R.id.redeemFragment, kit.nav.currentDestination!!.id)

        // The wheel is no longer shown, so its own navigation does nothing.
        wheel.navigate(R.id.action_to_redeemFragment)
        WheelKit.idle()
        assertEquals(R.id.redeemFragment, kit.nav.currentDestination!!.id)

        // Goes through the dispatcher, as a system back would, and idles so the navigation
        // completes before the destination is read.
        kit.activity.onBackPressedDispatcher.onBackPressed()
        WheelKit.idle()
        assertEquals(R.id.luckyWheelFragment, kit.nav.currentDestination!!.id)
        kit.activity.onBackPressedDispatcher.onBackPressed()
        WheelKit.idle()
        assertEquals(start, kit.nav.currentDestination!!.id)
    }
}

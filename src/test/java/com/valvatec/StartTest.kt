/*
 * Checks that MainActivity opens on the cloudActiveFragment destination. It also checks that
 * navigating to redeemFragment, looked up by resource name as AppStart does, becomes current once
 * the main looper has run.
 */
package com.valvatec

import android.os.Looper
import androidx.navigation.Navigation
import com.valvatec.page.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityShowsTheStartDestinationAndOpensANamedOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
        assertEquals(R.id.cloudActiveFragment, nav.currentDestination!!.id)

        // The id is found by name, so this follows the same lookup a named-destination run of
        // AppStart uses.
        nav.navigate(activity.resources.getIdentifier("redeemFragment", "id", activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.redeemFragment, nav.currentDestination!!.id)
    }
}

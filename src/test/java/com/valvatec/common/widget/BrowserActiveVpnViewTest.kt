/*
 * Checks BrowserActiveVpnView, the view shown over a page that failed to load, together with
 * VpnApp's VPN stubs. Tapping its button asks for VPN permission: on refusal the view shows the
 * site as blocked and VpnHelper stays in limit mode; once permission is granted, tapping again
 * leaves limit mode, hides the button, waits for the connection, then reloads the stored error URL
 * once through the callback. The test finally waits until the service's hostProxyMode reaches 100.
 */
package com.valvatec.common.widget

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.valvatec.R
import com.valvatec.browser.VaultWebView
import com.valvatec.vpn.VpnApp
import com.valvatec.vpn.VpnHelper
import core.FeatureSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BrowserActiveVpnViewTest {
    @Test
    fun fixShowsTheSiteBlockedOnRefusalElseTurnsOnGlobalModeAndReloadsThePageOnceConnected() {
        val vpn = VpnApp()
        try {
            val blocked = BrowserActiveVpnView(vpn.activity)
            val reloads = mutableListOf<String>()
            // The URL set here is the one handed to the callback when the page is reloaded.
            blocked.setErrorUrl("https://blocked.example/page")
            blocked.setCallBack { reloads += it }
            // The view is attached to a VaultWebView before any tap.
            blocked.onAttachWebView(VaultWebView(vpn.activity))
            val title = blocked.findViewById<TextView>(R.id.tipsTitle)
            val fix = blocked.findViewById<View>(R.id.fixBtn)

            fix.performClick()
            assertEquals("Connecting...", title.text.toString())
            // Refusing the permission changes the title from Connecting... to The site blocked!,
            // keeps the button visible and limit mode on.
            vpn.grant(false)
            assertEquals("The site blocked!", title.text.toString())
            assertTrue(fix.isVisible && VpnHelper.isLimitMode())

            // The VPN was allowed meanwhile.
            ShadowVpnService.setPrepareResult(null)
            fix.performClick()
            // The second tap leaves limit mode and hides the button at once, before the connection
            // is made.
            assertFalse(VpnHelper.isLimitMode() || fix.isVisible)
            vpn.until { FeatureSwitch.isConnected() }
            // Advances VpnApp by 1 so the reload posted after connecting runs; the callback gets
            // the error URL exactly once.
            vpn.idleFor(1)
            assertEquals(listOf("https://blocked.example/page"), reloads)
            assertEquals("Reloading...", title.text.toString())
            assertEquals("VPN connection is successful !", ShadowToast.getTextOfLatestToast())
            vpn.until { vpn.service.hostProxyMode == 100 }
        } finally {
            vpn.close()
        }
    }
}

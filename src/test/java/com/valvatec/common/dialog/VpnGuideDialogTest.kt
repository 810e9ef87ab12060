/*
 * Checks VpnGuideDialog against a VpnApp built with a remote config that sets is_enforce to 1 for
 * the guide dialog. Each test dialog records what its callback receives together with
 * FeatureSwitch.isConnecting() at that moment. A refused permission request gives false with no
 * connect under way; an allowed one gives true while connecting, after which the test waits for
 * FeatureSwitch.isConnected(). VpnApp is closed in finally so its state does not leak into other
 * tests.
 */
package com.valvatec.common.dialog

import android.view.KeyEvent
import android.view.View
import com.valvatec.R
import com.valvatec.vpn.VpnApp
import core.FeatureSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnGuideDialogTest {
    @Test
    fun continueAsksThePermissionThenConnectsThenCallsBackAndTheEnforcedGuideKeepsBack() {
        val vpn = VpnApp(config = """{"vpn_control":{"vpn_guide_dialog_control":{"is_enforce":1}}}""")
        try {
            // Each answer with whether a connect was under way when it came.
            val answers = mutableListOf<String>()
            // A local function, so each call builds and shows a new dialog with the same recording
            // callback.
            fun guide() = VpnGuideDialog { answers += "$it ${FeatureSwitch.isConnecting()}" }.setFrom("home")
                .also { it.show(vpn.activity.supportFragmentManager); vpn.idle() }

            val refused = guide()
            vpn.tap(refused.requireView().findViewById<View>(R.id.btn_continue))
            // Continue dismisses the dialog before the permission answer comes, so the later
            // callback runs after the dialog is gone.
            assertFalse(refused.isAdded)
            vpn.grant(false)
            assertEquals(listOf("false false"), answers)

            val allowed = guide()
            // A full back press, key down then key up, sent straight to the dialog's window; with
            // is_enforce set the dialog stays showing.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                allowed.requireDialog().dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            }
            vpn.idle()
            assertTrue(allowed.requireDialog().isShowing)
            vpn.tap(allowed.requireView().findViewById<View>(R.id.btn_continue))
            // Allowing the permission starts a connect, so the callback sees true and
            // isConnecting() is already true.
            vpn.grant(true)
            assertEquals(listOf("false false", "true true"), answers)
            vpn.until { FeatureSwitch.isConnected() }
        } finally {
            vpn.close()
        }
    }
}

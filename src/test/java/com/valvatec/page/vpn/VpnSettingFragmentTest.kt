/*
 * Exercises the VPN settings screen through VpnApp: connecting and disconnecting from the status
 * row, switching between safe and global modes, surviving a recreate, the subscription gate for US
 * users, and the settings popup with the VIP banner. Each test calls open, which stores the VpnApp
 * and the opened page in fields, and tearDown closes that VpnApp after every test. Background work
 * is awaited with vpn.until on FeatureSwitch or on the service's fields, then vpn.idle lets the
 * screen catch up. Dialogs are found by type among the page's child fragments, the last one
 * winning.
 */
package com.valvatec.page.vpn

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.valvatec.R
import com.valvatec.feature.common.widget.CheckableImageView
import com.valvatec.page.subscribe.SubscribeSuccessDialog
import com.valvatec.vpn.VpnApp
import com.valvatec.vpn.VpnHelper
import core.AppSettings
import core.FeatureSwitch
import core.Subscription
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The VPN settings screen, opened through MainActivity's graph. */
@RunWith(RobolectricTestRunner::class)
class VpnSettingFragmentTest {
    /**
     * Set by open; tearDown reads it, so every test must call open.
     */
    private lateinit var vpn: VpnApp
    private lateinit var page: VpnSettingFragment

    @After
    fun tearDown() = vpn.close()

    private fun open(app: VpnApp) {
        vpn = app
        page = vpn.open(R.id.vpnSettingFragment)
    }

    private fun <T : View> view(id: Int): T = page.requireView().findViewById(id)

    /**
     * Gives the last attached fragment of that type, or null, so a dismissed dialog reads as null.
     */
    private inline fun <reified T : Fragment> dialog(): T? =
        page.childFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    private fun text(dialog: Fragment, id: Int) = dialog.requireView().findViewById<TextView>(id).text.toString()

    private fun tapIn(dialog: Fragment?, id: Int) = vpn.tap(dialog!!.requireView().findViewById(id))

    /**
     * Visibility of the safe then the global mode mask, compared as a pair.
     */
    private fun masks() = listOf(view<View>(R.id.safe_mode_mask).isVisible, view<View>(R.id.global_mode_mask).isVisible)

    /**
     * Reads the private popupWindow field by reflection; null means no popup is open. Renaming
     * that field breaks this helper.
     */
    private fun popup() = VpnSettingFragment::class.java.getDeclaredField("popupWindow")
        .apply { isAccessible = true }.get(page) as PopupWindow?

    @Test
    fun statusRowConnectsShowsTheStateAndDisconnectsAfterConfirmingWhileTheModesFollow() {
        open(VpnApp(granted = true))
        val status = view<CheckableImageView>(R.id.checkbox_vpn_status)
        val safe = view<View>(R.id.item_safe_mode)
        val global = view<View>(R.id.item_global_mode)
        assertTrue(view<View>(R.id.layout_vpn_mode).isVisible)
        // Before connecting, the status is unchecked and both mode rows are disabled.
        assertFalse(status.isChecked || safe.isEnabled || global.isEnabled)

        vpn.idleFor(1)
        // performClick without idling, so the loading state can be checked while connecting is
        // under way.
        view<View>(R.id.vpn_status_item).performClick()
        assertTrue(view<View>(R.id.iv_vpn_loading).isVisible)
        // While connecting, the checkbox gives way to the spinner and the modes stay locked.
        assertFalse(status.isVisible || safe.isEnabled)
        vpn.until { FeatureSwitch.isConnected() }
        vpn.idle()
        assertFalse(view<View>(R.id.iv_vpn_loading).isVisible)
        assertTrue(status.isVisible && status.isChecked && safe.isEnabled && global.isEnabled)
        // Safe mode is in effect: its mask shows, the tunnel takes the listed hosts only, and a tap on it asks nothing.
        assertEquals(listOf(true, false), masks())
        // hostProxyMode is awaited on its own because it changes after the masks do.
        vpn.until { vpn.service.hostProxyMode == 101 }
        vpn.tap(safe)
        // Tapping the mode already in effect asks nothing.
        assertNull(dialog<VpnConfirmDialog>())

        vpn.tap(global)
        assertEquals(page.getString(R.string.change_to_global_title), text(dialog<VpnConfirmDialog>()!!, R.id.dialog_title_done))
        tapIn(dialog<VpnConfirmDialog>(), R.id.dialog_button)
        // Confirming global turns limit mode off at once.
        assertFalse(VpnHelper.isLimitMode())
        assertEquals(listOf(false, true), masks())
        vpn.until { vpn.service.hostProxyMode == 100 }
        vpn.tap(safe)
        assertEquals(page.getString(R.string.change_to_safe_title), text(dialog<VpnConfirmDialog>()!!, R.id.dialog_title_done))
        tapIn(dialog<VpnConfirmDialog>(), R.id.dialog_button)
        assertEquals(listOf(true, false), masks())
        vpn.until { vpn.service.hostProxyMode == 101 }

        // Off: the first confirm is cancelled, the second closes the VPN.
        vpn.tap(view(R.id.vpn_status_item))
        assertEquals(page.getString(R.string.close_vpn_title), text(dialog<VpnConfirmDialog>()!!, R.id.dialog_title_done))
        // The left button cancels: the dialog closes and the connection stays up.
        tapIn(dialog<VpnConfirmDialog>(), R.id.dialog_left_button)
        assertNull(dialog<VpnConfirmDialog>())
        assertTrue(FeatureSwitch.isConnected())
        vpn.tap(view(R.id.vpn_status_item))
        tapIn(dialog<VpnConfirmDialog>(), R.id.dialog_button)
        vpn.until { FeatureSwitch.isDisconnected() }
        vpn.idle()
        assertFalse(status.isChecked || safe.isEnabled || global.isEnabled)
        // Once disconnected, both masks hide.
        assertEquals(listOf(false, false), masks())
    }

    @Test
    fun aRotationKeepsTheRunningSessionOnScreenAndTurningOffStillEndsIt() {
        open(VpnApp(granted = true))
        vpn.connect()
        // recreate rebuilds the activity as a rotation would, so the page field is fetched again
        // from shown().
        vpn.controller.recreate()
        vpn.idle()
        page = vpn.shown()
        assertTrue(view<CheckableImageView>(R.id.checkbox_vpn_status).isChecked)
        vpn.tap(view(R.id.vpn_status_item))
        tapIn(dialog<VpnConfirmDialog>(), R.id.dialog_button)
        // The session ends only when the switch reports disconnected and the service state is back
        // to 0.
        vpn.until { FeatureSwitch.isDisconnected() && vpn.service.state == 0 }
    }

    @Test
    fun aUsUserWithoutVipIsOfferedTheSubscriptionInsteadOfTheVpn() {
        // With country us and no subscription, the description changes and the status row sells
        // the subscription.
        open(VpnApp(granted = true, country = "us"))
        assertEquals(page.getString(R.string.us_vpn_describe), view<TextView>(R.id.tv_describe).text.toString())
        vpn.tap(view(R.id.vpn_status_item))
        // An unpaid purchase leaves the VPN off.
        assertTrue(FeatureSwitch.isDisconnected())
        Subscription.approveNextPurchaseForTest()
        vpn.tap(view(R.id.vpn_status_item))
        assertTrue(Subscription.isSubscribed())
        // The purchase opens a success dialog, which is closed before the row is tapped to
        // connect.
        tapIn(dialog<SubscribeSuccessDialog>(), R.id.btn_done)
        vpn.tap(view(R.id.vpn_status_item))
        vpn.until { FeatureSwitch.isConnected() }
    }

    @Test
    fun modesAreExplainedTheSettingsPopupAsksThePermissionFirstAndTheVipBannerOffersVip() {
        open(VpnApp())
        // Each explain icon opens ModeIntructionDialog with its own title and description, and OK
        // closes it.
        for ((explain, title, description) in listOf(
            Triple(R.id.safe_mode_explain, R.string.ai_safe_mode, R.string.ai_safe_mode_des),
            Triple(R.id.global_mode_explain, R.string.global_mode, R.string.global_mode_des))) {
            vpn.tap(view(explain))
            val shown = dialog<ModeIntructionDialog>()!!
            assertEquals(listOf(page.getString(title), page.getString(description)), listOf(text(shown, R.id.title), text(shown, R.id.desc)))
            tapIn(shown, R.id.okBtn)
            assertNull(dialog<ModeIntructionDialog>())
        }

        // Without the VPN permission the gear asks for it first, and a refusal opens nothing.
        vpn.tap(view(R.id.btn_setting))
        // grant(false) answers the permission request with a refusal.
        vpn.grant(false)
        assertNull(popup())
        vpn.tap(view(R.id.btn_setting))
        vpn.grant(true)
        var menu = popup()!!.contentView
        assertTrue(menu.findViewById<View>(R.id.item_vpn_auto_connect).isVisible)
        // Auto-connect starts checked.
        assertTrue(menu.findViewById<CheckableImageView>(R.id.checkbox_vpn_auto_connect).isChecked)
        // Turning auto-connect off goes through the instructions' close button.
        vpn.tap(menu.findViewById(R.id.item_vpn_auto_connect))
        // Tapping the auto-connect row closes the popup and opens the instruction dialog, whose OK
        // reads keep open.
        assertNull(popup())
        assertEquals(page.getString(R.string.keep_open), text(dialog<VpnIntructionDialog>()!!, R.id.okBtn))
        tapIn(dialog<VpnIntructionDialog>(), R.id.btn_close)
        assertFalse(AppSettings.isUserAutoConnect())
        // Closing through the instructions also records a positive close time.
        assertTrue(AppSettings.getCloseTime() > 0)
        // With the permission kept, the gear opens the popup at once; on again resets auto-link.
        vpn.tap(view(R.id.btn_setting))
        menu = popup()!!.contentView
        val autoConnect = menu.findViewById<CheckableImageView>(R.id.checkbox_vpn_auto_connect)
        assertFalse(autoConnect.isChecked)
        vpn.tap(menu.findViewById(R.id.item_vpn_auto_connect))
        assertTrue(autoConnect.isChecked && AppSettings.isUserAutoConnect())
        // Turning auto-connect back on clears the close time to 0.
        assertEquals(0L, AppSettings.getCloseTime())
        vpn.tap(menu.findViewById(R.id.item_vpn_intruction))
        assertNull(popup())
        // Opened from the menu, the instructions hide the close button, leaving only OK.
        assertFalse(dialog<VpnIntructionDialog>()!!.requireView().findViewById<View>(R.id.btn_close).isVisible)
        tapIn(dialog<VpnIntructionDialog>(), R.id.okBtn)

        // Without VIP the banner offers VIP; with VIP it shows what VIP brings.
        Subscription.approveNextPurchaseForTest()
        vpn.tap(view(R.id.vip_banner))
        assertTrue(Subscription.isSubscribed())
        tapIn(dialog<SubscribeSuccessDialog>(), R.id.btn_done)
        assertNull(dialog<SubscribeSuccessDialog>())
        vpn.tap(view(R.id.vip_banner))
        // With VIP the banner opens the same success dialog, now with the introduction shown.
        assertTrue(dialog<SubscribeSuccessDialog>()!!.requireView().findViewById<View>(R.id.tv_introduce).isVisible)
    }
}

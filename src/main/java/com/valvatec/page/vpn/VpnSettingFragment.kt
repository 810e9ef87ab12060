/*
 * Drives a VPN settings screen with a connect toggle, two mode items (safe or limit, and global)
 * and a popup menu for instructions and auto-connect. The VPN status LiveData from FeatureSwitch
 * switches the view between a spinning loading icon and the status checkbox, and both paths end in
 * setupLimitState. That method reads the checkbox to enable or dim the mode items and to mark the
 * active mode. Clicks send actions to VpnHelper, mostly behind a VpnConfirmDialog, and log an
 * event when a dialog is offered and another when it is confirmed.
 */
package com.valvatec.page.vpn

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.valvatec.R
import com.valvatec.feature.common.widget.CheckableImageView
import com.valvatec.common.setOnClick
import com.valvatec.common.showView
import com.valvatec.common.ui.PermissionFragment
import com.valvatec.common.ui.TaskVM
import com.valvatec.page.subscribe.SubscribeSuccessDialog
import com.valvatec.page.vip.VipVM
import com.valvatec.vpn.VpnHelper
import core.Analytics
import core.AutoConnectConfig
import core.FeatureSwitch
import support.RegionHelper
import core.AppSettings
import core.VipDialogs
import core.VipState
import core.VpnConnected
import core.VpnConnecting
import core.VpnDisconnected
import core.VpnFeature

class VpnSettingFragment : PermissionFragment<TaskVM>() {


    // The mode items are only usable while the VPN is connected.
    private fun setupLimitState() {
        // Both checks are needed because showLoading hides the checkbox but leaves its checked
        // flag alone, so a reconnect in progress still takes the dimmed branch.
        if (requireView().findViewById<CheckableImageView>(R.id.checkbox_vpn_status).isVisible
            && requireView().findViewById<CheckableImageView>(R.id.checkbox_vpn_status).isChecked) {
            requireView().findViewById<TextView>(R.id.vpn_mode_title).apply {
                alpha = 1f
            }
            requireView().findViewById<FrameLayout>(R.id.item_safe_mode).apply {
                isEnabled = true
                alpha = 1f
            }

            requireView().findViewById<FrameLayout>(R.id.item_global_mode).apply {
                isEnabled = true
                alpha = 1f
            }

            // The mask marks the mode in use, and the click handlers read it to ignore taps on
            // that mode; for example, when isLimitMode() is true the safe mask shows and the
            // global mask hides.
            requireView().findViewById<AppCompatImageView>(R.id.safe_mode_mask).apply {

                isVisible = VpnHelper.instance.isLimitMode()
            }

            requireView().findViewById<AppCompatImageView>(R.id.global_mode_mask).apply {

                isVisible = !VpnHelper.instance.isLimitMode()
            }
        } else {
            requireView().findViewById<TextView>(R.id.vpn_mode_title).apply {
                alpha = 0.3f
            }

            // Disabled items are drawn at 0.3 alpha, the same as the title, so the whole mode
            // section looks inactive.
            requireView().findViewById<FrameLayout>(R.id.item_safe_mode).apply {
                isEnabled = false
                alpha = 0.3f
            }

            requireView().findViewById<FrameLayout>(R.id.item_global_mode).apply {
                isEnabled = false
                alpha = 0.3f
            }

            // Both masks are hidden while not connected, so neither mode is marked active.
            requireView().findViewById<AppCompatImageView>(R.id.safe_mode_mask).apply {

                isVisible = false
            }

            requireView().findViewById<AppCompatImageView>(R.id.global_mode_mask).apply {

                isVisible = false
            }
        }
    }

    /**
     * The callback runs only from the dialog's done button; the caller logs its "offered" event
     * right after this call, whether or not the user confirms.
     */
    private fun showConfirmDialog(@StringRes titleRes: Int, cb: () -> Unit) {
        VpnConfirmDialog().setTitle(getString(titleRes)).setDoneClick(cb)
            .show(childFragmentManager, "dialog")
    }


    /**
     * Runs on a connecting status: the checkbox is hidden and the spinner rotates with a
     * cubic-bezier interpolator, and setupLimitState then dims the mode items because the checkbox
     * is no longer visible.
     */
    private fun showLoading() {
        requireView().findViewById<CheckableImageView>(R.id.checkbox_vpn_status).apply {
            visibility = View.GONE
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_vpn_loading).apply {
            visibility = View.VISIBLE
        }.run {
            val operatingAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_360)
            operatingAnim.interpolator = PathInterpolatorCompat.create(0.42f, 0.1f, 0.58f, 0.9f)
            startAnimation(operatingAnim)
        }
        setupLimitState()
    }

    /**
     * Holds the open menu only while it is showing; it is set in showPopupWindow and cleared by
     * the dismiss listener, so onStop closes only a live popup.
     */
    private var popupWindow: PopupWindow? = null
    private fun showPopupWindow(anchor: View) {
        val contentView = View.inflate(requireContext(), R.layout.layout_menu_vpn_setting, null)

        // This local shadows the field, so the click lambdas below dismiss the popup they belong
        // to.
        val popupWindow = PopupWindow(contentView,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            isOutsideTouchable = false
            isFocusable = true
        }
        val itemVpnIntruction = contentView.findViewById<View>(R.id.item_vpn_intruction)
        val itemVpnAutoConnect = contentView.findViewById<View>(R.id.item_vpn_auto_connect)
        val checkboxVpnAutoConnect =
            contentView.findViewById<CheckableImageView>(R.id.checkbox_vpn_auto_connect)

        val isAutoLinkSupported = AutoConnectConfig.config.isSupported()

        // The auto-connect row is shown only for a VIP that has not expired on a device where
        // auto-connect is supported, and the checkbox is ticked only when the setting is on and
        // support exists.
        itemVpnAutoConnect.isVisible =
            !VipState.instance.isVipExpired() && isAutoLinkSupported
        checkboxVpnAutoConnect.isChecked =
            AppSettings.instance.isAutoConnectEnabled() && isAutoLinkSupported



        itemVpnIntruction.setOnClick {
            VpnIntructionDialog().show(childFragmentManager)
            popupWindow.dismiss()
            Analytics.track("vpn_intruction", pageName())
        }

        itemVpnAutoConnect.setOnClick {
            // Turning auto-connect off goes through an instruction dialog, and the checkbox is
            // cleared only when its close button fires, though the popup closes at once. Turning
            // it on takes effect at once and leaves the popup open.
            if (checkboxVpnAutoConnect.isChecked) {
                VpnIntructionDialog().showCloseBtn {
                    VpnHelper.instance.closeAutoLink(System.currentTimeMillis())
                    checkboxVpnAutoConnect.isChecked = false
                    Analytics.track("act_close_auto_connect", pageName())
                }.show(childFragmentManager)
                popupWindow.dismiss()
                Analytics.track("close_auto_connect", pageName())
            } else {
                VpnHelper.instance.resetAutoLink()
                checkboxVpnAutoConnect.isChecked = true
                Analytics.track("open_auto_connect", pageName())
            }
        }


        // The field is assigned only once the menu is fully wired, and the listener below resets
        // it on any dismiss.
        this.popupWindow = popupWindow


        popupWindow.setOnDismissListener {
            this.popupWindow = null
        }

        popupWindow.showAsDropDown(anchor)

    }


    /**
     * Runs on a connected or disconnected status; for example, stopLoading(true) shows a checked
     * checkbox, so setupLimitState enables both mode items.
     */
    private fun stopLoading(connected: Boolean) {
        requireView().findViewById<CheckableImageView>(R.id.checkbox_vpn_status).apply {
            visibility = View.VISIBLE
            isChecked = connected
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_vpn_loading).apply {
            visibility = View.GONE
        }.run {
            clearAnimation()
        }

        setupLimitState()
    }

    /**
     * Closes any menu still showing when the fragment stops; its dismiss listener then clears the
     * field.
     */
    override fun onStop() {
        super.onStop()
        popupWindow?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to the view lifecycle, and any status other than the three handled
        // leaves the screen as it is.
        FeatureSwitch.vpnStatus.state().observe(viewLifecycleOwner, Observer {
            when (it) {
                is VpnDisconnected -> {
                    stopLoading(false)
                }
                is VpnConnected -> {
                    stopLoading(true)
                }
                is VpnConnecting -> {
                    showLoading()
                }
                else -> {
                }
            }
        })
        // The mode section is revealed only when the VPN feature is enabled, while status updates
        // still call setupLimitState in every case.
        if (VpnFeature.feature.isEnabled()) {
            requireView().findViewById<LinearLayout>(R.id.layout_vpn_mode).showView()
            setupLimitState()
        }

        if (RegionHelper.config.isUs()) {
            requireView().findViewById<TextView>(R.id.tv_describe).apply {
                setText(R.string.us_vpn_describe)
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.btn_back).setOnClick{
            onBackPressed()
        }

        requireView().findViewById<AppCompatImageView>(R.id.btn_setting).setOnClick {
            // If the VPN is not ready, permission is requested first; on grant the connection
            // resumes and the menu opens, and on denial nothing happens, though the "setting"
            // event is still logged.
            if (AppSettings.instance.isVpnReady()) {
                showPopupWindow(requireView().findViewById(R.id.btn_setting))
            } else {
                VpnHelper.instance.requestVpnPermission(requireActivity()) {
                    if (it) {
                        VpnHelper.instance.resumeConnect()
                        showPopupWindow(requireView().findViewById(R.id.btn_setting))
                    }
                }

            }
            Analytics.track("setting", pageName())
        }

        // A VIP gets the subscription introduction dialog, while anyone else is shown the VIP
        // offer.
        requireView().findViewById<CardView>(R.id.vip_banner).setOnClick {
            if (VipState.instance.isVip()) {
                SubscribeSuccessDialog().showIntroduce(true).show(childFragmentManager)
            } else {
                VipDialogs.showVip(this, "vpn_setting_vip_icon")
            }
        }

        requireView().findViewById<FrameLayout>(R.id.vpn_status_item).setOnClick {
            // For the US region, a user without VIP gets the subscription dialog and the toggle
            // does nothing more.
            if (RegionHelper.config.isUs() && !VipState.instance.isVip()) {
                VipDialogs.showSubscribe(this, VipVM.defaultSource(), "vpn_sub_dialog")
                return@setOnClick
            }
            // A checked checkbox means connected: disconnecting needs confirmation, while
            // connecting starts the VPN flow directly.
            if (requireView().findViewById<CheckableImageView>(R.id.checkbox_vpn_status).isChecked) {
                showConfirmDialog(R.string.close_vpn_title) {
                    VpnHelper.instance.closeVpnConnect("user close")
                    Analytics.track("act_close_vpn_connect", pageName())
                }
                Analytics.track("close_vpn_connect", pageName())
            } else {
                VpnHelper.instance.startVpnFlow(requireActivity())
                Analytics.track("open_vpn_connect", pageName())
            }

        }

        requireView().findViewById<FrameLayout>(R.id.item_safe_mode).setOnClick {
            // A visible mask means safe mode is already active, so the tap is ignored; on confirm
            // the mode changes and setupLimitState updates the masks at once rather than waiting
            // for a status change.
            if (!requireView().findViewById<AppCompatImageView>(R.id.safe_mode_mask).isVisible) {
                showConfirmDialog(R.string.change_to_safe_title) {
                    VpnHelper.instance.changeToLimitMode()
                    setupLimitState()
                    Analytics.track("act_change_to_safe_mode", pageName())
                }
                Analytics.track("change_to_safe_mode", pageName())
            }


        }

        // Mirrors the safe-mode handler: a tap is ignored while global mode is active, and a
        // confirmed change redraws the masks at once.
        requireView().findViewById<FrameLayout>(R.id.item_global_mode).setOnClick {
            if (!requireView().findViewById<AppCompatImageView>(R.id.global_mode_mask).isVisible) {
                showConfirmDialog(R.string.change_to_global_title) {
                    VpnHelper.instance.changeToGlobalMode()
                    setupLimitState()
                    Analytics.track("act_change_to_global_mode", pageName())

                }
                Analytics.track("change_to_global_mode", pageName())
            }

        }

        // Each explain icon opens the same instruction dialog with the title and description
        // strings for its mode.
        requireView().findViewById<AppCompatImageView>(R.id.safe_mode_explain)
            .setOnClick {
                ModeIntructionDialog().setResource(R.string.ai_safe_mode,
                    R.string.ai_safe_mode_des).show(childFragmentManager)
            }

        requireView().findViewById<AppCompatImageView>(R.id.global_mode_explain)
            .setOnClick {
                ModeIntructionDialog().setResource(R.string.global_mode,
                    R.string.global_mode_des).show(childFragmentManager)
            }

    }

    /**
     * Used as the page name for every analytics event logged on this screen.
     */
    override fun pageName() = "vpn_setting"
    override fun layoutId() = R.layout.fragment_vpn_setting

    override fun getNavigateId() = R.id.vpnSettingFragment
}
